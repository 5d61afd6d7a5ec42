/*
 * Robolectric tests of the product page reached through a ptitle VIEW intent. They cover the
 * offers list and its stock dots, the price chart, opening a shop, paging reviews, a watch-list
 * change during loading, the error for an unknown id, and that the intent is handled only once
 * across a stop and restart. open builds the main activity with such an intent and waits until the
 * ProductPageFragment under "MY_FRAGMENT" has a view; offers then waits for the list's six rows.
 * text, idle and dialogMessage come from WatchListTest.
 */
package de.evlavik.android;

import static de.evlavik.android.WatchListTest.dialogMessage;
import static de.evlavik.android.WatchListTest.idle;
import static de.evlavik.android.WatchListTest.text;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import de.evlavik.android.dispatcher.WatchListChangeDispatcher;
import de.evlavik.android.fragments.ProductPageFragment;
import de.evlavik.android.fragments.WebViewFragment;
import de.evlavik.android.utilities.Utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProductPageTest {
    /**
     * Set by open or by the test itself and read by page(); it is null until then.
     */
    private MainControllerActivity main;

    @After
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    private Fragment page() {
        return main.getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
    }

    /** Opens a product the way a ptitle link does. */
    private View open(String id) {
        main = Robolectric.buildActivity(MainControllerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("evlavik://ptitle/" + id))).setup().get();
        TestSupport.waitFor("product page", () -> page() instanceof ProductPageFragment && page().getView() != null);
        return page().getView();
    }

    @Test
    public void linkIsOpenedOnceAcrossRestarts() {
        // The activity starts from the ptitle intent, then goes through pause, stop, restart and
        // resume.
        ActivityController<MainControllerActivity> controller = Robolectric.buildActivity(MainControllerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("evlavik://ptitle/106"))).setup();
        main = controller.get();
        TestSupport.waitFor("product page", () -> page() instanceof ProductPageFragment);
        controller.pause().stop().restart().start().resume(); // left and come back
        TestSupport.settle(300);
        // A single back-stack entry shows that the restart did not handle the intent again, which
        // would have added a second product page.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** Rows: the spacer header, the shipping-costs switch, the 3 offers, the price disclaimer. */
    private ListView offers(View v) {
        ListView list = v.findViewById(R.id.listView);
        // The wait ends once the list reaches its six rows; idling then runs the layout that this
        // posted.
        TestSupport.waitFor("offers", () -> list.getCount() == 6);
        idle();
        return list;
    }

    private static int stockColour(View row) {
        // The dot's colour is the default colour of its GradientDrawable's colour state list.
        return ((GradientDrawable) row.findViewById(R.id.availableIV).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void showsProductOffersAndGraphAndOpensTheShop() {
        View v = open("106");
        ListView list = offers(v);
        assertEquals("Apple iPhone 15 128GB Schwarz", text(v, R.id.productName));
        assertEquals("789,00", text(v, R.id.price) + text(v, R.id.price_fractnl_part));
        assertEquals("(3 Angebote)", text(v, R.id.numSellers));
        // Opening the page records product 106 as the most recent product.
        assertEquals(Long.valueOf(106), Utility.getRecentProducts().get(0).getPtitleId());

        // The cheapest offer (shipping included) comes first.
        assertEquals("Apple iPhone 15 128GB Schwarz", text(list.getChildAt(2), R.id.productNameBySellerTV));
        // Each offer's stock dot keeps its own colour: status 1 green for the next row does not
        // recolour the first row's status 2 light green.
        assertEquals(Color.parseColor("#68DC00"), stockColour(Utility.getViewByPositionFromListView(3, list)));
        // The first offer sits at position 2, after the spacer header and the shipping switch, and
        // must keep its light green.
        assertEquals(Color.parseColor("#BDF384"), stockColour(list.getChildAt(2)));

        // The graph icon reveals the chart container and its image.
        v.findViewById(R.id.price_graph_icon).performClick();
        idle();
        assertEquals(View.VISIBLE, v.findViewById(R.id.priceGraphContainer).getVisibility());
        ImageView graph = v.findViewById(R.id.priceGraph);
        assertEquals(View.VISIBLE, graph.getVisibility());
        // the stub server's 400 x 200 chart, not the 32 x 32 loading placeholder
        TestSupport.waitFor("chart", () -> graph.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) graph.getDrawable()).getBitmap().getWidth() == 400);

        // Clicking position 2, the cheapest offer, opens a WebViewFragment whose "Link" argument
        // is that offer's shop address.
        list.performItemClick(Utility.getViewByPositionFromListView(2, list), 2, 0);
        TestSupport.waitFor("shop page", () -> page() instanceof WebViewFragment);
        assertEquals("https://localhost:8443/shop/s3/1016", page().getArguments().getSerializable("Link"));
    }

    @Test
    public void reviewTabLoadsTheNextPage() {
        View v = open("106");
        ListView list = offers(v);
        // tab3TV switches the list to the reviews.
        v.findViewById(R.id.tab3TV).performClick();
        idle();
        assertEquals(1 + 20 + 1, list.getCount()); // header, page 1, the row that loads more
        // A tap on the row that loads more expands nothing.
        list.performItemClick(list.getChildAt(list.getChildCount() - 1), list.getCount() - 1, 0);
        // Bringing the load-more row into view is what asks for page 2. The final count of 28 is
        // the header, 23 user reviews, the variant heading and 3 variant reviews, with no
        // load-more row left.
        list.setSelection(list.getCount() - 1);
        // page 2: 3 user reviews, the variant heading, 3 variant reviews; nothing left to load
        TestSupport.waitFor("page 2", () -> list.getCount() == 1 + 23 + 1 + 3);
    }

    /** A watch list change that comes while a linked product is still being fetched. */
    @Test
    public void watchListChangeWhileTheLinkedProductLoads() {
        ActivityController<MainControllerActivity> c = Robolectric.buildActivity(MainControllerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("evlavik://ptitle/106"))).create();
        // The callback fires when the ProductPageFragment's view is created, before its offers
        // have arrived, and sends an added entry and a target-price change for 106; false limits
        // it to this manager's own fragments.
        c.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View view, Bundle state) {
                if (f instanceof ProductPageFragment) {
                    WatchListChangeDispatcher.getInstance().watchListEntryAdded(106L);
                    WatchListChangeDispatcher.getInstance().targetPriceChanged(106L);
                }
            }
        }, false);
        // The rest of the lifecycle runs after the callback is registered, so it catches the
        // page's view creation.
        main = c.start().postCreate(null).resume().visible().get();
        // The test passes when the offers still reach six rows after the early changes.
        offers(page().getView());
    }

    @Test
    public void unknownProductShowsTheError() {
        // The server knows no product 999, so the page ends in the general problem dialog.
        open("999");
        TestSupport.waitFor("error", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(WatchListTest.PROBLEM, dialogMessage());
    }
}
