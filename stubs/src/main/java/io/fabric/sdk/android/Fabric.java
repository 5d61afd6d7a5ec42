// Stand-in for Fabric (io.fabric:fabric), which no registry serves: starts the given kits on the device, no server.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {
    private static Fabric instance;

    private Fabric() {
    }

    /** Starts each kit once; later calls return the running instance. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric();
            for (Kit kit : kits) {
                kit.onInstall(context.getApplicationContext());
                Log.i("Fabric", "Started " + kit.getClass().getSimpleName());
            }
        }
        return instance;
    }
}
