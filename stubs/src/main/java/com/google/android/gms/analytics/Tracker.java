// Stand-in for Google Analytics' Tracker (see GoogleAnalytics): keeps the screen name and logs each
// hit instead of sending it to Google's servers.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(final String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(final String screenName) {
        this.screenName = screenName;
    }

    public void send(final Map<String, String> hit) {
        Log.i("Analytics", trackingId + " screen=" + screenName + " hit=" + hit);
    }
}
