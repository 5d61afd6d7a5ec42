/*
 * Lets the user supply an EAN-13 barcode either by camera scan or by typing digits, and hands it
 * back to the calling activity as the "barcode" extra with RESULT_OK, after storing it in search
 * history with a "@@@_" prefix. Two tabs switch between the two inputs: selectTab only restyles
 * the tab labels, while tabChanged swaps the visible view and the soft keyboard. The camera runs
 * between onResume and onPause. On API 23+ camera permission is requested at creation, and a
 * denial forces the manual tab. The home button finishes with a HOME_PAGE_FLAG result code instead
 * of a barcode.
 */
package de.evlavik.android;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import de.evlavik.android.external.SelectedTabDrawable;
import de.evlavik.android.external.UnselectedTabDrawable;
import de.evlavik.android.utilities.DataFetchUtility;
import de.evlavik.android.utilities.Utility;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class BarCodeScannerActivity extends Activity implements ZXingScannerView.ResultHandler {

    /**
     * Assigned in initialiseBarCodeView during onCreate, so it is set before onResume first uses
     * it.
     */
    private ZXingScannerView mScannerView;
    private EditText barCodeNumber;
    private ImageView toggleFlash;
    private View manualView;
    private LinearLayout noCameraPermissionLL;
    private final String SCREEN_NAME = "BARCODE SCANNER SCREEN";

    /**
     * Tab identifiers passed to both selectTab and tabChanged; any value other than SCAN is
     * treated as ENTER.
     */
    private final int SCAN = 1;
    private final int ENTER = 2;

    /**
     * Starts true so the no-permission hint stays hidden until a denial is actually reported;
     * below API 23 it never changes.
     */
    private boolean cameraPermissionGranted = true;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 1;


    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // set content view & orientation
        setContentView(R.layout.activity_bar_code_scanner);

        // phone devices are locked in portrait mode - except some listed devices, which are set to landscape mode
        if(Utility.isPhone()) {
            // Phones whose Build.DEVICE matches one of these identifiers get landscape and every
            // other phone gets portrait; non-phones keep the default orientation.
            if (Build.DEVICE.equals("GT-S5360") || Build.DEVICE.equals("GT-S6802") || Build.DEVICE.equals("GT-S5830C") || Build.DEVICE.equals("GT-S5830I") || Build.DEVICE.equals("DROID2") || Build.DEVICE.equals("GLOBAL") || Build.DEVICE.equals("XT557") || Build.DEVICE.equals("Desire HD") || Build.DEVICE.equals("PC36100") || Build.DEVICE.equals("GT-I9000") || Build.DEVICE.equals("ADR6350") || Build.DEVICE.equals("Mi-One Plus") || Build.DEVICE.equals("SGH-T989") || Build.DEVICE.equals("GT-I9100") || Build.DEVICE.equals("GT-I9001"))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        findViewById(R.id.homeButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                homePageClicked();
            }
        });


        // Hidden at start; selectTab shows it only when the scan tab is chosen after permission
        // was denied.
        noCameraPermissionLL = (LinearLayout) findViewById(R.id.noCameraPermissionLL);
        noCameraPermissionLL.setVisibility(View.GONE);

        // All views must be wired before the permission request below, because the result callback
        // calls selectTab and tabChanged, which touch noCameraPermissionLL, manualView,
        // mScannerView and barCodeNumber.
        initialiseTabs();
        initialiseManualBarCodeView();
        initialiseBarCodeView();

        // Below API 23 the permission is granted at install time, so no request is made and
        // cameraPermissionGranted stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST_CODE:
                // An empty grantResults array, which a cancelled request produces, falls into the
                // denial branch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    cameraPermissionGranted = true;
                    // On grant only the tab styling is reset to scan; view visibility is left as
                    // it is.
                    selectTab(SCAN);
                } else {
                    cameraPermissionGranted = false;
                    Utility.showMessage("Ohne Berechtigung auf die Kamera zuzugreifen zu können kannst Du leider keinen Barcode scannen - bitte nutze die manuelle Barcode-Eingabe!", this);
                    // On denial both the styling and the visible view switch to manual entry.
                    selectTab(ENTER);
                    tabChanged(ENTER);
                }
                break;
        }
    }

    private void initialiseTabs() {
        TextView tabScan = (TextView) findViewById(R.id.tab1TV);
        TextView tabEnter = (TextView) findViewById(R.id.tab2TV);

        // A tab click does both steps: selectTab for the labels and tabChanged for the views and
        // keyboard.
        tabEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(ENTER);
                tabChanged(ENTER);
            }
        });
        tabScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(SCAN);
                tabChanged(SCAN);
            }
        });

        // default selected tab
        selectTab(SCAN);

    }

    /**
     * Builds fresh drawables on each call, and tvOne always ends up as the selected label. For
     * example, with ENTER the two references are swapped, so tab2TV gets the filled bg_color_4
     * background and tab1TV gets the outline drawn in bg_color_1.
     */
    private void selectTab(int value) {
        int outlineColor = Utility.getColorFromAttribute(this, R.attr.bg_color_1);
        int bgColor = Utility.getColorFromAttribute(this, R.attr.bg_color_4);

        TextView tvOne = (TextView) findViewById(R.id.tab1TV);
        TextView tvTwo = (TextView) findViewById(R.id.tab2TV);

        SelectedTabDrawable selectedTab = new SelectedTabDrawable(bgColor);
        UnselectedTabDrawable unselectedTab = new UnselectedTabDrawable(outlineColor);

        if (value == SCAN) {
            // The hint appears only for SCAN when permission was denied; choosing ENTER always
            // hides it.
            if (!cameraPermissionGranted)
                noCameraPermissionLL.setVisibility(View.VISIBLE);
        } else {
            noCameraPermissionLL.setVisibility(View.GONE);

            TextView temp = tvTwo;
            tvTwo = tvOne;
            tvOne = temp;
        }

        tvOne.setBackground(selectedTab);
        tvTwo.setBackground(unselectedTab);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mScannerView != null) {
            mScannerView.setResultHandler(this);
            mScannerView.startCamera();          // Start camera on resume
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mScannerView != null) {
            mScannerView.stopCamera();           // Stop camera on pause
        }
    }

    /**
     * Called by the scanner after it decodes a code; finish() closes the activity, so only the
     * first decoded result is returned.
     */
    @Override
    public void handleResult(Result rawResult) {
        Intent data = new Intent();
        data.putExtra("barcode", rawResult.getText());
        // The same "@@@_" prefix is used for manual entries, so both paths write history entries
        // in one format.
        Utility.saveToSearchHistoryTable("@@@_"+rawResult.getText());

        Utility.logGoogleAnalyticsEvent("Successfully detected barcode with camera", "BAR_CODE", "CAMERA_SCAN", null, SCREEN_NAME, this);

        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void initialiseBarCodeView() {
        mScannerView = (ZXingScannerView) findViewById(R.id.scannerView);
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        // Only EAN-13 is decoded; codes of any other format are not reported to handleResult.
        formats.add(BarcodeFormat.EAN_13);
        mScannerView.setFormats(formats);


        toggleFlash = (ImageView) findViewById(R.id.toggleFlash);

        ImageView backButton = (ImageView) findViewById(R.id.backButton);
        backButton.setColorFilter(Utility.getColorFromAttribute(this, R.attr.bg_color_4), android.graphics.PorterDuff.Mode.SRC_ATOP);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Without a flash the icon is tinted bg_color_3 and gets no click listener, so toggleFlash
        // is never reached from it.
        boolean hasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        if (hasFlash) {
            toggleFlash.setColorFilter(Utility.getColorFromAttribute(this, R.attr.bg_color_4), android.graphics.PorterDuff.Mode.SRC_ATOP);

            toggleFlash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFlash();
                }
            });
        } else {
            toggleFlash.setColorFilter(Utility.getColorFromAttribute(this, R.attr.bg_color_3), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void toggleFlash() {
        try {
            // Flips the current flash state; any exception, including one from the camera, leads
            // to a toast and a failure event instead of a crash.
            mScannerView.setFlash(!mScannerView.getFlash());
            Utility.logGoogleAnalyticsEvent("Successfully used flash", "BAR_CODE", "TOGGLE_BUTTON", null, SCREEN_NAME, this);
        } catch (Exception e){
            Toast.makeText(this, "Wir sind nicht in der Lage das Blitzlicht Deine Gerätes zu aktivieren. Bitte versuche es über die Einstellungsfunktion zu aktivieren.", Toast.LENGTH_SHORT).show();
            Utility.logGoogleAnalyticsEvent("Unable to use flash", "BAR_CODE", "TOGGLE_BUTTON", null, SCREEN_NAME, this);
        }
        // The icon is chosen from getFlash() after the attempt, so it shows the state actually in
        // effect even when setting it failed.
        toggleFlash.setImageDrawable(getResources().getDrawable(mScannerView.getFlash() ? R.drawable.flashon : R.drawable.flashoff));

    }




    private void initialiseManualBarCodeView() {
        manualView = findViewById(R.id.manualView);

        barCodeNumber = (EditText) findViewById(R.id.barCodeNm);

        barCodeNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's Search action submits; returning false for every other
                // action leaves it to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    manualySetBarCode(null);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The view argument is ignored, which is why the editor action can pass null; the text is read
     * fresh from the layout.
     */
    public void manualySetBarCode(View view) {
        EditText barCodeNumber = (EditText) findViewById(R.id.barCodeNm);
        Editable text = barCodeNumber.getText();

        try {
            // validates that the input is a number
            Long.parseLong(text.toString());

            Utility.logGoogleAnalyticsEvent("Successfully entered barcode", "BAR_CODE", "SUBMIT", null, SCREEN_NAME, this);
        } catch (Exception e) {
            Toast.makeText(this, "Bitte gebe eine gültige Nummer ein.", Toast.LENGTH_SHORT).show();
            Utility.logGoogleAnalyticsEvent("Entered incorrect barcode", "BAR_CODE", "SUBMIT", null, SCREEN_NAME, this);
            return;
        }

        Intent data = new Intent();
        data.putExtra("barcode", text.toString());
        Utility.saveToSearchHistoryTable("@@@_" + text);

        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * With SCAN it hides the manual input, shows the scanner and closes the keyboard; otherwise it
     * does the reverse and requests the keyboard with SHOW_IMPLICIT.
     */
    public void tabChanged(int value) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (value == SCAN) {
            manualView.setVisibility(View.GONE);
            mScannerView.setVisibility(View.VISIBLE);
            imm.hideSoftInputFromWindow(barCodeNumber.getWindowToken(), 0);
        } else {
            manualView.setVisibility(View.VISIBLE);
            mScannerView.setVisibility(View.GONE);
            imm.showSoftInput(barCodeNumber, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void homePageClicked() {
        Intent data = new Intent();
        // The caller tells this exit apart from a barcode result by the result code read from the
        // HOME_PAGE_FLAG integer resource.
        setResult(getResources().getInteger(R.integer.HOME_PAGE_FLAG), data);
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs whenever the activity leaves view, including after finish(), so the auth token is
        // invalidated after every visit to this screen.
        DataFetchUtility.invalidateAuthToken();
    }
}
