// Stand-in for app indexing's AppIndex (play-services-appindexing), which no registry serves and whose
// reports need Google's servers: keeps the actions being viewed on the device and logs start and end.
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashSet;
import java.util.Set;

public final class AppIndex {
    public static final Api API = new Api("AppIndex.API");
    public static final Indexer AppIndexApi = new Indexer();

    private AppIndex() {
    }

    /**
     * start and end return a boolean here, where the real AppIndexApi returns a
     * PendingResult<Status>.
     */
    public static final class Indexer {
        private static final String TAG = "AppIndex";
        private final Set<String> viewing = new LinkedHashSet<>();

        /** Records that the user started viewing the action's item; false if the client can't index. */
        public synchronized boolean start(GoogleApiClient client, Action action) {
            if (!client.hasApi(API) || !client.isConnected()) {
                Log.w(TAG, "Client not connected with " + API + ", not indexed: " + action);
                return false;
            }
            viewing.add(action.toString());
            Log.d(TAG, "View started: " + action);
            return true;
        }

        /** Records that the user stopped viewing; false if that view was never started. */
        public synchronized boolean end(GoogleApiClient client, Action action) {
            boolean removed = viewing.remove(action.toString());
            Log.d(TAG, (removed ? "View ended: " : "View not started: ") + action);
            return removed;
        }
    }
}
