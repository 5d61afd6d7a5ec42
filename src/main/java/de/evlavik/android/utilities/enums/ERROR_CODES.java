/*
 * Enumerates failure kinds handed to error callbacks; the watch list updater only logs one and
 * counts that product done.
 */
package de.evlavik.android.utilities.enums;

public enum ERROR_CODES
{
    NO_INTERNET_CONNECTION,
    NO_DATA_RECEIVED,
    INVALID_URL,
    INVALID_FORMAT,
    NO_PRODUCTS_FOUND,
    PARSE_ERROR,
    TARGET_PRICE_NOT_PROVIDED,
    TARGET_PRICE_LOWER_THAN_ONE_EURO,
    TARGET_PRICE_TOO_HIGH,
    NO_DEVICE_TOKEN,
    NO_PRODUCT_TAGS
}
