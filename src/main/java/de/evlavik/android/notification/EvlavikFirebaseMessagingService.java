/*
 * Receives push messages from Firebase Cloud Messaging, logs them, and forwards a price
 * notification to the dispatcher when the data payload names a productId and a notification part
 * is present. Anything else is only logged. New registration tokens are logged and not passed on
 * anywhere in this class.
 */
package de.evlavik.android.notification;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.evlavik.android.dispatcher.NotificationReceivedDispatcher;

import java.util.Map;

public class EvlavikFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.v(getClass().getName(), "Message received: " + remoteMessage);

        // Check if message contains a data payload.
        Log.d(getClass().getName(), "Message From: " + remoteMessage.getFrom());
        // The payload is only inspected when the data map has entries; a notification-only message
        // is logged below and goes no further.
        if (remoteMessage.getData().size() > 0) {
            Log.d(getClass().getName(), "Message data payload: " + remoteMessage.getData());

            handlePayload(remoteMessage);
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(getClass().getName(), "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.v(getClass().getName(), "Token received: " + token);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    /**
     * Both a non-empty productId and a notification body are required. The id is parsed as a Long,
     * so "12345" becomes 12345L, while "12a" raises NumberFormatException, which is logged and the
     * message dropped.
     */
    private void handlePayload(RemoteMessage remoteMessage) {
        Map<String, String> params = remoteMessage.getData();
        if (params != null) {
            final String productId = params.get("productId");
            if (productId == null || (productId.length() <= 0) || remoteMessage.getNotification() == null) {
                Log.i(getClass().getName(), "No productId or message recevied in paypload.");
                return;
            }

            Log.d(getClass().getName(), "Message received productId: " + productId + " with message.");
            try {
                NotificationReceivedDispatcher.getInstance().notificationReceived(Long.valueOf(productId), remoteMessage.getNotification().getBody());
            } catch (java.lang.NumberFormatException e) {
                Log.w(getClass().getName(), "Cannot cast productId " + productId + " to int.");
            }
        }
    }
}
