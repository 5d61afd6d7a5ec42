/*
 * Tests WatchListUpdater, the service that fetches current prices for the watched products.
 * Robolectric only records the app's request to start the service, so runUpdater checks that
 * request and then creates and starts the service by hand. The tests check that a price change
 * reaches an open watch list with a toast, that an unchanged price is stored without a toast, that
 * a failed fetch for one product still ends with the toast, and that the service runs again later.
 */
package de.evlavik.android;

import static de.evlavik.android.WatchListTest.idle;
import static de.evlavik.android.WatchListTest.product;
import static de.evlavik.android.WatchListTest.text;
import static org.junit.Assert.*;

import android.app.Application;
import android.view.View;
import android.widget.ListView;

import de.evlavik.android.fragments.WatchListFragment;
import de.evlavik.android.models.Product;
import de.evlavik.android.models.WatchList;
import de.evlavik.android.utilities.WatchListUpdater;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class WatchListUpdaterTest {
    /**
     * The toast text of a run that found new prices; the tests wait for it as the sign that the
     * run finished.
     */
    private static final String UPDATED = "Einträge wurden aktualisiert";

    @After
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    /** Starts the service as MobileApplication asks for it (Robolectric only records that request). */
    private static void runUpdater(Application app) {
        // getNextStartedService removes the recorded request, so a test can check it only once.
        assertEquals(WatchListUpdater.class.getName(),
                Shadows.shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Flags 0 and start id 1 stand for a first start.
        Robolectric.buildService(WatchListUpdater.class).create().startCommand(0, 1);
    }

    @Test
    public void newPricesReachTheOpenWatchList() {
        Application app = RuntimeEnvironment.getApplication();
        // Stored at 899 € while the server has 789 €, so the run finds a change.
        WatchList.getInstance(app).addProductToWatchList(product(106, "Apple iPhone 15 128GB Schwarz", 899.0));
        MainControllerActivity main = Robolectric.buildActivity(MainControllerActivity.class).setup().get();
        idle();
        main.findViewById(R.id.watchListIcon).performClick();
        idle();
        WatchListFragment fragment = (WatchListFragment) main.getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
        ListView list = fragment.getView().findViewById(R.id.listView);
        // Before the run, the row shows the stored price.
        assertEquals("899", text(list.getChildAt(1), R.id.price));

        runUpdater(app);
        TestSupport.waitFor("update", () -> UPDATED.equals(ShadowToast.getTextOfLatestToast()));
        idle();
        View row = list.getChildAt(1);
        assertEquals("789", text(row, R.id.price));
        // 899 − 789 = 110, shown as 110,00 €.
        assertTrue(text(row, R.id.priceCrumblingTV).startsWith("110,00 € gesunken seit dem "));
    }

    @Test
    public void unchangedPricesAreStoredWithoutTellingTheObservers() {
        Application app = RuntimeEnvironment.getApplication();
        Product watched = product(108, "Sony WH-1000XM5 Bluetooth-Kopfhörer", 279.0);
        WatchList.getInstance(app).addProductToWatchList(watched);
        Robolectric.buildActivity(MainControllerActivity.class).setup().get()
                .findViewById(R.id.watchListIcon).performClick();
        idle();

        runUpdater(app);
        // The run replaces the stored product with a new object, so this identity check shows the
        // run happened even though the price stays the same.
        TestSupport.waitFor("refresh", () -> WatchList.getInstance(app).getCurrentProductForId(108L) != watched);
        // Half a second more gives any toast time to appear before the check that there is none.
        TestSupport.settle(500);
        assertEquals(3, WatchList.getInstance(app).getCurrentProductForId(108L).getTags().size() - 1);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedFetchStillLetsTheNewPricesBeAnnounced() {
        Application app = RuntimeEnvironment.getApplication();
        WatchList.getInstance(app).addProductToWatchList(product(106, "Apple iPhone 15 128GB Schwarz", 899.0));
        WatchList.getInstance(app).addProductToWatchList(product(999, "Nicht mehr gelistet", 99.0)); // 404
        Robolectric.buildActivity(MainControllerActivity.class).setup().get()
                .findViewById(R.id.watchListIcon).performClick();
        idle();

        runUpdater(app);
        // The toast still comes, so the failed fetch for 999 does not stop the run from announcing
        // 106.
        TestSupport.waitFor("update", () -> UPDATED.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void laterRunsRefreshTheWatchedProductsAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WatchList.getInstance(app).addProductToWatchList(product(106, "Apple iPhone 15 128GB Schwarz", 899.0));
        assertEquals(WatchListUpdater.class.getName(),
                Shadows.shadowOf(app).getNextStartedService().getComponent().getClassName());
        ServiceController<WatchListUpdater> updater = Robolectric.buildService(WatchListUpdater.class);
        // one second between runs instead of fifteen minutes
        Field period = WatchListUpdater.class.getDeclaredField("FIFTEEN_MINUTES_IN_MILLISECONDS");
        period.setAccessible(true);
        period.set(updater.get(), 1000L);
        updater.create().startCommand(0, 1);
        try {
            // The first run lowers the stored 899 to the server's 789.
            TestSupport.waitFor("first run", () -> WatchList.getInstance(app).getCurrentProductForId(106L).getLowestPrice() == 789.0);
            // Putting 899 back means only a later run can bring 789 again.
            WatchList.getInstance(app).setCurrentProduct(product(106, "Apple iPhone 15 128GB Schwarz", 899.0));
            TestSupport.waitFor("next run", () -> WatchList.getInstance(app).getCurrentProductForId(106L).getLowestPrice() == 789.0);
        } finally {
            // Destroyed in finally, so the repeating runs stop even when a wait times out.
            updater.destroy();
        }
    }
}
