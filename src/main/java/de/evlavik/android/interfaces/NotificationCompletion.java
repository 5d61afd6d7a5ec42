package de.evlavik.android.interfaces;

import de.evlavik.android.utilities.enums.ERROR_CODES;

public interface NotificationCompletion {

    /**
     * The price alert ID arrives here as a String.
     */
    void complete(String priceAlertId);

    void error(ERROR_CODES errorCode);
}
