// Stand-in for Google Play services' GoogleApiClient as used for app indexing (play-services-appindexing, which
// no registry serves; the real client needs Google Play services on the device): keeps its APIs and connection
// state on the device and logs them, no server.
package com.google.android.gms.common.api;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleApiClient {
    private static final String TAG = "GoogleApiClient";
    private final List<Api> apis;
    private boolean connected;

    private GoogleApiClient(List<Api> apis) {
        this.apis = Collections.unmodifiableList(apis);
    }

    /**
     * Connects at once here, while the real GoogleApiClient connects asynchronously and reports
     * through its connection callbacks.
     */
    public void connect() {
        connected = true;
        Log.d(TAG, "Connected with " + apis);
    }

    public void disconnect() {
        connected = false;
        Log.d(TAG, "Disconnected");
    }

    public boolean isConnected() { return connected; }
    public boolean hasApi(Api api) { return apis.contains(api); }

    public static final class Builder {
        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(new ArrayList<>(apis));
        }
    }
}
