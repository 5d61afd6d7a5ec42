/*
 * Robolectric tests of the main activity's side menu of categories: opening and closing it through
 * the menu icon and the cover, expanding top categories into server subcategories, opening a
 * leaf's search results, the error dialog for a query the server does not know, and keeping the
 * rows when the menu fragment's view is rebuilt or the activity pauses. Rows are found by title
 * among the ListView's laid-out children (row, waitForRow) or among all adapter items (hasItem),
 * and hasText searches a view tree for an exact text. HomePageTest reuses these helpers.
 */
package de.evlavik.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.evlavik.android.fragments.SearchPageFragment;
import de.evlavik.android.models.Category;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp") // tall enough for every row of two open levels
public class CategoryMenuTest {

    @After
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    /** The clickable header of the menu row with that title, or null. */
    static View row(MainControllerActivity main, String title) {
        // Only children currently laid out are searched, so a row scrolled out of sight counts as
        // missing. The match returns rowheader, the part that takes clicks, not the whole row.
        ListView menu = main.findViewById(R.id.categoryList);
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView text = menu.getChildAt(i).findViewById(R.id.titleText);
            if (text != null && title.equals(text.getText().toString())) {
                return menu.getChildAt(i).findViewById(R.id.rowheader);
            }
        }
        return null;
    }

    static View waitForRow(MainControllerActivity main, String title) {
        // The row is looked up again after the wait and returned to the caller for clicking.
        TestSupport.waitFor("the menu row " + title, () -> row(main, title) != null);
        return row(main, title);
    }

    static boolean isMenuOpen(MainControllerActivity main) {
        // Open is read from the centre container's left margin: while the menu is open the centre
        // is shifted aside, and a margin of 0 means closed.
        return ((ViewGroup.MarginLayoutParams) main.findViewById(R.id.centreContainer).getLayoutParams()).leftMargin != 0;
    }

    private static void openMenu(MainControllerActivity main) {
        main.findViewById(R.id.menuIcon).performClick();
        // The main looper's clock is advanced by 400 ms so the timed work started by the click has
        // run before isMenuOpen is checked; the same pause follows every close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void menuOpensWithTopCategoriesFromServer() {
        MainControllerActivity main = Robolectric.buildActivity(MainControllerActivity.class).setup().get();
        openMenu(main);
        assertTrue(isMenuOpen(main));
        // While the menu is open, controllerCover covers the page, and clicking it closes the
        // menu.
        assertEquals(View.VISIBLE, main.findViewById(R.id.controllerCover).getVisibility());
        // the watch list, then the server's top categories in the order of the menu's icons, no "all" entry
        String[] titles = {"Merkliste", "Computer", "Telefon", "HiFi", "TV", "Haushalt", "Freizeit", "Sonstiges"};
        // Waiting for the last title means all rows have been built before they are counted.
        waitForRow(main, "Sonstiges");
        ListView menu = main.findViewById(R.id.categoryList);
        assertEquals(titles.length, menu.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) menu.getChildAt(i).findViewById(R.id.titleText)).getText().toString());
        }
        // Index 7 is the last row, Sonstiges, whose icon must be ic_sonstiges.
        ImageView icon = menu.getChildAt(7).findViewById(R.id.cat_IV);
        assertEquals(R.drawable.ic_sonstiges, shadowOf(icon.getDrawable()).getCreatedFromResId());

        main.findViewById(R.id.controllerCover).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(isMenuOpen(main));
    }

    @Test
    public void categoriesExpandWithSubcategoriesFromServer() {
        MainControllerActivity main = Robolectric.buildActivity(MainControllerActivity.class).setup().get();
        openMenu(main);
        // Clicking Telefon opens its server subcategories, including an "All Products (Telefon)"
        // row; Smartphones is itself expandable and opens a second level containing iPhones.
        waitForRow(main, "Telefon").performClick();
        waitForRow(main, "All Products (Telefon)");
        waitForRow(main, "Smartwatches");
        waitForRow(main, "Smartphones").performClick();
        waitForRow(main, "iPhones");

        // One click on the top category closes both levels, including the nested one that was
        // opened beneath it.
        row(main, "Telefon").performClick();
        TestSupport.waitFor("the collapse", () -> row(main, "Smartwatches") == null && row(main, "iPhones") == null);
    }

    @Test
    public void leafOpensItsResults() {
        MainControllerActivity main = Robolectric.buildActivity(MainControllerActivity.class).setup().get();
        openMenu(main);
        waitForRow(main, "TV").performClick();
        // Fernseher is a leaf under TV: clicking it closes the menu and opens a SearchPageFragment
        // for the category's query node=11.
        waitForRow(main, "Fernseher").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(isMenuOpen(main));

        Fragment page = HomePageTest.page(main);
        assertTrue(page instanceof SearchPageFragment);
        assertEquals("node=11", ((Category) page.getArguments().getSerializable("category")).getQuery());
        // The phone search page's tutorial overlay appears on this first visit.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tutorialSearchPageContainerPhone).getVisibility());
        TestSupport.waitFor("the results", () -> hasText(page.getView(), "Samsung GU55AU7179 55 Zoll LED-TV"));
    }

    @Test
    public void unknownCategoryShowsTheMessage() {
        MainControllerActivity main = Robolectric.buildActivity(MainControllerActivity.class).setup().get();
        openMenu(main);
        waitForRow(main, "Haushalt");
        ListView menu = main.findViewById(R.id.categoryList);
        // The adapter's Category objects are changed in place before the click, so the click sends
        // the altered query.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            Category category = (Category) menu.getAdapter().getItem(i);
            if (category != null && "Haushalt".equals(category.getName())) {
                category.setQuery("node=99"); // a category the server does not know
            }
        }
        row(main, "Haushalt").performClick();
        // The server's answer to the unknown query ends in the general problem dialog.
        TestSupport.waitFor("the message", () ->
                "Es scheint, als gäbe es ein Problem, bitte versuche es später noch einmal!".equals(HomePageTest.dialogMessage()));
    }

    @Test
    public void menuViewMadeAgainKeepsItsRows() {
        MainControllerActivity main = Robolectric.buildActivity(MainControllerActivity.class).setup().get();
        openMenu(main);
        waitForRow(main, "Sonstiges");
        // the same menu fragment gets a new view
        Fragment menuFragment = main.getSupportFragmentManager().findFragmentByTag("CATEGORY_FRAGMENT");
        // Detaching and attaching with commitNow keeps the same fragment instance but makes it
        // build a new view synchronously.
        main.getSupportFragmentManager().beginTransaction().detach(menuFragment).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(menuFragment).commitNow();
        waitForRow(main, "Sonstiges");
        // the top categories end the menu, with no extra row after them
        ListView menu = main.findViewById(R.id.categoryList);
        // Checking the last adapter item catches any row appended a second time when the view was
        // rebuilt.
        assertEquals("Sonstiges", ((Category) menu.getAdapter().getItem(menu.getAdapter().getCount() - 1)).getName());
    }

    @Test
    public void menuResumedWithoutChoiceOpensNoCategory() {
        ActivityController<MainControllerActivity> c = Robolectric.buildActivity(MainControllerActivity.class).setup();
        openMenu(c.get());
        waitForRow(c.get(), "Sonstiges");
        // Item 1 is Computer, the first top category after the watch list; pausing and resuming
        // must not leave it expanded.
        c.pause().resume();
        TestSupport.settle(300);
        ListView menu = c.get().findViewById(R.id.categoryList);
        assertFalse(((Category) menu.getAdapter().getItem(1)).getIsExpanded());
    }

    /** Whether the menu's adapter has a row with that title, in sight or not. */
    static boolean hasItem(ListView menu, String title) {
        // Adapter items are compared by Category name, so rows that are not laid out still count;
        // null items are skipped.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            Category category = (Category) menu.getAdapter().getItem(i);
            if (category != null && title.equals(category.getName())) {
                return true;
            }
        }
        return false;
    }

    static boolean hasText(View view, String text) {
        // Requires an exact text match and ignores visibility, unlike
        // BarCodeScannerTest.showsText, which matches substrings and checks that the view is
        // shown.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
