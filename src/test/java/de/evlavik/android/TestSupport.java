/*
 * Moves the main looper along while the app's background work runs on real threads, and resets
 * static app state between tests. waitFor polls a condition with a 20-second limit and fails the
 * test on timeout. settle runs the looper for a fixed time, and analyticsHits counts logged hits.
 * newProcess clears singletons and observers through reflection, using setStatic and
 * clearObservers.
 */
package de.evlavik.android;

import static org.junit.Assert.fail;

import android.os.Looper;

import com.squareup.picasso.Picasso;

import de.evlavik.android.dispatcher.NotificationReceivedDispatcher;
import de.evlavik.android.dispatcher.WatchListChangeDispatcher;
import de.evlavik.android.models.WatchList;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

/**
 * Lets the app's background fetches (AsyncTask on real threads, against the stub server) finish:
 * runs the main looper until the condition holds.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void waitFor(final String what, final BooleanSupplier condition) {
        // Wall-clock time is used, since the background threads run in real time; with 50 ms
        // sleeps that is about 400 rounds at most.
        final long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // The looper is idled before each check, so results the background threads posted back
            // are handled before the condition is read.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is set again and the loop is left, so an interrupted wait
                // ends in the timeout failure below.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // fail throws an AssertionError, so a caller never continues past a timeout.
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
                // Unlike waitFor, an interrupt here only ends the wait early and does not fail the
                // test.
                return;
            }
        }
    }

    /** How many analytics hits (logged by the analytics stand-in) carry the label. */
    public static int analyticsHits(final String label) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            // This is a substring match, so a label that is part of a longer label also counts
            // that label's hits.
            n += item.msg.contains(label) ? 1 : 0;
        }
        return n;
    }

    /**
     * Robolectric makes a new application for every test but keeps the app's static state, so this
     * gives the next test the state of a new process: no Picasso singleton (MobileApplication sets
     * it, which Picasso allows once), no WatchList instance (it is read again from the
     * preferences), no shared error dialog, no observers. Every test class calls it after each test.
     */
    public static void newProcess() throws Exception {
        setStatic(Picasso.class, "singleton", null);
        setStatic(WatchList.class, "watchList", null);
        setStatic(MainControllerActivity.class, "alertDialog", null);
        clearObservers(WatchListChangeDispatcher.getInstance());
        clearObservers(NotificationReceivedDispatcher.getInstance());
    }

    static void setStatic(final Class<?> c, final String name, final Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // A null receiver is how reflection sets a static field; getDeclaredField sees only fields
        // declared in that class itself and throws NoSuchFieldException for any other name.
        f.set(null, value);
    }

    private static void clearObservers(final Object dispatcher) throws Exception {
        // The dispatcher singleton is kept and only its observers collection is emptied; the field
        // must hold a Collection, or the cast throws.
        Field f = dispatcher.getClass().getDeclaredField("observers");
        f.setAccessible(true);
        ((Collection<?>) f.get(dispatcher)).clear();
    }
}
