/*
 * Checks that a push naming a product and carrying a body appears as a dialog in the running main
 * activity, and that the dialog's positive button opens that product's page. It also checks that a
 * push with no id, no body or a non-numeric id, or one that arrives after the activity is
 * destroyed, shows no dialog at all. Before each test, one product is put on the shared watch
 * list. After each test, the state is reset through TestSupport.newProcess.
 */
package de.evlavik.android;

import static de.evlavik.android.WatchListTest.idle;
import static de.evlavik.android.WatchListTest.product;
import static org.junit.Assert.*;

import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import de.evlavik.android.fragments.ProductPageFragment;
import de.evlavik.android.models.Product;
import de.evlavik.android.models.WatchList;
import de.evlavik.android.notification.EvlavikFirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private static final String MESSAGE = "Der Preis für Apple iPhone 15 ist gesunken";

    @Before
    public void watchProduct() {
        // Runs before every test, so each delivered push refers to product 106, which is then on
        // the app-wide watch list.
        WatchList.getInstance(RuntimeEnvironment.getApplication())
                .addProductToWatchList(product(106, "Apple iPhone 15 128GB Schwarz", 899.0));
    }

    @After
    public void newProcess() throws Exception {
        // Runs after every test, so the next test starts from the state TestSupport.newProcess
        // sets up rather than from what this test left behind.
        TestSupport.newProcess();
    }

    /** Hands a push to the messaging service as the messaging stand-in delivers it. */
    private static void deliver(String productId, String body) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("from", "evlavik-sender");
        // A null argument leaves its extra out entirely, which lets a test send a push that lacks
        // the product id or the body.
        if (productId != null) push.putExtra("productId", productId);
        if (body != null) push.putExtra("gcm.notification.body", body);
        // Creates the service, then calls startCommand with flags 0 and start id 1, so the service
        // handles this push intent exactly once.
        Robolectric.buildService(EvlavikFirebaseMessagingService.class, push).create().startCommand(0, 1);
        // Lets the work posted by the service (such as showing the dialog) run before the caller
        // asserts anything.
        idle();
    }

    @Test
    public void messageIsShownAndOpensTheProduct() {
        // setup() takes the activity through create, start and resume, so it is in the foreground
        // when the push arrives.
        MainControllerActivity main = Robolectric.buildActivity(MainControllerActivity.class).setup().get();
        idle();
        deliver("106", MESSAGE);
        // The latest dialog is the one the push created; its text is read from the standard
        // android.R.id.message view.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(MESSAGE, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until the main slot holds a ProductPageFragment with a view whose name field is
        // filled, meaning the product data has been shown.
        TestSupport.waitFor("product page", () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
            return f instanceof ProductPageFragment && f.getView() != null
                    && ((TextView) f.getView().findViewById(R.id.productName)).getText().length() > 0;
        });
        Fragment page = main.getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
        // The page's "product" argument must carry ptitle id 106, the same id the push sent as the
        // string "106".
        assertEquals(Long.valueOf(106), ((Product) page.getArguments().getSerializable("product")).getPtitleId());
    }

    @Test
    public void incompleteMessagesAndClosedActivityShowNothing() {
        ActivityController<MainControllerActivity> main = Robolectric.buildActivity(MainControllerActivity.class).setup();
        idle();
        // These three pushes have, in order, no id, no body and an id that is not a number; none
        // of them may create a dialog.
        deliver(null, MESSAGE);
        deliver("106", null);
        deliver("iphone", MESSAGE);
        assertNull(ShadowDialog.getLatestDialog());

        // After the activity is destroyed, even a complete and valid push must leave no dialog
        // behind.
        main.pause().stop().destroy();
        deliver("106", MESSAGE);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
