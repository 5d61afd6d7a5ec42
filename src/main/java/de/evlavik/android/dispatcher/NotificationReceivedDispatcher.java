package de.evlavik.android.dispatcher;

import de.evlavik.android.interfaces.ReceivedNotificationObservable;

import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide registry that forwards received product notifications to every registered observer.
 */
public class NotificationReceivedDispatcher
{

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static NotificationReceivedDispatcher instance = new NotificationReceivedDispatcher();

    /** The Observers. */
    private Set<ReceivedNotificationObservable> observers;

    private NotificationReceivedDispatcher()
    {
        observers = new HashSet<ReceivedNotificationObservable>();
    }

    public static NotificationReceivedDispatcher getInstance()
    {
        return instance;
    }

    /**
     * Adds a new observer if it is not already registered.
     * 
     * @param o - the observer object
     */
    public void addObserver(ReceivedNotificationObservable o)
    {
        if (!observers.contains(o))
            observers.add(o);

    }

    /**
     * Remove a given observer.
     * 
     * @param o - the observer to remove
     */
    public void removeObserver(ReceivedNotificationObservable o)
    {

        observers.remove(o);
    }

    public void notificationReceived(Long productId, String message)
    {

        // Observers must not add or remove themselves from inside the callback, because changing a
        // HashSet while iterating it throws ConcurrentModificationException.
        for (ReceivedNotificationObservable o : observers)
            o.receivedProductIdWithMessage(productId, message);
    }

}
