/*
 * Robolectric tests for the main activity's home page: hero products, the paged popular products,
 * last-seen products, popular-category tiles, the tutorial overlays, the no-connection dialog and
 * the tablet layout. startHome builds the activity and waits until loading has finished and the
 * hero and popular lists have content. tap and drag then send synthetic touch events to a
 * HorizontalListView. page returns the fragment shown under the tag "MY_FRAGMENT" after idling the
 * main looper. CategoryMenuTest uses page and dialogMessage, and some tests here reuse
 * CategoryMenuTest's row helpers.
 */
package de.evlavik.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.evlavik.android.external.HorizontalListView;
import de.evlavik.android.fragments.ProductPageFragment;
import de.evlavik.android.fragments.SearchPageFragment;
import de.evlavik.android.fragments.SearchPageFragmentTablet;
import de.evlavik.android.models.Category;
import de.evlavik.android.models.Product;
import de.evlavik.android.utilities.DataFetchUtility;
import de.evlavik.android.utilities.Utility;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    @After
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    static MainControllerActivity startHome(ActivityController<MainControllerActivity> controller) {
        MainControllerActivity main = controller.setup().get();
        // Loading counts as finished once the progress bar is gone, the hero list has laid-out
        // children, and the popular adapter holds more than 1 item, since its footer row alone
        // counts as one.
        TestSupport.waitFor("hero and popular products", () -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE
                && list(main, R.id.heroProductList).getChildCount() > 0
                && list(main, R.id.popularProductsInPriceComparison).getAdapter().getCount() > 1);
        return main;
    }

    static HorizontalListView list(MainControllerActivity main, int id) {
        // The cast holds only for ids whose view is a HorizontalListView.
        return (HorizontalListView) main.findViewById(id);
    }

    static String name(View item) {
        return ((TextView) item.findViewById(R.id.productName)).getText().toString();
    }

    /** A finger tap on the middle of the view, given to the list that holds it. */
    static void tap(ViewGroup list, View view) {
        // Coordinates start at the view's centre and add each ancestor's left and top offsets up
        // to, but not including, the list. For example, a 100-pixel-wide item at left 200 in a
        // child at left 0 gives x = 50 + 200 = 250. The view must lie inside the list.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        for (View v = view; v != list; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The UP comes 50 ms after the DOWN at the same point, so the list reads the gesture as a
        // tap rather than a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling the main looper runs whatever the tap posted, such as a fragment change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger drag across the list by dx pixels (negative: towards later items), held still before lifting. */
    static void drag(ViewGroup list, float dx) {
        float x = list.getWidth() / 2f;
        float y = list.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger moves at 100 ms and lifts at 1000 ms at the same point. With dx = -100 ×
        // width, the move reaches far beyond the list's edge.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment page(MainControllerActivity main) {
        // Idling first runs any fragment transaction that a tap committed, so the lookup sees the
        // new page.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
    }

    /** The message of the dialog on the screen, or null. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        // android.R.id.message is the standard message view of an AlertDialog; a dialog without
        // one gives null.
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void heroProductsFromServerOpenTheProductPage() {
        MainControllerActivity main = startHome(Robolectric.buildActivity(MainControllerActivity.class));
        HorizontalListView hero = list(main, R.id.heroProductList);
        // The indicator row holds one child for each of the server's 5 hero products.
        assertEquals(5, ((LinearLayout) main.findViewById(R.id.heroProductIndicator)).getChildCount());
        View first = hero.getChildAt(0);
        assertEquals("Samsung GU55AU7179 55 Zoll LED-TV", name(first)); // the biggest saving

        tap(hero, first);
        Fragment page = page(main);
        assertTrue(page instanceof ProductPageFragment);
        // The product page receives the tapped product as its argument, here with ptitle id 101.
        assertEquals(101L, (long) ((Product) page.getArguments().getSerializable("product")).getPtitleId());
    }

    @Test
    public void popularProductsLoadPageByPageAndOpenTheProductPage() {
        MainControllerActivity main = startHome(Robolectric.buildActivity(MainControllerActivity.class));
        HorizontalListView popular = list(main, R.id.popularProductsInPriceComparison);
        // Settling for a second gives any extra fetch time to arrive, so a duplicate request would
        // show in the count below.
        TestSupport.settle(1000);
        // onStart asks for the first page, and the footer of the still empty list does not ask again; the
        // list holds the first page of 30 of the server's 38 popular products once, and the footer that loads more
        assertEquals(31, popular.getAdapter().getCount());
        assertEquals("Apple iPhone 15 128GB Schwarz", name(popular.getChildAt(0)));

        // hard swipes far past the end: the footer, bound once, asks for page 2 once
        for (int n = 0; !CategoryMenuTest.hasText(popular, "Keine weiteren Produkte"); n++) {
            // At most four swipes are allowed before the end of the list must have been reached.
            assertTrue("no end of the list", n < 4);
            drag(popular, -100f * popular.getWidth());
            TestSupport.settle(100);
        }
        // the 38 products once, and the footer that says there are no more
        assertEquals(39, popular.getAdapter().getCount());
        // The last laid-out child is the footer, so the product before it is the last product.
        View last = popular.getChildAt(popular.getChildCount() - 2);
        assertEquals("Makita DHP482Z Akku-Schlagbohrschrauber", name(last));

        tap(popular, last);
        Fragment page = page(main);
        assertTrue(page instanceof ProductPageFragment);
        assertEquals(138L, (long) ((Product) page.getArguments().getSerializable("product")).getPtitleId());
    }

    @Test
    public void popularFooterShownAgainAsksForTheNextPageOnce() {
        MainControllerActivity main = startHome(Robolectric.buildActivity(MainControllerActivity.class));
        HorizontalListView popular = list(main, R.id.popularProductsInPriceComparison);
        TestSupport.settle(1000);
        // the fetch threads are busy, so page 2 is still on its way while the footer is shown again
        CountDownLatch busy = new CountDownLatch(1);
        // Four tasks that wait on the latch are handed to the app's thread pool before any swipe.
        for (int i = 0; i < 4; i++) {
            Utility.getThreadPoolExecutor().execute(() -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        // Swiping to the end, back, and to the end again binds the footer a second time while page
        // 2 is still pending.
        drag(popular, -100f * popular.getWidth());
        drag(popular, 100f * popular.getWidth());
        drag(popular, -100f * popular.getWidth());
        // Opening the latch releases the blocked tasks, so the queued work can run.
        busy.countDown();
        TestSupport.waitFor("page 2", () -> popular.getAdapter().getCount() >= 39);
        // A further second gives a second page-2 request time to add its rows, which would push
        // the count past 39.
        TestSupport.settle(1000);
        // the 38 products once, and the footer that says there are no more
        assertEquals(39, popular.getAdapter().getCount());
    }

    @Test
    public void lastSeenProductsAreRefreshedOpenedAndRemoved() throws Exception {
        // stored by the product page earlier, with the name and price of that time
        Utility.saveToRecentProducts(DataFetchUtility.getProductFromJson(new JSONObject(
                "{\"productTitleId\":110,\"name\":\"AirPods Pro\",\"lowestPriceRaw\":249.0}"), false));
        Utility.saveToRecentProducts(DataFetchUtility.getProductFromJson(new JSONObject(
                "{\"productTitleId\":117,\"name\":\"Gel-Nimbus\",\"lowestPriceRaw\":149.0}"), false));
        MainControllerActivity main = startHome(Robolectric.buildActivity(MainControllerActivity.class));
        HorizontalListView lastSeen = list(main, R.id.lastSeen);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lastSeenLayout).getVisibility());
        // The tiles show the server's current names, not the stored ones. Product 117 was saved
        // last, so it comes first.
        TestSupport.waitFor("the refreshed names", () -> lastSeen.getChildCount() == 2
                && name(lastSeen.getChildAt(0)).equals("Asics Gel-Nimbus 25 Herren")
                && name(lastSeen.getChildAt(1)).equals("Apple AirPods Pro 2 USB-C"));

        // Closing the first tile (117) removes it from the stored recent products at once; the
        // list catches up afterwards.
        tap(lastSeen, lastSeen.getChildAt(0).findViewById(R.id.close));
        assertEquals(1, Utility.getRecentProducts().size());
        TestSupport.waitFor("the removal", () -> lastSeen.getChildCount() == 1);

        // The remaining tile is product 110.
        tap(lastSeen, lastSeen.getChildAt(0));
        Fragment page = page(main);
        assertTrue(page instanceof ProductPageFragment);
        assertEquals(110L, (long) ((Product) page.getArguments().getSerializable("product")).getPtitleId());
        // Cleans up the stored recent products; this is reached only if every assertion above
        // passed.
        Utility.deleteAllFromRecentProducts();
    }

    /** The tile showing that drawable, or null while it is out of sight. */
    static View tile(HorizontalListView tiles, int drawable) {
        for (int i = 0; i < tiles.getChildCount(); i++) {
            ImageView image = tiles.getChildAt(i).findViewById(R.id.categoryImage);
            // Tiles are recognised by the resource their image was created from.
            if (shadowOf(image.getDrawable()).getCreatedFromResId() == drawable) {
                return tiles.getChildAt(i);
            }
        }
        return null;
    }

    /** The names of the menu's top categories that are open. */
    static List<String> openCategories(ListView menu) {
        List<String> open = new ArrayList<>();
        // Index 0 is skipped because it is the watch-list row; only expanded items of level 1
        // count.
        for (int i = 1; i < menu.getAdapter().getCount(); i++) {
            Category category = (Category) menu.getAdapter().getItem(i);
            if (category != null && category.getLevel() == 1 && category.getIsExpanded()) {
                open.add(category.getName());
            }
        }
        return open;
    }

    @Test
    public void eachPopularCategoryOpensTheMenuAtItsCategory() {
        MainControllerActivity main = startHome(Robolectric.buildActivity(MainControllerActivity.class));
        // The menu must have its rows before a tile tap can open a category in it.
        CategoryMenuTest.waitForRow(main, "Computer");
        HorizontalListView tiles = list(main, R.id.popularCategories);
        ListView menu = main.findViewById(R.id.categoryList);
        int[] drawables = {R.drawable.popular_computer, R.drawable.popular_telefon, R.drawable.popular_hifi,
                R.drawable.popular_tv, R.drawable.popular_haushalt, R.drawable.popular_freizeit};
        String[] names = {"Computer", "Telefon", "HiFi", "TV", "Haushalt", "Freizeit"};
        assertEquals(drawables.length, tiles.getAdapter().getCount());
        for (int i = 0; i < drawables.length; i++) {
            // Each drag moves the tiles half a width toward later items until the wanted tile is
            // laid out, with at most 6 tries. The tiles are visited in order, so the list only
            // ever moves forward.
            for (int n = 0; tile(tiles, drawables[i]) == null; n++) {
                assertTrue("tile " + i + " out of reach", n < 6);
                drag(tiles, -tiles.getWidth() / 2f);
            }
            tap(tiles, tile(tiles, drawables[i]));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            assertTrue(CategoryMenuTest.isMenuOpen(main));
            String name = names[i];
            // that category alone is open, with its subcategories from the server
            TestSupport.waitFor(name + " open", () -> openCategories(menu).equals(List.of(name))
                    && CategoryMenuTest.hasItem(menu, "All Products (" + name + ")"));

            // The menu is closed through the cover before the next tile, so every round starts
            // with the menu closed.
            main.findViewById(R.id.controllerCover).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
    }

    @Test
    public void tutorialOverlaysShowOnce() {
        MainControllerActivity main = Robolectric.buildActivity(MainControllerActivity.class).setup().get();
        View home = main.findViewById(R.id.tutorialHomePageContainer);
        // On a first start the home tutorial overlay is shown; one click hides it.
        assertEquals(View.VISIBLE, home.getVisibility());
        home.performClick();
        assertEquals(View.GONE, home.getVisibility());

        Bundle bundle = new Bundle();
        bundle.putSerializable("category", new Category("cat", 0L, "Fernseher", true, "node=11"));
        // Showing a search page brings up its phone tutorial overlay once, and a click hides it
        // too.
        main.insertFragment(SearchPageFragment.class, bundle);
        View search = main.findViewById(R.id.tutorialSearchPageContainerPhone);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.performClick();
        assertEquals(View.GONE, search.getVisibility());

        MainControllerActivity again = Robolectric.buildActivity(MainControllerActivity.class).setup().get();
        // A second activity has no tutorial container at all, so the overlays, once dismissed, are
        // not offered again.
        assertNull(again.findViewById(R.id.tutorialContainer));
    }

    @Test
    public void serverDownShowsTheMessage() {
        String baseUrl = System.getProperty("evlavik.baseUrl");
        // The base URL is pointed at port 9 on localhost for this activity only; finally restores
        // the previous value for the tests that follow.
        System.setProperty("evlavik.baseUrl", "https://localhost:9");
        try {
            Robolectric.buildActivity(MainControllerActivity.class).setup();
            TestSupport.waitFor("the message", () -> "Keine Internetverbindung".equals(dialogMessage()));
        } finally {
            System.setProperty("evlavik.baseUrl", baseUrl);
        }
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletStartsInTabletLayout() {
        MainControllerActivity main = startHome(Robolectric.buildActivity(MainControllerActivity.class));
        // On a tablet the orientation is not locked, fullscreen is off and the status bar is
        // translucent.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
        int flags = main.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        View first = list(main, R.id.heroProductList).getChildAt(0);
        assertNotNull(first.findViewById(R.id.rating)); // row_pattern_hero_products_tablet

        tap(list(main, R.id.heroProductList), first);
        Fragment page = page(main);
        // On a tablet, a hero tap opens SearchPageFragmentTablet in product mode instead of
        // ProductPageFragment, and the tablet search tutorial stays hidden.
        assertTrue(page instanceof SearchPageFragmentTablet);
        assertTrue(page.getArguments().getBoolean("isProductPage"));
        assertEquals(View.GONE, main.findViewById(R.id.tutorialSearchPageContainerTablet).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletRotationRelaysOutTheHomePage() {
        ActivityController<MainControllerActivity> controller = Robolectric.buildActivity(MainControllerActivity.class);
        MainControllerActivity main = startHome(controller);
        // The current configuration is copied and turned to portrait, 800 × 1280 dp, to simulate
        // turning the tablet.
        Configuration portrait = new Configuration(main.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        portrait.screenWidthDp = 800;
        portrait.screenHeightDp = 1280;
        controller.configurationChange(portrait);
        assertSame(main, controller.get()); // handled, not recreated
        // After the turn, the popular-categories list is 192 dp tall, converted to pixels by
        // dpToPixel.
        assertEquals(Utility.dpToPixel(192), list(main, R.id.popularCategories).getLayoutParams().height);
    }
}
