/*
 * Observer of watch list changes: whole-list changes, entry additions and removals, and target
 * price updates or deletions, with the per-entry events keyed by product ID.
 */
package de.evlavik.android.interfaces;

public interface WatchListObserverable {

    void watchListEntriesChanged();

    void watchListEntryAdded(Long aProductID);

    void watchListEntryRemoved(Long aProductID);

    void targetPriceChanged(Long aProductID);

    void targetPriceDeleted(Long aProductID);
}
