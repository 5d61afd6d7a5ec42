/*
 * Tests keyword search through the navigation bar's search view, its suggestion and history list,
 * and the phone search page with its grid, paging, filter panel and no-results dialog. Before each
 * test, the activity is built and the navigation bar is found in main, and the search history
 * table is cleared. Tests then type or submit queries, or insert a SearchPageFragment for a
 * category, and poll with TestSupport.waitFor until the result header shows the expected text. The
 * suggestion rows are read through the adapter of the activity's search history list rather than
 * from views on screen.
 */
package de.evlavik.android;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import de.evlavik.android.fragments.ProductPageFragment;
import de.evlavik.android.fragments.SearchPageFragment;
import de.evlavik.android.models.Category;
import de.evlavik.android.models.Product;
import de.evlavik.android.utilities.Utility;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Keyword search (NavigationBar) and the phone search page against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Kept so that noResultsShowsTheMessage can destroy this activity and then call start() again,
     * which replaces the controller, main and bar.
     */
    private ActivityController<MainControllerActivity> controller;
    private MainControllerActivity main;
    private NavigationBar bar;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainControllerActivity.class).setup();
        main = controller.get();
        bar = (NavigationBar) main.getSupportFragmentManager().findFragmentByTag("NAVIGATION_BAR_FRAGMENT");
        // Clears the history, so each test sees only the entries it saves itself or creates by
        // submitting a search.
        Utility.deleteAllFromSearchHistoryTable();
    }

    @After
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    @Test
    public void keywordSearchWithSuggestionsAndHistory() {
        bar.searchView.setIconified(false);
        // false only types the text: suggestions are requested, but no search runs.
        bar.searchView.setQuery("sam", false);
        TestSupport.waitFor("server suggestions", () -> rows().contains("Samsung Galaxy S23 128GB Phantom Black"));

        // Submitting runs the search and stores the keyword in the history, which the two-letter
        // query below relies on.
        bar.searchView.setQuery("samsung", true);
        waitForResults("samsung 3 Ergebnisse");
        assertEquals(SearchPageFragment.class, page().getClass());

        // Two letters list the history, with the clear entry last; a tap on an entry searches it.
        main.popToHomePage();
        bar.searchView.setIconified(false);
        bar.searchView.setQuery("sa", false);
        TestSupport.settle(200);
        assertEquals(List.of("samsung", "Suchverlauf löschen"), rows());
        // Clicking the entry's text view is what starts the search for that entry.
        row(0).findViewById(R.id.suggestionText).performClick();
        waitForResults("samsung 3 Ergebnisse");
    }

    @Test
    public void lateSuggestionsKeepTheHistoryShown() {
        Utility.saveToSearchHistoryTable("samsung");
        bar.searchView.setIconified(false);
        bar.searchView.setQuery("sam", false);
        bar.searchView.setQuery("sa", false); // typed back before the server answers
        // Waits long enough for the late answer to "sam" to arrive; the list must still show the
        // history for "sa".
        TestSupport.settle(1500);
        assertEquals(List.of("samsung", "Suchverlauf löschen"), rows());
    }

    @Test
    public void clearHistoryEmptiesTheList() {
        Utility.saveToSearchHistoryTable("iphone");
        Utility.saveToSearchHistoryTable("pixel");
        bar.searchView.setIconified(false);
        bar.searchView.setQuery("p", false);
        TestSupport.settle(200);
        // The most recent entry comes first: "pixel" was saved after "iphone", so it is listed
        // above it, and the clear entry comes last.
        assertEquals(List.of("pixel", "iphone", "Suchverlauf löschen"), rows());

        // Position 2 is the clear entry, because both history entries come before it.
        row(2).findViewById(R.id.suggestionText).performClick();
        TestSupport.settle(200);
        assertEquals(0, list().getAdapter().getCount());
        assertTrue(Utility.fetchResultsFromSearchHistory("").isEmpty());
    }

    @Test
    public void emptyKeywordIsNotSearched() {
        bar.searchView.setIconified(false);
        // A query of only spaces is submitted, but no page is pushed and nothing is written to the
        // history.
        bar.searchView.setQuery("   ", true);
        TestSupport.settle(300);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(Utility.fetchResultsFromSearchHistory("").isEmpty());
    }

    @Test
    public void categoryResults() {
        open(new Category("cat", null, "Smartphones", false, "node=12"));
        waitForResults("Smartphones 4 Ergebnisse");
        assertTrue(productNames().get(0).startsWith("Apple iPhone 15"));

        // The icon switches the grid to a list.
        RecyclerView list = page().getView().findViewById(R.id.productList);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        page().getView().findViewById(R.id.gridOrListIcon).performClick();
        // Lets the list switch its layout before the layout manager is checked.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        // Switching the layout keeps the order of the results.
        assertTrue(productNames().get(0).startsWith("Apple iPhone 15"));
    }

    @Test
    public void filterAndSortChangeTheResults() {
        open(new Category("cat", null, "Smartphones", false, "node=12"));
        waitForResults("Smartphones 4 Ergebnisse");

        page().getView().findViewById(R.id.filterAndSort).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.filterAndSortView).getVisibility());
        ViewGroup content = main.findViewById(R.id.filterNSortContentView);
        View brandHeader = null;
        // Scanning starts at child 5 and keeps the last child whose text view reads "Marke".
        // Children without that text view are skipped.
        for (int i = 5; i < content.getChildCount(); i++) {
            TextView name = content.getChildAt(i).findViewById(R.id.textView);
            if (name != null && name.getText().toString().equals("Marke")) {
                brandHeader = content.getChildAt(i);
            }
        }
        assertNotNull(brandHeader);
        brandHeader.performClick();
        // The brand's options are in the child right after its header, and radio() reads the first
        // child of that.
        radio((ViewGroup) content.getChildAt(content.indexOfChild(brandHeader) + 1), "Apple").performClick();
        main.findViewById(R.id.sortHeader).performClick();
        radio(main.findViewById(R.id.sortContent), "Preis aufsteigend").performClick();
        // The chosen sort is shown in the panel straight away, before the results are applied.
        assertEquals("Preis aufsteigend", ((TextView) main.findViewById(R.id.selectedSortTV)).getText().toString());

        main.findViewById(R.id.viewResultsButton).performClick();
        waitForResults("Smartphones 2 Ergebnisse");
        List<String> names = productNames();
        // With the brand filter and ascending price, the expected product comes first; the first
        // name is used as the failure message.
        assertTrue(names.get(0), names.get(0).startsWith("Apple iPhone 14"));

        // Reopened, the panel shows the filter the server applied and the sort as active chips.
        page().getView().findViewById(R.id.filterAndSort).performClick();
        ViewGroup chips = main.findViewById(R.id.activeFilterContent);
        assertEquals(3, chips.getChildCount());
    }

    @Test
    public void nextPageLoadsAndPagingEnds() {
        open(new Category("all", null, "Alle", true, ""));
        waitForResults("Alle 38 Ergebnisse");
        RecyclerView list = page().getView().findViewById(R.id.productList);
        // The first page holds 10 products. Each scroll to the last row loads another page, giving
        // 10, 20, 30 and finally 38 products, so the fourth page has 8.
        assertEquals(10, countProducts(list));
        for (int loaded : new int[] {20, 30, 38}) { // pages 2 to 4
            // While more pages remain, the last row has view type 0, which is the row whose
            // binding requests the next page.
            assertEquals(0, list.getAdapter().getItemViewType(list.getAdapter().getItemCount() - 1));
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            TestSupport.waitFor(loaded + " products", () -> countProducts(list) == loaded);
        }
        // All loaded: the loader row became the price disclaimer, nothing more is requested.
        assertEquals(4, list.getAdapter().getItemViewType(list.getAdapter().getItemCount() - 1));
    }

    @Test
    public void resultOpensItsProductPage() {
        open(new Category("cat", null, "Kopfhörer", false, "node=13"));
        waitForResults("Kopfhörer 3 Ergebnisse");
        RecyclerView list = page().getView().findViewById(R.id.productList);
        View item = null;
        // Takes the first laid-out child that shows a product name, skipping the rows above the
        // products.
        for (int i = 0; i < list.getChildCount() && item == null; i++) {
            if (list.getChildAt(i).findViewById(R.id.productName) != null) {
                item = list.getChildAt(i);
            }
        }
        String name = ((TextView) item.findViewById(R.id.productName)).getText().toString();
        item.performClick();
        TestSupport.settle(300);
        assertEquals(ProductPageFragment.class, page().getClass());
        Product product = (Product) page().getArguments().getSerializable("product");
        // The page's "product" argument must be the product of the tapped row; startsWith allows
        // for extra text in the row.
        assertTrue(name.startsWith(product.getName()));
    }

    @Test
    public void oneOfferRowShowsItsSellerAndShipping() {
        // A normal product's tags start with a placeholder; an offer-only product has just its offer.
        search("herren", "herren 2 Ergebnisse");
        // The shipping text and the visible seller logo come from the product's single offer, and
        // the seller count stays hidden.
        assertOneOffer(item("Nike Pegasus 40 Herren"), "Versand: kostenlos");
        main.popToHomePage();
        search("fahrradhelm", "fahrradhelm 2 Ergebnisse");
        assertOneOffer(item("Abus Fahrradhelm Hyban 2.0"), "Versand: 4,95 €");
    }

    private void search(String keyword, String results) {
        // Expands the search view and submits the keyword, then waits for the result header.
        bar.searchView.setIconified(false);
        bar.searchView.setQuery(keyword, true);
        waitForResults(results);
    }

    /**
     * Searches only the laid-out rows, and fails the test with the name if no row starts with it.
     */
    private View item(String name) {
        RecyclerView list = page().getView().findViewById(R.id.productList);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(R.id.productName);
            if (view != null && view.getText().toString().startsWith(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * A row with one offer shows its shipping text and the seller's logo, and hides the seller
     * count.
     */
    private static void assertOneOffer(View item, String shipping) {
        assertEquals(shipping, ((TextView) item.findViewById(R.id.shippingInfo)).getText().toString());
        assertEquals(View.VISIBLE, item.findViewById(R.id.sellerImage).getVisibility());
        assertEquals(View.GONE, item.findViewById(R.id.numSellers).getVisibility());
    }

    @Test
    public void noResultsShowsTheMessage() {
        noResultsMessage();
        // The message also shows after the activity was destroyed and started again.
        controller.pause().stop().destroy();
        start();
        noResultsMessage();
    }

    private void noResultsMessage() {
        bar.searchView.setIconified(false);
        bar.searchView.setQuery("xyzzy", true);
        // Polls until the latest dialog exists and is showing, because the no-results answer
        // arrives asynchronously.
        TestSupport.waitFor("message", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Keine Produkte gefunden.", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Ändere Deine Suche und probiere es erneut", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Unwraps ContextWrapper layers until an Activity is reached. After a restart, this proves
        // the dialog belongs to the current activity and not to the destroyed one.
        Context owner = dialog.getContext();
        while (!(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        assertSame(main, owner);

        dialog.dismiss();
        TestSupport.settle(300);
        // Dismissing the message leaves no page on the back stack.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    private void open(Category category) {
        // The page reads its category from the "category" argument. The short settle lets the
        // fragment transaction run.
        Bundle bundle = new Bundle();
        bundle.putSerializable("category", category);
        main.insertFragment(SearchPageFragment.class, bundle);
        TestSupport.settle(200);
    }

    private Fragment page() {
        return main.getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
    }

    private void waitForResults(String text) {
        // The header text combines the keyword or category name with the count, for example
        // "samsung 3 Ergebnisse".
        TestSupport.waitFor(text, () -> page() != null && page().getView() != null
                && ((TextView) page().getView().findViewById(R.id.numResults)).getText().toString().equals(text));
        TestSupport.settle(200);
    }

    /**
     * Reads only the laid-out rows that have a name, in screen order, so rows scrolled out of view
     * are not included.
     */
    private List<String> productNames() {
        RecyclerView list = page().getView().findViewById(R.id.productList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.productName);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /**
     * Counts adapter positions of view type 1, which is the product row, including rows that are
     * not laid out, unlike productNames.
     */
    private static int countProducts(RecyclerView list) {
        int n = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            n += list.getAdapter().getItemViewType(i) == 1 ? 1 : 0;
        }
        return n;
    }

    /**
     * Fails the test with the option text if no radio button in the first child of the parent
     * matches it.
     */
    private static RadioButton radio(ViewGroup parent, String text) {
        ViewGroup group = (ViewGroup) parent.getChildAt(0);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (((RadioButton) group.getChildAt(i)).getText().toString().equals(text)) {
                return (RadioButton) group.getChildAt(i);
            }
        }
        throw new AssertionError("no option " + text);
    }

    private ListView list() {
        return (ListView) main.getSearchHistoryTable();
    }

    private View row(int position) {
        // The adapter is asked for a new row with nothing to reuse, so the text comes from the
        // adapter's data at that position whether or not the row is on screen.
        return list().getAdapter().getView(position, null, list());
    }

    /**
     * Collects the suggestion text of every adapter position in order, including the clear entry
     * when it is present.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            rows.add(((TextView) row(i).findViewById(R.id.suggestionText)).getText().toString());
        }
        return rows;
    }
}
