package de.evlavik.android;

import static org.junit.Assert.fail;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;

/**
 * Lets the app's background fetches (AsyncTask on real threads, against the stub server) finish:
 * runs the main looper until the condition holds.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void waitFor(final String what, final BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** Runs the main looper for the given time, for work that has no visible end. */
    public static void settle(final long millis) {
        final long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
