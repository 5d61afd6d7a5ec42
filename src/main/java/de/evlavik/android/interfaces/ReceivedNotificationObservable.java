/*
 * Observer notified with a product ID and message from a received notification.
 */
package de.evlavik.android.interfaces;

public interface ReceivedNotificationObservable {

    void receivedProductIdWithMessage(Long aProductID, String aMessage);
}
