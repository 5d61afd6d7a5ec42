package de.evlavik.android.interfaces;

import de.evlavik.android.utilities.enums.ERROR_CODES;

public interface NotificationCompletion {

    /**
     * The product ID arrives here as a String, not the Long used elsewhere.
     */
    void complete(String productID);

    void error(ERROR_CODES errorCode);
}
