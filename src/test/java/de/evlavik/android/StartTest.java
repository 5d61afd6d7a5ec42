/*
 * Checks the start path: the launcher entry is SplashScreen, its timer hands over to
 * MainControllerActivity, and that activity then holds the home, category and navigation
 * fragments. handOver drives a SplashScreen and returns the intent its timer started. Robolectric
 * only records such starts, so each test builds the next activity from that intent itself. Other
 * cases cover the splash image per aspect ratio, recreation, leaving the splash early and
 * forwarding a watched productId.
 */
package de.evlavik.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ImageView;

import de.evlavik.android.fragments.CategoryListFragment;
import de.evlavik.android.fragments.HomePageFragment;
import de.evlavik.android.fragments.ProductPageFragment;
import de.evlavik.android.models.Product;
import de.evlavik.android.models.WatchList;
import de.evlavik.android.utilities.DataFetchUtility;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Runs after every test so that the next one starts without the static singletons and
     * observers this one left behind.
     */
    @After
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    /** Starts the splash screen with the given intent and returns the intent its timer starts. */
    private static Intent handOver(Intent intent) {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
        // Checked right after setup, so the hand-over must wait for the timer and must not happen
        // during onCreate.
        assertNull("nothing before the timer", shadowOf(splash).peekNextStartedActivity());
        TestSupport.waitFor("the splash hand-over", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // The splash finishes itself when it hands over, so back does not return to it.
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-port")
    public void splashImageFollowsAspectRatio() {
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        ImageView logo = controller.get().findViewById(R.id.imgLogo);
        // The trailing numbers are width over height times 100: 800 / 1280 gives 62.5 here, and
        // 1280 / 800 gives 160 after the rotation.
        assertEquals(R.drawable.splash_67, shadowOf(logo.getDrawable()).getCreatedFromResId()); // 62.5

        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
        // The configuration change recreates the activity, so the logo is looked up again in the
        // new instance.
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        logo = controller.get().findViewById(R.id.imgLogo);
        assertEquals(R.drawable.splash_133, shadowOf(logo.getDrawable()).getCreatedFromResId()); // 160
    }

    @Test
    public void launcherHandsOverToMainController() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // The launcher entry is resolved from the manifest as on a device, so a changed manifest
        // fails here first.
        assertEquals(SplashScreen.class.getName(), launchers.get(0).activityInfo.name);

        Intent next = handOver(launch);
        assertEquals(MainControllerActivity.class.getName(), next.getComponent().getClassName());
        // A plain launch carries no productId, so no product page is to be opened.
        assertFalse(next.hasExtra("productId"));

        MainControllerActivity main = Robolectric.buildActivity(MainControllerActivity.class, next).setup().get();
        // The short settle lets the fragment transactions commit before the tags are looked up.
        TestSupport.settle(200);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("HOME_PAGE_FRAGMENT") instanceof HomePageFragment);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("CATEGORY_FRAGMENT") instanceof CategoryListFragment);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("NAVIGATION_BAR_FRAGMENT") instanceof NavigationBar);
    }

    @Test
    public void recreatedMainControllerKeepsOneFragmentEach() {
        ActivityController<MainControllerActivity> main = Robolectric.buildActivity(MainControllerActivity.class).setup();
        TestSupport.settle(200);
        main.recreate();
        TestSupport.settle(200);
        // Three fragments after recreate means the restored ones were reused and not joined by a
        // second set.
        assertEquals(3, main.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void splashLeftBeforeItsTimerOpensNothing() {
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        // Once the activity is destroyed before its timer fires, nothing may be started
        // afterwards.
        controller.pause().stop().destroy(); // the user pressed back
        TestSupport.settle(2500);
        assertNull(shadowOf(controller.get()).peekNextStartedActivity());
    }

    @Test
    public void watchedProductIdIsForwardedAndOpened() throws Exception {
        // Product 106 goes into the watch list first, because only ids found there are forwarded.
        Product watched = DataFetchUtility.getProductFromJson(new JSONObject(
                "{\"productTitleId\":106,\"name\":\"Apple iPhone 15 128GB Schwarz\",\"lowestPriceRaw\":789.0}"), false);
        WatchList.getInstance(RuntimeEnvironment.getApplication()).addProductToWatchList(watched);
        try {
            Intent next = handOver(new Intent().putExtra("productId", "106"));
            // The id arrives as the string "106" and leaves as the Long 106.
            assertEquals(106L, next.getExtras().get("productId"));
            MainControllerActivity main = Robolectric.buildActivity(MainControllerActivity.class, next).setup().get();
            TestSupport.settle(200);
            // The forwarded id opens the product page under the MY_FRAGMENT tag.
            assertTrue(main.getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT") instanceof ProductPageFragment);

            // not in the watch list, not a number
            assertFalse(handOver(new Intent().putExtra("productId", "9999")).hasExtra("productId"));
            assertFalse(handOver(new Intent().putExtra("productId", "x1")).hasExtra("productId"));
        } finally {
            // The watch list is static and stored, so the entry is removed even when an assertion
            // fails.
            WatchList.getInstance(RuntimeEnvironment.getApplication()).removeProductFromWatchList(106L);
        }
    }
}
