// Stand-in for Fabric's Kit (io.fabric:fabric), which no registry serves: a part that Fabric.with starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    /** Starts this kit for the app; called once by {@link Fabric#with}. */
    protected abstract void onInstall(Context context);
}
