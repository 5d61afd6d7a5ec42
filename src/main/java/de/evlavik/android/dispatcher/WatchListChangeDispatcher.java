package de.evlavik.android.dispatcher;

import de.evlavik.android.interfaces.WatchListObserverable;

import java.util.HashSet;
import java.util.Set;

/**
 * Simple change dispatcher / observer pattern that is used to notify registered observers about changes
 * made to the watchlist objects.
 */
public class WatchListChangeDispatcher
{
    /**
     * Created eagerly when the class loads, so every caller shares this one instance.
     */
    private static WatchListChangeDispatcher instance = new WatchListChangeDispatcher();

    /** The Observers. */
    private Set<WatchListObserverable> observers;

    private WatchListChangeDispatcher()
    {
        observers = new HashSet<WatchListObserverable>();
    }

    public static WatchListChangeDispatcher getInstance()
    {
        return instance;
    }

    /**
     * Adds a new observer if it is not already registered.
     * 
     * @param o - the observer object
     */
    public void addObserver(WatchListObserverable o)
    {
        if (!observers.contains(o))
            observers.add(o);

    }

    /**
     * Remove a given observer.
     * 
     * @param o - the observer to remove
     */
    public void removeObserver(WatchListObserverable o)
    {

        // Removing an observer that was never added does nothing.
        observers.remove(o);
    }

    /**
     * An observer must not add or remove observers from inside any of these callbacks, because
     * changing the set during the loop throws ConcurrentModificationException.
     */
    public void watchListEntryRemoved(Long productId)
    {

        for (WatchListObserverable o : observers)
            o.watchListEntryRemoved(productId);
    }

    public void watchListEntryAdded(Long productId)
    {
        for (WatchListObserverable o : observers)
            o.watchListEntryAdded(productId);
    }

    public void targetPriceChanged(Long productId)
    {
        for (WatchListObserverable o : observers)
            o.targetPriceChanged(productId);
    }

    public void targetPriceDeleted(Long productId)
    {
        for (WatchListObserverable o : observers)
            o.targetPriceDeleted(productId);
    }

    /**
     * Carries no product id, for changes that touch the whole list rather than one entry.
     */
    public void watchListEntriesChanged()
    {
        for (WatchListObserverable o : observers)
            o.watchListEntriesChanged();
    }

    public static class NotificationReceivedDispatcher
    {
    }

}
