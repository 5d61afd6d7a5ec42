/*
 * Adapts Picasso's Downloader contract to an OkHttp 3 client. load turns Picasso's network-policy
 * bit flags into a Cache-Control on the request, runs the call synchronously and returns the body
 * stream with a flag that tells whether the cache answered. shutdown closes only the client's disk
 * cache and leaves the client itself as it is.
 */
package de.evlavik.android.utilities;

import android.net.Uri;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;

import java.io.IOException;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

/**
 * Picasso downloader that loads images through an OkHttp 3 client.
 */
public class OkHttp3Downloader implements Downloader {

    /**
     * Used by every load call; the Cache configured on it, if any, is what the cache-control flags
     * act on and what shutdown closes.
     */
    private final OkHttpClient client;

    /**
     * @param client the client to use; null uses a new default client
     */
    public OkHttp3Downloader(OkHttpClient client) {
        // A default OkHttpClient has no cache configured, so the policy flags then store nothing
        // and shutdown has nothing to close.
        this.client = client != null ? client : new OkHttpClient();
    }

    /**
     * Fetches the image. An offline-only policy is answered from the client's cache alone; the
     * other policy flags skip reading or writing that cache. A status outside 2xx throws a
     * ResponseException carrying the code.
     */
    @Override
    public Downloader.Response load(Uri uri, int networkPolicy) throws IOException {
        Request.Builder request = new Request.Builder().url(uri.toString());
        // Zero means no flags are set, so the request carries no Cache-Control and OkHttp's normal
        // HTTP caching rules apply.
        if (networkPolicy != 0) {
            if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
                // FORCE_CACHE answers only from the cache; on a miss OkHttp returns a 504
                // response, which then takes the unsuccessful branch below.
                request.cacheControl(CacheControl.FORCE_CACHE);
            } else {
                CacheControl.Builder cacheControl = new CacheControl.Builder();
                if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
                    // noCache makes OkHttp validate with the server instead of using a stored
                    // response as it is.
                    cacheControl.noCache();
                }
                if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
                    cacheControl.noStore();
                }
                request.cacheControl(cacheControl.build());
            }
        }

        // execute blocks until the response headers arrive, so the calling thread waits for the
        // network.
        okhttp3.Response response = client.newCall(request.build()).execute();
        ResponseBody body = response.body();
        if (!response.isSuccessful()) {
            // The body is closed before throwing so the connection is released, since the caller
            // only receives the exception.
            body.close();
            throw new ResponseException(response.code() + " " + response.message(), networkPolicy,
                    response.code());
        }
        // cacheResponse is also non-null when a stored response was revalidated by the server, so
        // such answers count as from the cache.
        boolean fromCache = response.cacheResponse() != null;
        // The stream stays open for the caller to read and close; contentLength is -1 when the
        // server sends no length.
        return new Downloader.Response(body.byteStream(), fromCache, body.contentLength());
    }

    /**
     * Closes the client's cache, if it has one.
     */
    @Override
    public void shutdown() {
        Cache cache = client.cache();
        if (cache != null) {
            try {
                cache.close();
            } catch (IOException ignored) {
                // Nothing left to release.
            }
        }
    }
}
