/*
 * Tests the watch list through the screens: adding a product from its page, listing and removing
 * it, price alarms with their target price rules and server side, suggested target prices, an
 * entry without a product, and storage across a restart. openProduct starts MainControllerActivity
 * on a ptitle link, and openWatchList opens the list from the navigation bar. Both work through
 * main and through page(), the fragment tagged MY_FRAGMENT, so main must be set before
 * openWatchList runs. idle, text, dialogMessage, product and press are shared with other test
 * classes.
 */
package de.evlavik.android;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import de.evlavik.android.fragments.ProductPageFragment;
import de.evlavik.android.fragments.WatchListFragment;
import de.evlavik.android.interfaces.FullProductDetailCompletion;
import de.evlavik.android.models.Product;
import de.evlavik.android.models.Radar;
import de.evlavik.android.models.WatchList;
import de.evlavik.android.models.WatchedProduct;
import de.evlavik.android.utilities.DataFetchUtility;
import de.evlavik.android.utilities.enums.ERROR_CODES;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WatchListTest {
    /**
     * The message expected for a refused or failed request; it must match the app's text exactly,
     * including the umlaut.
     */
    static final String PROBLEM = "Es scheint, als gäbe es ein Problem, bitte versuche es später noch einmal!";

    /**
     * Set by openProduct or by the test itself; the helpers that read it need it set first.
     */
    private MainControllerActivity main;

    @After
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    /** Runs the main looper 2 s ahead, for the app's delayed steps and animations. */
    static void idle() {
        // idleFor advances the looper's clock, so posts delayed up to 2 s run at once without real
        // waiting.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The message of the dialog shown last. */
    static String dialogMessage() {
        // Reads android.R.id.message, the message view of an AlertDialog; it fails if no dialog
        // has been shown yet.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** A product as a list answer of the server gives it, here with an older price. */
    static Product product(long id, String name, double lowestPrice) {
        // Only id, name, lowest price and image are set, so every other field keeps its default.
        Product p = new Product();
        p.setPtitleId(id);
        p.setName(name);
        p.setLowestPrice(lowestPrice);
        p.setImageSource("https://localhost:8443/img/product/" + id + ".png");
        return p;
    }

    private Fragment page() {
        // MY_FRAGMENT is the tag under which these tests find both the product page and the watch
        // list.
        return main.getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
    }

    /** Opens a product the way a ptitle link does and waits for its watch list and alarm icons. */
    private View openProduct(String id) {
        main = Robolectric.buildActivity(MainControllerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("evlavik://ptitle/" + id))).setup().get();
        // The visible watch list icon marks that the page's data has arrived, not only that the
        // fragment exists.
        TestSupport.waitFor("product page", () -> page() instanceof ProductPageFragment && page().getView() != null
                && page().getView().findViewById(R.id.watchlist_icon).getVisibility() == View.VISIBLE);
        idle();
        return page().getView();
    }

    /** Opens the watch list from the navigation bar's icon; returns its list. */
    private ListView openWatchList() {
        main.findViewById(R.id.watchListIcon).performClick();
        TestSupport.waitFor("watch list", () -> page() instanceof WatchListFragment && page().getView() != null);
        idle();
        // In these tests the first product row is child 1 of this list, not child 0.
        return page().getView().findViewById(R.id.listView);
    }

    /** A tap on a switch: pressed while it toggles, as a touch does. */
    static void press(Switch s) {
        // Pressed is set before the click and cleared after it, so code that checks isPressed
        // during the toggle sees a tap.
        s.setPressed(true);
        s.performClick();
        s.setPressed(false);
    }

    private static String serverAlarms() throws Exception {
        // The file the server writes its price alarms to, so each read shows the server's current
        // state.
        return new String(Files.readAllBytes(Paths.get("target/stub-server/pricealarms.json")), "UTF-8");
    }

    @Test
    public void addOpenAndRemove() {
        View v = openProduct("106");
        ImageView icon = v.findViewById(R.id.watchlist_icon);
        icon.performClick();
        assertTrue(WatchList.getInstance(main).isProductInWatchList(106L));
        // The icon switches to its active drawable as soon as the product is added.
        assertEquals(R.drawable.ic_watchlist_active_icon, Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());

        main.onBackPressed();
        idle();
        ListView list = openWatchList();
        View w = page().getView();
        // The count text reads "Produkte" even for one entry.
        assertEquals("1 Produkte", text(w, R.id.numberOfProductsTV));
        View row = list.getChildAt(1);
        assertEquals("Apple iPhone 15 128GB Schwarz", text(row, R.id.watchedProductNameTV));
        // The server's price 789.0 is shown without decimals.
        assertEquals("789", text(row, R.id.price));

        // clickableLL is the part of the row that opens the product; removeIV, used below, is a
        // separate target.
        row.findViewById(R.id.clickableLL).performClick();
        TestSupport.waitFor("product page", () -> page() instanceof ProductPageFragment && page().getView() != null
                && page().getView().findViewById(R.id.watchlist_icon).getVisibility() == View.VISIBLE);
        assertEquals("Apple iPhone 15 128GB Schwarz", text(page().getView(), R.id.productName));
        idle();
        main.onBackPressed();
        TestSupport.waitFor("watch list", () -> page() instanceof WatchListFragment);
        idle();

        list.getChildAt(1).findViewById(R.id.removeIV).performClick();
        assertFalse(WatchList.getInstance(main).isProductInWatchList(106L));
        // w is the view captured before the round trip to the product page; its count changes in
        // place without reopening the list.
        assertEquals("0 Produkte", text(w, R.id.numberOfProductsTV));
    }

    @Test
    public void priceAlarmAndTargetPrice() throws Exception {
        View v = openProduct("106");
        v.findViewById(R.id.price_alarm_icon).performClick();
        idle();
        press((Switch) v.findViewById(R.id.priceAlarmSwitch));
        // Switching on sends a request to the server, and hasPriceAlarm turns true only after the
        // answer, so it is waited for.
        TestSupport.waitFor("price alarm", () -> WatchList.getInstance(main).hasPriceAlarm(106L));
        Radar radar = WatchList.getInstance(main).getWatchedProduct(106L).getRadar();
        // The alarm must carry this device's Firebase token.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, radar.getDeviceTokenId());
        assertEquals(749, radar.getPrice()); // the suggestion for 789 €
        // The server file is searched for the alarm's id, which shows the alarm really reached the
        // server.
        assertTrue(serverAlarms().contains("\"identKey\":\"" + radar.getPriceAlertId() + "\""));
        assertEquals("Preisalarm aktiv", text(v, R.id.wantedPriceStatusTV));

        // The code's own limits: none given, under one euro, over the lowest price (789 €).
        EditText price = v.findViewById(R.id.wantedPriceET);
        // Each pair is an input and its expected message: "" is empty, "0" is below 1, and "790"
        // is one euro above 789.
        String[][] refused = {{"", "Bitte gib einen Wunschpreis ein."},
                {"0", "Der Wunschpreis muss mindestens 1 € betragen."},
                {"790", "Der Wunschpreis darf nicht über dem aktuellen Preis liegen."}};
        for (String[] r : refused) {
            price.setText(r[0]);
            price.onEditorAction(EditorInfo.IME_ACTION_DONE);
            idle();
            assertEquals(r[1], dialogMessage());
            // After each refusal the field shows the stored target price 749 again.
            assertEquals("749", price.getText().toString());
        }
        price.setText("700");
        price.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // 700 passes all three checks: it is given, at least 1, and not above 789.
        TestSupport.waitFor("new target", () -> WatchList.getInstance(main).getTargetPrice(106L) == 700);
        // The server stores the new target as a decimal number, 700.0.
        assertTrue(serverAlarms().contains("\"price\":700.0"));

        // Switching it off removes the alarm from the server.
        press((Switch) v.findViewById(R.id.priceAlarmSwitch));
        TestSupport.waitFor("alarm off", () -> !WatchList.getInstance(main).hasPriceAlarm(106L));
        // After the alarm is switched off, no entry with this device token is left on the server.
        assertFalse(serverAlarms().contains(token));
    }

    @Test
    public void suggestedTargetPriceUnder750TakesSevenPercentOff() {
        // 439 € lies in the first band: 0.93 gives 408 €.
        WatchList.getInstance(RuntimeEnvironment.getApplication())
                .addProductToWatchList(product(101, "Samsung GU55AU7179 55 Zoll LED-TV", 439.0));
        // The activity is built after the product is added, so the list it shows already holds the
        // product.
        main = Robolectric.buildActivity(MainControllerActivity.class).setup().get();
        idle();
        ListView list = openWatchList();
        // 439 × 0.93 = 408.27, shown as 408,00, so the cents are dropped.
        assertEquals("Mgl. Wunschpreis: 408,00 €", text(list.getChildAt(1), R.id.wantedPriceTextTV));
    }

    @Test
    public void alarmRefusedByServerIsNotKept() throws Exception {
        // Watched at 899 €; the server's lowest price is now 789 €, so the suggested 854 € is refused.
        WatchList.getInstance(RuntimeEnvironment.getApplication())
                .addProductToWatchList(product(106, "Apple iPhone 15 128GB Schwarz", 899.0));
        main = Robolectric.buildActivity(MainControllerActivity.class).setup().get();
        idle();
        ListView list = openWatchList();
        Switch alarm = list.getChildAt(1).findViewById(R.id.priceAlarmSwitch);
        press(alarm);
        // Any dialog ends the wait; the next line checks that it is the problem message.
        TestSupport.waitFor("refusal", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(PROBLEM, dialogMessage());
        // The switch is turned back off when the server refuses.
        assertFalse(alarm.isChecked());
        assertFalse(WatchList.getInstance(main).hasPriceAlarm(106L));
    }

    @Test
    public void entryWithoutProductIsListed() {
        // A null product is accepted and still gets a row.
        WatchList.getInstance(RuntimeEnvironment.getApplication()).addProductToWatchList(null);
        main = Robolectric.buildActivity(MainControllerActivity.class).setup().get();
        idle();
        ListView list = openWatchList();
        assertEquals("n/a", text(list.getChildAt(1), R.id.watchedProductNameTV));
        // With no product there is no price, and the suggestion shows as 0,00 €.
        assertEquals("Mgl. Wunschpreis: 0,00 €", text(list.getChildAt(1), R.id.wantedPriceTextTV));
    }

    @Test
    public void watchListPersistsAcrossRestart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Product[] full = new Product[1];
        // The product is fetched in full from the server, unlike product(), so its tags can be
        // checked after reading it back.
        DataFetchUtility.getFullProductDetail("106", new FullProductDetailCompletion() {
            public void complete(Product p) { full[0] = p; }
            public void error(ERROR_CODES ec) { fail(ec.name()); }
        });
        // The one-element array carries the result out of the anonymous callback, which cannot
        // assign a local variable.
        TestSupport.waitFor("product 106", () -> full[0] != null);
        WatchList.getInstance(app).addProductToWatchList(full[0]);
        Thread.sleep(1100); // the stored dates keep whole seconds
        WatchList.getInstance(app).addProductToWatchList(product(108, "Sony WH-1000XM5 Bluetooth-Kopfhörer", 279.0));
        WatchedProduct watched = WatchList.getInstance(app).getWatchedProduct(106L);
        watched.setRadar(new Radar(700, "device:abc"));
        watched.getRadar().setPriceAlertId("PA7");
        // Adding the watched product again stores its new radar.
        WatchList.getInstance(app).addWatchedProductToWatchList(watched);

        // With the instance cleared, getInstance has to read the list back from storage.
        TestSupport.setStatic(WatchList.class, "watchList", null); // a new process reads it back
        WatchList again = WatchList.getInstance(app);
        assertEquals(2, again.numberOfWatchedProducts());
        // The values come from the full server product stored earlier: three tags and 789.0.
        assertEquals(3, again.getCurrentProductForId(106L).getNumTags());
        assertEquals(789.0, again.getCurrentProductForId(106L).getLowestPrice(), 0);
        // 108 was added more than a second after 106, so sorting by creation date puts the newest
        // first.
        assertEquals(Long.valueOf(108), again.getWatchedProductsSortedByCreationDate().get(0).getProduct().getPtitleId());
        assertTrue(again.hasPriceAlarm(106L));
        assertEquals(700, again.getTargetPrice(106L));
        assertEquals("PA7", again.getWatchedProduct(106L).getRadar().getPriceAlertId());
        assertFalse(again.hasPriceAlarm(108L));
        again.removeProductFromWatchList(108L);

        // The removal is stored too: after a second reload only 106 is left.
        TestSupport.setStatic(WatchList.class, "watchList", null);
        assertEquals(1, WatchList.getInstance(app).numberOfWatchedProducts());
    }
}
