// Stand-in for Fabric's HttpMethod (io.fabric:fabric), which no registry serves: its name() is the request method.
package io.fabric.sdk.android.services.network;

public enum HttpMethod {
    POST
}
