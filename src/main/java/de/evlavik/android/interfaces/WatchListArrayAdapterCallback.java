/*
 * Callback for watch list rows, reporting a click or a removal request by product ID.
 */
package de.evlavik.android.interfaces;

public interface WatchListArrayAdapterCallback {
    void clickedEntry(Long aProductID);

    void removeWatchListEntry(Long aProductID);
}
