// Stand-in for Google Analytics (play-services-analytics): its implementation is not served by any
// registry here, and it reports to Google's servers. Trackers only log the hits they are sent.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Map<String, Tracker> trackers = new HashMap<>();

    private GoogleAnalytics() {
    }

    /**
     * The context is ignored here, unlike Google Analytics, which uses it to set up its service.
     */
    public static synchronized GoogleAnalytics getInstance(final Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public synchronized Tracker newTracker(final String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }
}
