/*
 * At process start it sets up crash reporting and builds one OkHttpClient, which gets a custom TLS
 * socket factory below Lollipop. It hands that client to the Picasso singleton so image downloads
 * use it, then applies app defaults and starts the WatchListUpdater service. onTerminate stops
 * that service. A helper parses a product id string and asks the WatchList for that product.
 */
package de.evlavik.android;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import de.evlavik.android.models.WatchList;
import de.evlavik.android.utilities.OkHttp3Downloader;
import de.evlavik.android.utilities.TrustedSSLSocketFactory;
import de.evlavik.android.utilities.Utility;
import de.evlavik.android.utilities.WatchListUpdater;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class MobileApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());
        OkHttpClient client;
        try {
            // add SSL needed for earlier android devices
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                TrustedSSLSocketFactory sslSocketFactoryWrapper = new TrustedSSLSocketFactory();
                TrustManagerFactory trustManagerFactory = sslSocketFactoryWrapper.GetTrustManagerFactory();
                // OkHttp needs a trust manager alongside the socket factory; the first one from
                // the factory is taken and assumed to be an X509TrustManager.
                X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
                client = new OkHttpClient.Builder()
                        .sslSocketFactory(sslSocketFactoryWrapper.GetSocketFactory(), trustManager)
                        .build();
            } else {
                client = new OkHttpClient.Builder()
                        .build();
            }
        } catch (CertificateException | KeyStoreException | IOException | NoSuchAlgorithmException | KeyManagementException exc) {
            // On any of these setup failures the client stays null and startup continues.
            Log.wtf("INTERNAL", "Cannot initialise OkHttpClient", exc);
            exc.printStackTrace();
            client = null;
        }
        // set up picasso to reuse OkHttpClient instance
        Picasso picasso=new Picasso.Builder(this)
                .downloader(new OkHttp3Downloader(client))
                .build();
        // Picasso throws if a singleton already exists, so this must run before any other code
        // obtains the default Picasso instance.
        Picasso.setSingletonInstance(picasso);

        Utility.initAppDefaults(this);

        // start watchlist update service
        try {
            // A failing service start is only logged, so the app still launches without the
            // watch-list updater.
            Intent updateService = new Intent(getApplicationContext(), WatchListUpdater.class);
            startService(updateService);
        } catch (IllegalStateException | SecurityException exc) {
            Log.e("INTERNAL", "Cannot start service due to '" + exc.getMessage() + "'");
        }
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, so this service stop
        // does not run on real devices.
        super.onTerminate();
        Log.v(this.getClass().getName(), "onTerminate called");

        try {
            Intent updateService = new Intent(getApplicationContext(), WatchListUpdater.class);
            stopService(updateService);
        } catch (IllegalStateException | SecurityException exc) {
            Log.e("INTERNAL", "Cannot stop service due to '" + exc.getMessage() + "'", exc);
        }
    }

    /**
     * Looks up the watched product for the given product id.
     */
    public void getProductFromWatchListAndOpenInDetail(String productId) {
        if (productId == null) {
            return;
        }

        Long l_productId;
        try {
            // For example, "123" becomes 123L; "abc" or an empty string throws
            // NumberFormatException and the method returns after logging.
            l_productId = Long.valueOf(productId);
        } catch (NumberFormatException exc) {
            Log.w(this.getClass().getName(), "Cannot cast productId " + productId + " to int.");
            return;
        }

        WatchList.getInstance(getApplicationContext()).getWatchedProduct(l_productId);
    }

}
