/*
 * End-to-end Robolectric tests of the newer material screens against the stub server. Each test
 * starts an activity by intent, waits with TestSupport.waitFor until server data has filled its
 * fragment, acts on views, and then follow() starts the activity that the screen asked for.
 * Fragments are found by the tags the activities use, and their package-visible fields (product
 * lists, list views, totals) are asserted directly. Helpers fetch laid-out list rows, read their
 * texts, open the toolbar search, count fragments held in containers, and drag a horizontal list.
 * The expected counts, names and URLs are those the stub server returns.
 */
package de.evlavik.android.material;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import de.evlavik.android.R;
import de.evlavik.android.TestSupport;
import de.evlavik.android.external.HorizontalListView;
import de.evlavik.android.models.Category;
import de.evlavik.android.models.Nla;
import de.evlavik.android.models.Product;
import de.evlavik.android.utilities.Utility;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The material screens, started by intent, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MaterialScreensTest {

    @After
    public void newProcess() throws Exception {
        // Runs after every test, so process-wide state does not carry into the next one.
        TestSupport.newProcess();
    }

    /** Starts the activity the given one asked for last, as the system would. */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent, so a second follow from the same activity
        // gets the next started one or fails the assertNotNull.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, next);
        // The component's class name is compared, so an intent started without a component would
        // throw a NullPointerException here instead of failing the assertion.
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Building with the captured intent hands the new activity the extras its source put in.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static MainControllerActivityNew main() {
        // Each call builds a fresh activity, so a second call sees whatever the first persisted,
        // such as the last seen products.
        return Robolectric.buildActivity(MainControllerActivityNew.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    private static SearchPageFragmentNew results(Activity page, String what, long total) {
        final SearchPageFragmentNew f = (SearchPageFragmentNew) page.getFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
        // Both conditions are needed: the total must match the server's count, and at least one
        // row must be laid out before rows are read.
        TestSupport.waitFor(what, () -> f.numProducts == total && f.listView.getChildCount() > 0);
        return f;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Row i of a ListView, laid out. */
    private static View row(ListView list, int i) {
        return Utility.getViewByPositionFromListView(i, list);
    }

    @Test
    public void homeShowsServerProductsAndOpensOne() {
        MainControllerActivityNew main = main();
        HomePageFragmentNew home = (HomePageFragmentNew) main.getFragmentManager().findFragmentByTag("HOME_PAGE_FRAGMENT");
        // The first popular page holds 30 products; the hero list holds 5, one indicator child
        // each.
        TestSupport.waitFor("hero and popular products",
                () -> home.heroProductList.size() == 5 && home.popularProductList.size() == 30
                        && home.heroProductListView.getChildCount() > 0 && home.popularProductListView.getChildCount() > 0);
        assertEquals(5, ((ViewGroup) main.findViewById(R.id.heroProductIndicator)).getChildCount());
        // Gone on a fresh start, because no product has been opened yet.
        assertEquals(View.GONE, main.findViewById(R.id.lastSeenLayout).getVisibility());

        // A popular category tile opens the menu on that top category (the last tile: Freizeit).
        CategoryListFragmentNew menu = (CategoryListFragmentNew) main.getFragmentManager().findFragmentByTag("CATEGORY_FRAGMENT");
        TestSupport.waitFor("top categories", () -> menu.myCatList.size() == 7 && menu.onceCreated);
        // Child 5, position 5, the sixth tile, is the one the menu must open.
        home.popularCategories.performItemClick(home.popularCategories.getChildAt(5), 5, 0);
        assertEquals("Freizeit", menu.myCatList.get(5).getName());
        // Expanded, the menu adapter holds the 7 top categories plus Freizeit's 4 subcategories,
        // 11 rows.
        TestSupport.waitFor("Freizeit open", () -> menu.myCatList.get(5).getSubcategory() != null
                && menu.listView.getAdapter().getCount() == 7 + 4);

        home.heroProductListView.performItemClick(home.heroProductListView.getChildAt(0), 0, 0);
        ProductPageActivityNew page = follow(main, ProductPageActivityNew.class);
        // The progress bar going away is the sign that the full product has arrived.
        TestSupport.waitFor("full product", () -> page.findViewById(R.id.progressBar3).getVisibility() == View.GONE);

        // Back home, the product is among the last seen.
        MainControllerActivityNew again = main();
        HomePageFragmentNew home2 = (HomePageFragmentNew) again.getFragmentManager().findFragmentByTag("HOME_PAGE_FRAGMENT");
        assertEquals(View.VISIBLE, again.findViewById(R.id.lastSeenLayout).getVisibility());
        // Matched by ptitleId: the hero product opened above is first among the last seen.
        assertEquals(home.heroProductList.get(0).getPtitleId(), home2.lastSeenProductList.get(0).getPtitleId());
    }

    @Test
    public void drawerCategoryOpensResults() {
        MainControllerActivityNew main = main();
        CategoryListFragmentNew menu = (CategoryListFragmentNew) main.getFragmentManager().findFragmentByTag("CATEGORY_FRAGMENT");
        TestSupport.waitFor("top categories", () -> menu.myCatList.size() == 7);
        // The toolbar's drawer button (ActionBarDrawerToggle).
        for (int i = 0; i < main.toolbar.getChildCount(); i++) {
            // Found by type, so every ImageButton child of the toolbar is clicked.
            if (main.toolbar.getChildAt(i) instanceof ImageButton) {
                main.toolbar.getChildAt(i).performClick();
            }
        }
        // The slide runs on draw passes, which Robolectric does not make: step it by hand.
        for (int i = 0; i < 20; i++) {
            // 20 steps of 50 ms, one second of looper time; each computeScroll advances the
            // drawer's scroller by that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            main.nav_drawer.computeScroll();
        }
        assertTrue(main.nav_drawer.isDrawerOpen(Gravity.START));

        row(menu.listView, 3).findViewById(R.id.rowheader).performClick();
        // Clicking row 3's header expands that top category, adding 3 subcategory rows to the 7.
        TestSupport.waitFor("TV's subcategories", () -> menu.listView.getAdapter().getCount() == 7 + 3);
        View tv = row(menu.listView, 5);
        assertEquals("Fernseher", text(tv, R.id.titleText));
        // A subcategory header starts the results page instead of expanding.
        tv.findViewById(R.id.rowheader).performClick();

        SearchPageActivityNew page = follow(main, SearchPageActivityNew.class);
        results(page, "TV results", 3);
        // The header quotes the category name and its result count, 3 here.
        assertEquals("\"Fernseher\" (3 Ergebnisse)", text(page.findViewById(R.id.mainView), R.id.numResults));
    }

    @Test
    public void toolbarSearchSuggestsAndOpensResults() {
        MainControllerActivityNew main = main();
        // Gives the main looper 200 ms, so the toolbar menu exists before the search item is
        // looked up.
        TestSupport.settle(200);
        SearchView search = search(main.toolbar);
        // Passing false only types the query, which asks for suggestions; the later true submits
        // it.
        search.setQuery("sam", false);
        ListView suggestions = main.findViewById(R.id.search_sugg_list_view);
        TestSupport.waitFor("server suggestions", () -> suggestions.getAdapter().getCount() > 0);
        // Suggestions are matched case-insensitively against the typed text.
        assertTrue(text(row(suggestions, 0), R.id.suggestionText).toLowerCase().contains("sam"));

        search.setQuery("samsung", true);
        SearchPageActivityNew page = follow(main, SearchPageActivityNew.class);
        results(page, "samsung results", 3);

        // Up to two letters list the history, the clear entry last; a tap on an entry searches it.
        TestSupport.settle(200);
        SearchView again = search(page.toolbar);
        again.setQuery("sa", false);
        ListView history = page.findViewById(R.id.search_sugg_list_view);
        // With two letters, the list shows history: the "samsung" searched above, then the
        // clear-history entry.
        assertEquals(2, history.getAdapter().getCount());
        assertEquals("Suchverlauf löschen", text(row(history, 1), R.id.suggestionText));
        row(history, 0).findViewById(R.id.suggestionText).performClick();
        // The history tap starts a new results page for the stored query, with the same 3 results.
        results(follow(page, SearchPageActivityNew.class), "samsung again", 3);
    }

    /** The toolbar's search action, opened. */
    private static SearchView search(Toolbar toolbar) {
        MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
        // Expanding the collapsed item makes getActionView the SearchView in use.
        item.expandActionView();
        return (SearchView) item.getActionView();
    }

    @Test
    public void resultOpensProductPage() {
        // The Category in the "category" extra decides what the results page asks the server for.
        Intent intent = new Intent().putExtra("category", new Category("key", 0L, "apple", true, "search=apple"));
        SearchPageActivityNew page = Robolectric.buildActivity(SearchPageActivityNew.class, intent).setup().get();
        SearchPageFragmentNew f = results(page, "apple results", 3);
        f.listView.getChildAt(0).performClick();

        ProductPageActivityNew product = follow(page, ProductPageActivityNew.class);
        // The product fragment is registered under the "SEARCH_FRAGMENT" tag too.
        ProductPageFragmentNew p = (ProductPageFragmentNew) product.getFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
        // Tags arrive after the product itself, and the offer list is built from them.
        TestSupport.waitFor("offers", () -> p.product.getTags() != null);
        assertEquals(f.myProductList.get(0).getName(), text(product.findViewById(R.id.mainView), R.id.productName));
        // One offer row per tag.
        assertEquals(p.product.getTags().size(), ((ListView) product.findViewById(R.id.listViewChild)).getAdapter().getCount());
    }

    @Test
    public void offerOpensWebPage() {
        // Started by a product id only, as a link would: the page fetches the full product.
        Intent intent = new Intent().putExtra("ptitleId", "101");
        ProductPageActivityNew product = Robolectric.buildActivity(ProductPageActivityNew.class, intent).setup().get();
        ProductPageFragmentNew p = (ProductPageFragmentNew) product.getFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
        ListView offers = product.findViewById(R.id.listViewChild);
        // Row 0 is the offers' header; the 3 offers follow, cheapest first.
        TestSupport.waitFor("offers", () -> p.product != null && offers.getAdapter().getCount() == 4);
        // Row 1 is the cheapest offer, whose link the web page must load.
        offers.performItemClick(row(offers, 1), 1, 0);

        WebViewActivityNew web = follow(product, WebViewActivityNew.class);
        WebView view = web.findViewById(R.id.staticLinksView);
        // The web activity loads the offer's shop link unchanged.
        assertEquals("https://localhost:8443/shop/s3/1003", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void productPageReviewsNextPageAndChart() {
        Intent intent = new Intent().putExtra("ptitleId", "106");
        ProductPageActivityNew product = Robolectric.buildActivity(ProductPageActivityNew.class, intent).setup().get();
        ProductPageFragmentNew p = (ProductPageFragmentNew) product.getFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
        ListView list = product.findViewById(R.id.listViewChild);
        TestSupport.waitFor("product", () -> p.product != null && p.product.getTags() != null);

        // 23 user and 3 variant reviews: page 1 holds 20, then the loader row, which fetches the rest.
        product.findViewById(R.id.tab3).performClick();
        // 20 reviews of page 1 plus the loader row.
        assertEquals(21, list.getAdapter().getCount());
        // A tap on the loader row expands nothing.
        list.performItemClick(row(list, 20), 20, 0);
        // Index 23, right after the 23 user reviews, is the first variant review.
        TestSupport.waitFor("review page 2", () -> list.getAdapter().getCount() == 27);
        assertEquals("SimilarProduct", p.product.getReviews().get(23).getAuthor());

        View chartButton = product.findViewById(R.id.priceHistoryButton);
        assertEquals(View.VISIBLE, chartButton.getVisibility());
        // The button shows the chart container and starts loading the asset page.
        chartButton.performClick();
        assertEquals(View.VISIBLE, product.findViewById(R.id.priceGraphContainer).getVisibility());
        // The chart script waits for the asset page to finish loading.
        WebView graph = product.findViewById(R.id.priceGraph);
        assertEquals("file:///android_asset/GraphNew.html", shadowOf(graph).getLastLoadedUrl());
        shadowOf(graph).getWebViewClient().onPageFinished(graph, "file:///android_asset/GraphNew.html");
        // After onPageFinished the last loaded URL is the chart call carrying a price array, not
        // the asset page.
        String script = shadowOf((WebView) product.findViewById(R.id.priceGraph)).getLastLoadedUrl();
        assertTrue(script, script.contains("drawChart([[\""));
    }

    @Test
    public void resultsFilterSortAndNextPage() {
        // A Category with a null id and an empty query lists all 38 products, the first page
        // holding 10.
        Intent intent = new Intent().putExtra("category", new Category("all", null, "All Products", true, ""));
        SearchPageActivityNew page = Robolectric.buildActivity(SearchPageActivityNew.class, intent).setup().get();
        SearchPageFragmentNew f = results(page, "all products", 38);
        assertEquals(10, f.myProductList.size());
        // The footer row, once in sight, fetches the next page; the last page drops it.
        for (int loaded : new int[] {20, 30, 38}) {
            // Scrolls to the position equal to the list size, the footer row; pages of 10 then 8
            // give 20, 30 and 38.
            f.listView.scrollToPosition(f.myProductList.size());
            TestSupport.waitFor(loaded + " products", () -> f.myProductList.size() == loaded);
        }
        // After the last page the adapter holds exactly the 38 products and no footer.
        assertEquals(38, f.listView.getAdapter().getItemCount());

        page.findViewById(R.id.filteredFilledImage).performClick();
        // The "Marke" filter is opened by its index in f.nlas, which names() keeps in order; the
        // clicked view is null.
        f.nlaListView.performItemClick(null, names(f.nlas).indexOf("Marke"), 0);
        choose(f, "Apple");
        // The sort list opens in the same sub-list that choose() reads.
        page.findViewById(R.id.sortIconImage).performClick();
        choose(f, "Preis aufsteigend");
        // Applying filter and sort reloads the results: 3 Apple products, cheapest first.
        page.findViewById(R.id.anwenden).performClick();
        results(page, "Apple by price", 3);
        assertEquals("Apple AirPods Pro 2 USB-C", f.myProductList.get(0).getName());
        // startsWith, since the row may show more than the name.
        assertTrue(text(f.listView.getChildAt(0), R.id.productName).startsWith("Apple AirPods Pro 2 USB-C"));
        assertEquals(3, f.listView.getAdapter().getItemCount());
    }

    private static List<String> names(List<Nla> nlas) {
        List<String> names = new ArrayList<>();
        for (Nla nla : nlas) {
            names.add(nla.getName());
        }
        return names;
    }

    /** Taps the value of the open filter or sort list. */
    private static void choose(SearchPageFragmentNew f, String value) {
        // Clicks the first row whose text equals value and fails the test if no row matches.
        for (int i = 0; i < f.nlaNameSubList.getAdapter().getCount(); i++) {
            View row = row(f.nlaNameSubList, i);
            if (text(row, R.id.nlaSubCategoryName).equals(value)) {
                row.performClick();
                return;
            }
        }
        fail("no " + value);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletResultsInGridOpenProduct() {
        Intent intent = new Intent().putExtra("category", new Category("key", 0L, "samsung", true, "search=samsung"));
        SearchPageTabletActivityNew page = Robolectric.buildActivity(SearchPageTabletActivityNew.class, intent).setup().get();
        SearchPageFragmentNew f = results(page, "samsung results", 3);
        assertEquals(4, f.gridLayoutManager.getSpanCount());
        page.findViewById(R.id.gridOrListIcon).performClick();
        // Waits until the grid manager is in use and has laid out all 3 results.
        TestSupport.waitFor("grid", () -> f.listView.getLayoutManager() == f.gridLayoutManager && f.listView.getChildCount() == 3);

        // Back with the filter list open closes it and stays on the page.
        page.findViewById(R.id.filteredFilledImage).performClick();
        page.onBackPressed();
        assertFalse(page.isFinishing());

        f.listView.getChildAt(0).performClick();
        ProductPageActivityNew product = follow(page, ProductPageActivityNew.class);
        ListView offers = product.findViewById(R.id.listViewChild);
        TestSupport.waitFor("offers", () -> offers.getAdapter().getCount() > 1);
    }

    @Test
    public void scannedCodeOpensResults() {
        MainControllerActivityNew main = main();
        TestSupport.settle(200);
        shadowOf(main).clickMenuItem(R.id.action_bar_code);
        BarCodeScannerActivityNew scanner = follow(main, BarCodeScannerActivityNew.class);
        // The camera is a device: its decoded result goes to the activity's own handler.
        scanner.handleResult(new Result("4101007998195", null, null, BarcodeFormat.EAN_13));
        // After a result the scanner finishes and starts the results page.
        assertTrue(scanner.isFinishing());
        SearchPageFragmentNew f = results(follow(scanner, SearchPageActivityNew.class), "the scanned product", 1);
        assertEquals("Samsung GU55AU7179 55 Zoll LED-TV", f.myProductList.get(0).getName());
        // The scanned code is also stored in the search history, in exactly the form asserted.
        assertEquals("@@@_4101007998195", Utility.fetchResultsFromSearchHistory("").get(0));
    }

    @Test
    public void recreatedScreensKeepOneFragmentEach() {
        // The controller is kept so the same activity can be paused, resumed and recreated.
        ActivityController<MainControllerActivityNew> main = Robolectric.buildActivity(MainControllerActivityNew.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        CategoryListFragmentNew menu = (CategoryListFragmentNew) main.get().getFragmentManager().findFragmentByTag("CATEGORY_FRAGMENT");
        TestSupport.waitFor("top categories", () -> menu.myCatList.size() == 7 && menu.onceCreated);
        // Resumed with no category chosen, the menu opens none.
        main.pause().resume();
        TestSupport.settle(300);
        assertFalse(menu.myCatList.get(0).getIsExpanded());
        main.recreate();
        // After recreation the main screen holds 2 fragments in containers, not restored copies
        // added to new ones.
        assertEquals(2, shown(main.get()));

        Intent search = new Intent().putExtra("category", new Category("key", 0L, "apple", true, "search=apple"));
        assertEquals(1, shown(recreated(SearchPageActivityNew.class, search)));
        SearchPageTabletActivityNew tablet = recreated(SearchPageTabletActivityNew.class, search);
        assertEquals(1, shown(tablet));
        // The tablet's field must point at the restored fragment, not at a second instance.
        assertSame(tablet.getFragmentManager().findFragmentByTag("SEARCH_FRAGMENT"), tablet.srchPagTabFrag);
        Intent product = new Intent().putExtra("ptitleId", "101");
        assertEquals(1, shown(recreated(ProductPageActivityNew.class, product)));
        Intent web = new Intent().putExtra("Link", "https://localhost:8443/shop/s3/1003").putExtra("Message", "Seite wird geladen");
        assertEquals(1, shown(recreated(WebViewActivityNew.class, web)));
    }

    /** The fragments the activity shows in its containers. */
    private static int shown(Activity a) {
        int n = 0;
        for (android.app.Fragment f : a.getFragmentManager().getFragments()) {
            // Only fragments added to a container have a nonzero id, so those added without a view
            // are not counted.
            n += f.getId() != 0 ? 1 : 0;
        }
        return n;
    }

    /** The activity started, then destroyed and made again from its saved state, as after a rotation. */
    private static <T extends Activity> T recreated(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().recreate().get();
    }

    @Test
    public void resultsAskEachPageOnceAndApplyEmptiesTheList() {
        Intent intent = new Intent().putExtra("category", new Category("all", null, "All Products", true, ""));
        SearchPageActivityNew page = Robolectric.buildActivity(SearchPageActivityNew.class, intent).setup().get();
        SearchPageFragmentNew f = results(page, "all products", 38);
        // To the footer, back past the view cache and to it again before page 2 arrives.
        f.listView.scrollBy(0, 100000);
        f.listView.scrollBy(0, -100000);
        f.listView.scrollBy(0, 100000);
        TestSupport.waitFor("page 2", () -> f.myProductList.size() >= 20);
        // Extra time lets any second request for the same page arrive before the check.
        TestSupport.settle(500);
        // No ptitleId may appear twice, so page 2 was added once.
        assertEquals(f.myProductList.size(), ids(f.myProductList).size());

        // Scrolled while the filtered page loads, the list holds no rows of the old one.
        page.findViewById(R.id.filteredFilledImage).performClick();
        // Applying with no filter chosen reloads the whole list.
        page.findViewById(R.id.anwenden).performClick();
        f.listView.scrollBy(0, -100000);
        results(page, "all products again", 38);
        // After the reload the list holds page 1 again, 10 products.
        assertEquals(10, f.myProductList.size());
    }

    private static HashSet<Long> ids(List<Product> products) {
        // A HashSet of ptitleIds, smaller than the list if any product appears twice.
        HashSet<Long> ids = new HashSet<>();
        for (Product p : products) {
            ids.add(p.getPtitleId());
        }
        return ids;
    }

    @Test
    public void popularFooterDrawnTwiceAsksForItsPageOnce() {
        MainControllerActivityNew main = main();
        HomePageFragmentNew home = (HomePageFragmentNew) main.getFragmentManager().findFragmentByTag("HOME_PAGE_FRAGMENT");
        HorizontalListView popular = home.popularProductListView;
        TestSupport.waitFor("popular page 1", () -> home.popularProductList.size() == 30 && popular.getChildCount() > 0);
        // To the footer, back and to it again before page 2 arrives.
        drag(popular, -100000);
        drag(popular, 100000);
        drag(popular, -100000);
        TestSupport.waitFor("page 2", () -> home.popularProductList.size() >= 38);
        TestSupport.settle(500);
        // 30 products from page 1 and 8 from page 2; a second request would push the count past
        // 38.
        assertEquals(38, home.popularProductList.size());
        assertEquals(38, ids(home.popularProductList).size());
    }

    /** Drags the view by dx, then lays it out as the next frame would. */
    private static void drag(View v, float dx) {
        float y = v.getHeight() / 2f;
        // The gesture runs at x=200, mid-height, 10 ms apart, and ends with ACTION_CANCEL instead
        // of ACTION_UP.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200 + dx, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_CANCEL, 200 + dx, y, 0));
        // Robolectric makes no frames, so measure and layout at the current size let the list
        // place its children for the new offset.
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }
}
