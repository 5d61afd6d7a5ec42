/*
 * Tests the tablet search page on a wide landscape configuration, where results are shown as a
 * grid and a product pane opens next to the list. Each test first fills main through start(),
 * either directly or through search(), and then works through page(), items() and paneProduct() to
 * find views. Time is advanced with run(), which moves the main looper's clock forward in 50 ms
 * steps. waitForResults and waitForSingleProduct poll until the page shows the expected results.
 * After each test, TestSupport.newProcess resets the state.
 */
package de.evlavik.android;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import de.evlavik.android.fragments.ProductPageFragment;
import de.evlavik.android.fragments.SearchPageFragmentTablet;
import de.evlavik.android.fragments.WebViewFragment;
import de.evlavik.android.models.Category;
import de.evlavik.android.models.Product;
import de.evlavik.android.utilities.Utility;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The tablet search page (SearchPageFragmentTablet) against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class SearchTabletTest {
    /**
     * Null until start() or a test assigns it, so every helper that reads it requires that to have
     * happened first.
     */
    private MainControllerActivity main;

    private void start(Intent intent) {
        // A null intent builds the activity with its default launch; any other intent (for example
        // a product link) is handed to the activity as its start intent.
        main = (intent == null ? Robolectric.buildActivity(MainControllerActivity.class)
                : Robolectric.buildActivity(MainControllerActivity.class, intent)).setup().get();
        // Written right after setup and before any search page is opened, so the page reads the
        // tutorial flag as already done.
        Utility.getSharedPreference().edit().putBoolean("search_page_tutorial_done", true).commit();
    }

    @After
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    @Test
    public void gridListAndProductPane() {
        search("samsung", "samsung 3 Ergebnisse");
        assertTrue(page() instanceof SearchPageFragmentTablet);
        RecyclerView list = page().getView().findViewById(R.id.productList);
        // The tablet layout shows four columns while no product pane is open.
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        // A tap in the grid opens the product next to the list.
        View item = items(list)[1];
        // The name is read before the click, because opening the pane changes how the list is laid
        // out.
        String name = ((TextView) item.findViewById(R.id.productName)).getText().toString();
        item.performClick();
        run(500);
        // Opening a product swaps the grid for a single-column list. startsWith is used because
        // the row text can carry more than the product's name.
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(name.startsWith(paneProduct().getName()));

        // Back returns to the grid first, then leaves the page.
        main.onBackPressed();
        run(500);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertSame(SearchPageFragmentTablet.class, page().getClass());

        // The toggle switches to the list and opens the first product.
        page().getView().findViewById(R.id.gridOrListIcon).performClick();
        run(500);
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(((TextView) items(list)[0].findViewById(R.id.productName)).getText().toString().startsWith(paneProduct().getName()));

        // The first back press closes the pane and the second leaves the search page, which leaves
        // the back stack empty.
        main.onBackPressed();
        run(500);
        main.onBackPressed();
        run(500);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void filterSheetAppliesFilterAndSort() {
        start(null);
        Bundle bundle = new Bundle();
        // The category's last argument, "node=12", is the query the page sends, and the stub
        // server answers it with four results.
        bundle.putSerializable("category", new Category("cat", null, "Smartphones", false, "node=12"));
        main.insertFragment(SearchPageFragmentTablet.class, bundle);
        waitForResults("Smartphones 4 Ergebnisse");

        View v = page().getView();
        v.findViewById(R.id.filterAndSort).performClick();
        run(500);
        assertEquals(View.VISIBLE, v.findViewById(R.id.filterAndSortView).getVisibility());
        ViewGroup headers = v.findViewById(R.id.filterAndSortLeftContentView);
        // Scanning starts at child 2 and clicks every header labelled "Marke", which expands its
        // options before radio() looks them up in subFilterLL.
        for (int i = 2; i < headers.getChildCount(); i++) {
            if (((TextView) headers.getChildAt(i).findViewById(R.id.textView)).getText().toString().equals("Marke")) {
                headers.getChildAt(i).performClick();
            }
        }
        // radio() searches only the first child of subFilterLL, so the brand options must be
        // expanded at this point.
        radio(v, "Apple").performClick();
        v.findViewById(R.id.sortHeader).performClick();
        radio(v, "Preis absteigend").performClick();
        v.findViewById(R.id.viewResultsButton).performClick();
        run(500);
        // Filtering by the brand leaves 2 of the 4 results, and sorting by price descending puts
        // the expected product first.
        waitForResults("Smartphones 2 Ergebnisse");
        RecyclerView list = v.findViewById(R.id.productList);
        assertTrue(((TextView) items(list)[0].findViewById(R.id.productName)).getText().toString().startsWith("Apple iPhone 15"));

        // Reopened, the sheet lists the applied filter and sort as active filters.
        v.findViewById(R.id.filterAndSort).performClick();
        assertEquals(3, ((ViewGroup) v.findViewById(R.id.activeFilterContent)).getChildCount());
    }

    @Test
    public void disclaimerLinkOpensThePolicy() {
        search("apple", "apple 3 Ergebnisse");
        RecyclerView list = page().getView().findViewById(R.id.productList);
        TextView disclaimer = null;
        // Stops at the first row that contains the disclaimer. If no row has one, disclaimer stays
        // null and the cast below fails.
        for (int i = 0; i < list.getChildCount() && disclaimer == null; i++) {
            disclaimer = list.getChildAt(i).findViewById(R.id.searchDisclaimerTV);
        }
        Spanned text = (Spanned) disclaimer.getText();
        // Calls the first clickable span directly, just as a tap on the link text would.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(disclaimer);
        run(300);
        assertTrue(page() instanceof WebViewFragment);
        // The web view receives the policy link through its "Link" argument, ending with the
        // SearchPolicy anchor.
        assertTrue(((String) page().getArguments().getSerializable("Link")).endsWith("#SearchPolicy"));
    }

    /** A product link opens the search page with that single product shown directly. */
    @Test
    public void productLinkOpensTheProductDirectly() {
        // A product link in the start intent makes the activity open the search page for product
        // 108 alone.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("evlavik://ptitle/108")));
        waitForSingleProduct();
        // Moves the clock 1.5 s forward, so the pane's delayed opening has happened before it is
        // checked.
        run(1500);
        assertEquals(108L, (long) paneProduct().getPtitleId());
    }

    /** The toggle keeps one product page next to the list, however often it is tapped. */
    @Test
    public void toggleKeepsOneProductPage() {
        search("samsung", "samsung 3 Ergebnisse");
        // Three taps, an odd number, leave the list mode on. The count below then checks that
        // repeated toggling never stacks extra product pages.
        for (int i = 0; i < 3; i++) {
            page().getView().findViewById(R.id.gridOrListIcon).performClick();
            run(500);
        }
        int pages = 0;
        // Every fragment in the manager is checked, not just the one tagged MY_FRAGMENT, so a
        // hidden duplicate page would also be counted.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            pages += f instanceof ProductPageFragment ? 1 : 0;
        }
        assertEquals(1, pages);
    }

    /** The app closed before a product link's product opens (1.1 s). */
    @Test
    public void productLinkClosedBeforeItsProductOpens() {
        // The test has no assertion: it passes as long as advancing the clock past the pending
        // opening, after the activity is destroyed, throws nothing.
        ActivityController<MainControllerActivity> c = Robolectric.buildActivity(MainControllerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("evlavik://ptitle/108"))).setup();
        main = c.get();
        waitForSingleProduct();
        c.pause().stop().destroy();
        run(1500);
    }

    /** Scrolled back to it, the product without offers shows no seller logo of a product its row showed before. */
    @Test
    public void rowsKeepTheirOwnSeller() {
        start(null);
        Bundle bundle = new Bundle();
        // A category with true and an empty query lists all 38 products, which the server returns
        // in several pages.
        bundle.putSerializable("category", new Category("all", null, "Alle", true, ""));
        main.insertFragment(SearchPageFragmentTablet.class, bundle);
        waitForResults("Alle 38 Ergebnisse");
        RecyclerView list = page().getView().findViewById(R.id.productList);
        // Scrolls 200 px down on each poll until the adapter holds 40 rows (one row before the 38
        // products and one after them) and the list can't scroll any further.
        TestSupport.waitFor("all pages", () -> {
            list.scrollBy(0, 200);
            return list.getAdapter().getItemCount() == 1 + 38 + 1 && !list.canScrollVertically(1);
        });
        // Scrolls 100 px up on each poll until the named row is laid out again, so its view has
        // been recycled from rows further down.
        TestSupport.waitFor("Gazelle", () -> {
            list.scrollBy(0, -100);
            return row(list, "Gazelle") != null;
        });
        assertNotEquals(View.VISIBLE, row(list, "Gazelle").findViewById(R.id.sellerImage).getVisibility());
    }

    /**
     * Returns the first laid-out row whose name starts with the given prefix, or null. Rows
     * scrolled off the screen are not searched.
     */
    private static View row(RecyclerView list, String name) {
        for (View item : items(list)) {
            if (((TextView) item.findViewById(R.id.productName)).getText().toString().startsWith(name)) {
                return item;
            }
        }
        return null;
    }

    /**
     * MY_FRAGMENT is the tag of the fragment in the main content slot, which is the search page, a
     * product page or the web view.
     */
    private Fragment page() {
        return main.getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
    }

    private Product paneProduct() {
        // The side pane is looked up by its container id. The method fails the test if the pane is
        // not a product page, and otherwise returns the product it was given.
        Fragment pane = main.getSupportFragmentManager().findFragmentById(R.id.productPageFragment);
        assertTrue(pane instanceof ProductPageFragment);
        return (Product) pane.getArguments().getSerializable("product");
    }

    /** Runs the main looper with its clock moving, for the page's animations and delays. */
    private static void run(long millis) {
        // Takes one 50 ms step per round, so the length is rounded up to a whole number of steps:
        // run(300) takes 6 steps, and run(1) still takes one 50 ms step.
        for (long t = 0; t < millis; t += 50) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Starts the app and submits a keyword search in the navigation bar, as a user does. */
    private void search(String query, String results) {
        start(null);
        NavigationBar bar = (NavigationBar) main.getSupportFragmentManager().findFragmentByTag("NAVIGATION_BAR_FRAGMENT");
        // The search view must be expanded first; setQuery with true then submits, just as the
        // keyboard's search key does.
        bar.searchView.setIconified(false);
        bar.searchView.setQuery(query, true);
        waitForResults(results);
    }

    private void waitForSingleProduct() {
        // Waits until the search page has a view and its adapter holds exactly one item, which is
        // how a product link's results appear.
        TestSupport.waitFor("product list", () -> page() instanceof SearchPageFragmentTablet && page().getView() != null
                && ((RecyclerView) page().getView().findViewById(R.id.productList)).getAdapter().getItemCount() == 1);
    }

    private void waitForResults(String text) {
        // The header text combines the query or category name with the result count, for example
        // "samsung 3 Ergebnisse". The 300 ms run afterwards lets the page's animations finish.
        TestSupport.waitFor(text, () -> page() != null && page().getView() != null
                && ((TextView) page().getView().findViewById(R.id.numResults)).getText().toString().equals(text));
        run(300);
    }

    /**
     * Keeps only the laid-out children that have a product name, which leaves out rows such as the
     * loader or the disclaimer. The order follows the screen.
     */
    private static View[] items(RecyclerView list) {
        java.util.List<View> items = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.productName) != null) {
                items.add(list.getChildAt(i));
            }
        }
        return items.toArray(new View[0]);
    }

    private static RadioButton radio(View page, String text) {
        // The options are the first child of subFilterLL. Every child of that group is cast to
        // RadioButton, and the test fails with the option's text if none matches.
        ViewGroup group = (ViewGroup) ((ViewGroup) page.findViewById(R.id.subFilterLL)).getChildAt(0);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (((RadioButton) group.getChildAt(i)).getText().toString().equals(text)) {
                return (RadioButton) group.getChildAt(i);
            }
        }
        throw new AssertionError("no option " + text);
    }
}
