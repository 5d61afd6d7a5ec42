/*
 * Scans EAN-13 barcodes with the camera, or takes a number typed on a manual tab, and sends either
 * one to the phone search page. The camera starts in onResume and stops in onPause, and this
 * activity is registered as the result handler before each start. The camera path (handleResult)
 * and the manual path (manualySetBarCode) both log an analytics event and end in processResult.
 * processResult records the code in search history with a marker prefix, launches the search and
 * finishes the activity.
 */
package de.evlavik.android.material;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import de.evlavik.android.R;
import de.evlavik.android.utilities.DataFetchUtility;
import de.evlavik.android.utilities.Utility;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class BarCodeScannerActivityNew extends AppCompatActivity implements
        ZXingScannerView.ResultHandler {

    /**
     * Camera preview and decoder; it must be found in configure before onResume uses it.
     */
    private ZXingScannerView mScannerView;
    View manualView;
    EditText barCodeNumber;
    Toolbar toolbar;
    /**
     * The menu is kept so toggleFlash can swap the icon of item 0, the flash item, which is added
     * only on devices with a flash.
     */
    Menu menu;

    // final variables
    final int MENU_FLASH_ITEM_ID = 2;
    final String SCREEN_NAME = "BARCODE SCANNER SCREEN";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.bar_code_scanner_activity_new);
        // The toolbar must be set as the action bar before configure and before the menu is built,
        // since onCreateOptionsMenu looks up the home view inside it.
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        setSupportActionBar(toolbar);
        configure();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.menu = menu;

        // [1] Build Menu Items
        // [1.1] Flash Menu Item
        if (getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH)) {
            // The flash item is added only when the device reports a camera flash, so toggleFlash
            // can only be reached where item 0 exists.
            menu.add(Menu.NONE, MENU_FLASH_ITEM_ID, Menu.NONE, "Flash").setIcon(
                    R.drawable.ic_flashlight_off);
            menu.getItem(0).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // [2] Handle Action bar actions
        new ActionBarActionHandler(this, null, null, toolbar
                .findViewById(R.id.action_home));
        // The handler created just above gets a null SearchView and popup, so it only wires the
        // toolbar's home view; it is rebuilt each time the menu is created.
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_FLASH_ITEM_ID:
                toggleFlash();
                return true;
            // The back-arrow navigation icon set in onCreate arrives as android.R.id.home and acts
            // as Back.
            case android.R.id.home:
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * configure all view resources.
     */
    public void configure() {
        // [1] Set this activity to portrait mode.
        if (Utility.isPhone()) {
            // Phones are locked to portrait, and other devices keep their own rotation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // [2] Scanner view.
        mScannerView = (ZXingScannerView) findViewById(R.id.scannerView);

        // [2.3] Initialize Views
        manualView = findViewById(R.id.manualView);

        // [2.4] Scanner Function Setup
        List<BarcodeFormat> supportedFormat = new ArrayList<>();
        // [2.4.1] Restrict supported formats to EAN13
        supportedFormat.add(BarcodeFormat.EAN_13);
        // Restricting the formats to EAN-13 means the scanner does not report other barcode types
        // to handleResult.
        mScannerView.setFormats(supportedFormat);

        barCodeNumber = (EditText) findViewById(R.id.barCodeNm);
        barCodeNumber
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            // The keyboard's search action submits the manual number; null is
                            // passed because the View argument is not read.
                            manualySetBarCode(null);
                            handled = true;
                        }
                        return handled;
                    }
                });

        findViewById(R.id.tab1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // [1] Show Scan view and hide manual view
                manualView.setVisibility(View.GONE);
                mScannerView.setVisibility(View.VISIBLE);

                // [2] Hide keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                // The two image views mark the active tab: imageView1 for the camera and
                // imageView2 for manual entry.
                findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
                findViewById(R.id.imageView2).setVisibility(View.GONE);
                imm.hideSoftInputFromWindow(barCodeNumber.getWindowToken(), 0);
            }
        });

        findViewById(R.id.tab2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // [1] Show manual view and hide scan view
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                manualView.setVisibility(View.VISIBLE);
                mScannerView.setVisibility(View.GONE);

                // [2] Bring up keyboard
                imm.showSoftInput(barCodeNumber, InputMethodManager.SHOW_IMPLICIT);

                // This shows the manual tab's marker and hides the camera marker, the reverse of
                // the first tab's listener.
                findViewById(R.id.imageView1).setVisibility(View.GONE);
                findViewById(R.id.imageView2).setVisibility(View.VISIBLE);

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set again on every resume, before the camera restarts, so decoded results
        // reach handleResult.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released whenever the activity leaves the foreground, which pairs with
        // startCamera in onResume.
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        String barCode = result.getText();
        Utility.logGoogleAnalyticsEvent("Successfully detected barcode with camera", "BAR_CODE", "CAMERA_SCAN", 0l, SCREEN_NAME);
        // A camera scan takes the same path as a typed number from here on.
        processResult(barCode);
    }

    public void toggleFlash() {
        try {
            // setFlash may throw on devices whose flash cannot be driven; the catch shows a toast
            // and logs the failure instead.
            mScannerView.setFlash(!mScannerView.getFlash());
            Utility.logGoogleAnalyticsEvent("Successfully used flash", "BAR_CODE", "TOGGLE_BUTTON", 0l, SCREEN_NAME);
        } catch (Exception e) {
            Toast.makeText(this,
                    "Wir sind nicht in der Lage das Blitzlicht Ihres Ger\u00e4tes zu \u00f6ffnen. Bitte versuchen Sie es \u00fcber die Einstellungsfunktion zu \u00f6ffnen.",
                    Toast.LENGTH_SHORT).show();
            Utility.logGoogleAnalyticsEvent("Unable to use flash", "BAR_CODE", "TOGGLE_BUTTON", 0l, SCREEN_NAME);
        }

        // The icon is set from getFlash after the attempt, so it shows the real flash state even
        // when toggling failed.
        if (mScannerView.getFlash()) {
            menu.getItem(0).setIcon(
                    getResources().getDrawable(R.drawable.ic_flashlight));
        } else {
            menu.getItem(0).setIcon(
                    getResources().getDrawable(R.drawable.ic_flashlight_off));
        }

    }

    public void manualySetBarCode(View v) {
        Editable barCodeNumber = ((EditText) findViewById(R.id.barCodeNm))
                .getText();
        try {
            // The parse only validates, and its value is dropped. Digits with an optional sign
            // that fit in a long pass, for example "4006381333931". Empty text, "12a" or a number
            // with more than 19 digits throws and lands in the catch. The original string is
            // passed on, so leading zeros are kept.
            Long.parseLong(barCodeNumber.toString());
            Utility.logGoogleAnalyticsEvent("Successfully entered barcode", "BAR_CODE", "SUBMIT", 0l, SCREEN_NAME);
            processResult(barCodeNumber.toString());
        } catch (Exception e) {
            Toast.makeText(this, "Bitte geben Sie eine g\u00fcltige Nummer ein.",
                    Toast.LENGTH_SHORT).show();
            Utility.logGoogleAnalyticsEvent("Entered incorrect barcode", "BAR_CODE", "SUBMIT", 0l, SCREEN_NAME);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The auth token is invalidated every time this activity stops, including after
        // processResult finishes it.
        DataFetchUtility.invalidateAuthToken();
    }

    private void processResult(String barCode) {
        // The "@@@_" marker lets ActionBarActionHandler show this entry with the code icon and
        // strip the marker when it is reused.
        Utility.saveToSearchHistoryTable("@@@_" + barCode);
        de.evlavik.android.models.Category category = new de.evlavik.android.models.Category("key", 0L, barCode, true, "search=" + barCode);

        final Bundle categoryData = new Bundle();
        categoryData.putSerializable("category", category);
        // The phone search page is always used here, with no tablet check as in
        // ActionBarActionHandler.
        Intent myIntent = new Intent(BarCodeScannerActivityNew.this,
                SearchPageActivityNew.class);
        myIntent.putExtras(categoryData);
        startActivity(myIntent);
        // Finishing removes the scanner from the back stack, so Back from the results does not
        // reopen the camera.
        this.finish();
    }
}
