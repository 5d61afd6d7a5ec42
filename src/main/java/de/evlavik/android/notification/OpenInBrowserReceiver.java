/*
 * Handles the broadcast sent after the user picks a target app from a chooser. Each extra is
 * treated as the ComponentName of the chosen app. Unless that app's label matches one of two
 * excluded labels, an analytics "open in browser" event is logged with the TagId and ScreenName
 * extras.
 */
package de.evlavik.android.notification;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import de.evlavik.android.utilities.Constants;
import de.evlavik.android.utilities.Utility;

import java.io.Serializable;
import java.util.Objects;

public class OpenInBrowserReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // requireNonNull throws when the intent has no extras. Extras that are not a
        // ComponentName, such as TagId, fail the cast, and the catch lets the loop move on to the
        // next key.
        for (String key : Objects.requireNonNull(intent.getExtras()).keySet()) {
            try {

                ComponentName componentName = (ComponentName) intent.getExtras().get(key);
                PackageManager packageManager = context.getPackageManager();
                String selectedApplicationName = (String)packageManager.getApplicationLabel(packageManager.getApplicationInfo(componentName.getPackageName(), PackageManager.GET_META_DATA));
                Log.d("Selected Application", selectedApplicationName);
                // The return leaves the whole loop, so no further extras are examined once an
                // excluded app is found.
                if (selectedApplicationName.equalsIgnoreCase("Evlavik") ||  selectedApplicationName.equalsIgnoreCase("Android System")) {
                    return;
                }


                final Serializable tagId = intent.getExtras().getSerializable("TagId");
                if (tagId == null) return;

                // TagId must hold a Long for this cast to succeed.
                Utility.logGoogleAnalyticsEvent("Open in Web Browser", Constants.GOOGLE_ANALYTICS_CONST.CATEGORY.VIEW_PRODUCT_DETAIL, "CLICK", (Long) tagId, getScreenName(intent.getExtras().getSerializable("ScreenName")));
            } catch (Exception e) {
                Log.e("OpenInBrowserReceiver", "Cannot handle onReceive", e);
            }
        }
    }

    /**
     * Passes null through and casts anything else to String, so a non-String value throws into the
     * caller's catch.
     */
    private String getScreenName(final Object screenName) {
        if (screenName == null) return null;

        return (String)screenName;
    }
}
