package de.evlavik.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.widget.ImageView;

import de.evlavik.android.models.WatchList;
import de.evlavik.android.utilities.Utility;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends Activity {

    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);
        setSplashImage();


        if (Utility.isPhone()) {
            // enforce portrait mode for phones only
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The id is resolved before the delay, so only an id that passed the watchlist check is
        // forwarded.
        final Long productId = getProductIdFromIntent();

        timer = new Timer();
        // Runs on the Timer's background thread 2000 ms after creation and replaces the splash
        // with the main controller, unless the splash was destroyed first (see onDestroy).
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashScreen.this, MainControllerActivity.class);
                if (productId != null)
                    intent.putExtra("productId", productId);
                startActivity(intent);

                finish();
            }
        }, 2000);
    }

    /**
     * Get product id from intent.
     *
     * @return productId (if exists) OR null (if not exists and/or not in watch list)
     */
    private Long getProductIdFromIntent() {
        Long productId = null;
        if (getIntent().getExtras() != null) {
            String productIdText = (String) getIntent().getExtras().get("productId");
            if (productIdText != null && productIdText.length() > 0) {
                try {
                    productId = Long.valueOf(productIdText);
                    // check whether product is in watchlist
                    if (!WatchList.getInstance(this).isProductInWatchList(productId)) {
                        Log.w(this.getClass().getName(), "Received productId is not in watchlist. ProductId: " + productIdText);
                        productId = null;
                    }

                } catch (NumberFormatException exc) {
                    // productId stays null here because the failed valueOf never assigned it.
                    Log.w(this.getClass().getName(), "Received productId is not a valid number: " + productIdText);
                }
            }
        }

        return productId;
    }

    public void setSplashImage() {
        ImageView imgLogo = (ImageView) findViewById(R.id.imgLogo);

        double aspectRatio;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Configuration newConfig = getResources().getConfiguration();
            // The aspect ratio is scaled by 100, e.g. 360×640 dp gives 56.25.
            aspectRatio = newConfig.screenWidthDp * 100.0 / newConfig.screenHeightDp;
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            // This branch uses integer division, e.g. 480×800 px gives 60, not 60.0.
            aspectRatio = display.getWidth() * 100 / display.getHeight();
        }

        // Each value must match a drawable named splash_<value>, otherwise getIdentifier returns
        // 0.
        int[] values = new int[]{50, 56, 67, 75, 100, 133, 200};

        int closest = -1;
        double closestDiff = 0;

        for (int i = 0; i < values.length; i++) {
            // diff is the ratio folded to at most 1, where 1 is an exact match. For 56.25, 56
            // scores about 0.996 and wins. Any positive ratio beats the initial 0, so closest is
            // set.
            double diff = values[i] * 1.0 / aspectRatio;

            if (diff > 1)
                diff = 1 / diff;

            if (diff > closestDiff) {
                closestDiff = diff;
                closest = i;
            }
        }

        int resId = getResources().getIdentifier("splash_" + values[closest], "drawable", getPackageName());
        imgLogo.setImageDrawable(getResources().getDrawable(resId));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A new image is picked because the aspect ratio flips on rotation.
        setSplashImage();
    }
}
