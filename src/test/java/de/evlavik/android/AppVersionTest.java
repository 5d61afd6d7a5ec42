/*
 * Robolectric tests for the update prompt that the home page shows when the server reports a newer
 * version than the installed versionCode. installed returns the package record Robolectric holds
 * for the app, so the first test can lower versionCode before the activity is built. updateDialogs
 * counts the dialogs still showing whose views contain the update title, using
 * BarCodeScannerTest's text search. The second test also reaches the home page's
 * AppVersionComplete handler by reflection to feed it chosen answers.
 */
package de.evlavik.android;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;

import de.evlavik.android.fragments.HomePageFragment;
import de.evlavik.android.interfaces.AppVersionCompletion;
import de.evlavik.android.utilities.DataFetchUtility;
import de.evlavik.android.utilities.enums.ERROR_CODES;

import java.lang.reflect.Constructor;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppVersionTest {

    @After
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    private static PackageInfo installed() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        return Shadows.shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
    }

    private static int updateDialogs(MainControllerActivity main) {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dialogs dismissed since they were shown, and dialogs with other text, are not
            // counted.
            n += d.isShowing() && BarCodeScannerTest.showsText(d.getWindow().getDecorView(), main.getString(R.string.updateAppTitle)) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void newerVersionOnTheServerShowsTheUpdateDialogOnce() {
        // The device has an older build than the one the server announces.
        installed().versionCode = 367100;
        // Built after the versionCode change, so the home page's version check compares against
        // 367100.
        MainControllerActivity main = Robolectric.buildActivity(MainControllerActivity.class).setup().get();
        // waitFor is used because the server's answer arrives asynchronously from the network
        // call.
        TestSupport.waitFor("the update dialog", () -> updateDialogs(main) == 1);

        // The home page is built again after another page; it does not ask again.
        main.findViewById(R.id.uberuns).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Returning builds the home page again; settle leaves time for any second version request
        // before counting.
        main.popToHomePage();
        TestSupport.settle(2000);
        // Still one dialog: the home page did not prompt a second time.
        assertEquals(1, updateDialogs(main));
    }

    @Test
    public void onlyAGreaterVersionNumberCountsAsNewer() throws Exception {
        MainControllerActivity main = Robolectric.buildActivity(MainControllerActivity.class).setup().get();
        // An AtomicReference because the completion may run on a different thread from the test.
        AtomicReference<String> served = new AtomicReference<>();
        DataFetchUtility.getLatestAppVersion(new AppVersionCompletion() {
            @Override
            public void complete(String version) {
                served.set(version);
            }

            @Override
            public void error(ERROR_CODES errorCode) {
                // An error is stored as text so the wait still ends and the assertion below shows
                // the code.
                served.set("error " + errorCode);
            }
        });
        TestSupport.waitFor("the server's version", () -> served.get() != null);
        // Here the server answers with the installed versionCode, so the equal version must not
        // prompt.
        assertEquals(String.valueOf(installed().versionCode), served.get());
        // Leaves time for the home page's own version check to finish before asserting that no
        // dialog is open.
        TestSupport.settle(1000);
        assertEquals(0, updateDialogs(main));

        // The home page's own completion handler, fed other answers.
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("HOME_PAGE_FRAGMENT");
        // AppVersionComplete is a non-static inner class, so its constructor takes the enclosing
        // HomePageFragment as its parameter.
        Constructor<?> c = Class.forName(HomePageFragment.class.getName() + "$AppVersionComplete")
                .getDeclaredConstructor(HomePageFragment.class);
        c.setAccessible(true);
        AppVersionCompletion handler = (AppVersionCompletion) c.newInstance(home);
        // Neither a dotted string nor 367099 may open the dialog; 367111 is expected to count as
        // greater than the installed version and opens exactly one.
        handler.complete("3.6.8");
        handler.complete("367099");
        assertEquals(0, updateDialogs(main));
        handler.complete("367111");
        assertEquals(1, updateDialogs(main));
    }
}
