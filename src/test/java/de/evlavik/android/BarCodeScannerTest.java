/*
 * Robolectric tests for the barcode scanner activity and its round trip with the main activity. A
 * test opens the scanner through the navigation bar's barcode icon and feeds it either a decoded
 * code or a typed number. It checks that the scanner finishes with RESULT_OK and puts the code at
 * the top of the search history, then hands the scanner's result back to the main activity and
 * waits for the search outcome shown there. Other tests build the scanner on its own to check the
 * flash toggle against the device's flash feature and the fallback to typed entry when the camera
 * permission is refused.
 */
package de.evlavik.android;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import de.evlavik.android.utilities.Utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BarCodeScannerTest {

    @After
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    /** Opens the scanner from the navigation bar's barcode icon, as a tap does. */
    private static BarCodeScannerActivity openScanner(MainControllerActivity main, ShadowActivity.IntentForResult[] started) {
        ViewGroup container = main.findViewById(R.id.barCodeCntnr);
        // The barcode icon is the container's first child; clicking it makes the main activity
        // start the scanner for a result, which Robolectric records instead of launching.
        container.getChildAt(0).performClick();
        // The recorded request goes into the caller's one-element array because the method already
        // returns the scanner; the caller later needs that intent for returnResult.
        started[0] = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BarCodeScannerActivity.class.getName(), started[0].intent.getComponent().getClassName());
        // Nothing launches the scanner under Robolectric, so it is built from the very intent that
        // was recorded and taken to resumed by setup().
        return Robolectric.buildActivity(BarCodeScannerActivity.class, started[0].intent).setup().get();
    }

    /**
     * Robolectric does not deliver activity results by itself: this reads the code and intent the
     * scanner set and passes them to the main activity's result callback, keyed by the original
     * request intent so it matches the pending request.
     */
    private static void returnResult(MainControllerActivity main, ShadowActivity.IntentForResult started, Activity scanner) {
        ShadowActivity s = Shadows.shadowOf(scanner);
        Shadows.shadowOf(main).receiveResult(started.intent, s.getResultCode(), s.getResultIntent());
    }

    /**
     * Depth-first search for a TextView whose text contains the string, matching substrings rather
     * than the exact text. A matching but hidden TextView gives false for that branch only, so the
     * loop in its parent keeps looking at later siblings.
     */
    static boolean showsText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return v.isShown();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (showsText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the most recently created dialog is checked; if it has been dismissed, the result is
     * false even when an older dialog is still showing.
     */
    static boolean dialogShows(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && showsText(d.getWindow().getDecorView(), text);
    }

    @Test
    public void scannedCodeIsSavedAndSearched() {
        MainControllerActivity main = Robolectric.buildActivity(MainControllerActivity.class).setup().get();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        BarCodeScannerActivity scanner = openScanner(main, started);

        // The decoded result is handed straight to handleResult, as the camera's decoder would
        // deliver it, so no camera frames are needed.
        scanner.handleResult(new Result("4104008235764", null, null, BarcodeFormat.EAN_13));

        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(scanner).getResultCode());
        // The newest search-history entry, read with an empty filter, is the scanned code with the
        // "@@@_" prefix.
        assertEquals("@@@_4104008235764", Utility.fetchResultsFromSearchHistory("").get(0));
        returnResult(main, started[0], scanner);
        // The product appears only after the main activity has received the result and run the
        // search for the code.
        TestSupport.waitFor("the scanned product", () -> showsText(main.findViewById(R.id.mainView), "Samsung Galaxy S23"));
    }

    @Test
    public void typedEntryChecksTheNumberAndAnUnknownCodeShowsTheMessage() {
        MainControllerActivity main = Robolectric.buildActivity(MainControllerActivity.class).setup().get();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        BarCodeScannerActivity scanner = openScanner(main, started);

        // tab2TV switches the scanner to typed entry and hides the camera view.
        scanner.findViewById(R.id.tab2TV).performClick();
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.manualView).getVisibility());
        assertEquals(View.GONE, scanner.findViewById(R.id.scannerView).getVisibility());

        EditText number = scanner.findViewById(R.id.barCodeNm);
        // A number containing a dash is refused with the toast, and the scanner stays open.
        number.setText("40-00");
        scanner.manualySetBarCode(null);
        assertEquals("Bitte gebe eine gültige Nummer ein.", ShadowToast.getTextOfLatestToast());
        assertFalse(scanner.isFinishing());

        number.setText("4000000000000");
        // The keyboard's search action submits the number just as the button does.
        number.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        assertTrue(scanner.isFinishing());
        assertEquals("@@@_4000000000000", Utility.fetchResultsFromSearchHistory("").get(0));
        returnResult(main, started[0], scanner);
        // A well-formed 13-digit number is accepted even though nothing matches it; the main
        // activity then shows the no-products dialog.
        TestSupport.waitFor("the no-products message", () -> dialogShows("Keine Produkte gefunden."));
    }

    @Test
    public void flashToggleOnlyWithAFlash() {
        // The flash feature must be set before the activity is built, because the listener is
        // attached, or not, during setup.
        Shadows.shadowOf(pm()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        BarCodeScannerActivity noFlash = Robolectric.buildActivity(BarCodeScannerActivity.class).setup().get();
        assertFalse(noFlash.findViewById(R.id.toggleFlash).hasOnClickListeners());

        Shadows.shadowOf(pm()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        BarCodeScannerActivity scanner = Robolectric.buildActivity(BarCodeScannerActivity.class).setup().get();
        ImageView flash = scanner.findViewById(R.id.toggleFlash);
        assertTrue(flash.hasOnClickListeners());
        ViewGroup camera = scanner.findViewById(R.id.scannerView);
        // The toggle is clicked only once the camera preview has been added to scannerView.
        TestSupport.waitFor("the camera preview", () -> camera.getChildCount() > 0);
        flash.performClick();
        // Each click flips the icon: the first shows flashon and the second flashoff again,
        // checked by the resource the drawable was made from.
        assertEquals(R.drawable.flashon, Shadows.shadowOf(flash.getDrawable()).getCreatedFromResId());
        flash.performClick();
        assertEquals(R.drawable.flashoff, Shadows.shadowOf(flash.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void refusedCameraPermissionOffersTypedEntry() {
        BarCodeScannerActivity scanner = Robolectric.buildActivity(BarCodeScannerActivity.class).setup().get();
        // Setting up the scanner without a grant makes it request exactly one permission, CAMERA.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                Shadows.shadowOf(scanner).getLastRequestedPermission().requestedPermissions);

        // The denial is delivered directly with request code 1, as if the user had refused.
        scanner.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Idling the main looper runs whatever the denial posted, such as the dialog offering
        // typed entry.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(dialogShows("manuelle Barcode-Eingabe"));
        View noPermission = scanner.findViewById(R.id.noCameraPermissionLL);
        // The no-permission panel stays hidden while typed entry is shown, and it appears once the
        // user goes back to the scanning tab.
        assertEquals(View.GONE, noPermission.getVisibility());

        scanner.findViewById(R.id.tab1TV).performClick();
        assertEquals(View.VISIBLE, noPermission.getVisibility());
    }

    @Test
    public void refusedCameraPermissionSwitchesToTypedEntry() {
        BarCodeScannerActivity scanner = Robolectric.buildActivity(BarCodeScannerActivity.class).setup().get();
        scanner.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Unlike the previous test, nothing is idled here, so the switch to typed entry happens
        // synchronously inside the permission callback.
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.manualView).getVisibility());
        assertEquals(View.GONE, scanner.findViewById(R.id.scannerView).getVisibility());
    }

    /**
     * The application's package manager; its shadow lets a test switch system features such as the
     * camera flash on or off.
     */
    private static PackageManager pm() {
        return org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
    }
}
