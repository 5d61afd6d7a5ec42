/*
 * Shared string constants: a log tag for internal errors, plus the action and category labels
 * handed to analytics event logging.
 */
package de.evlavik.android.utilities;

public class Constants {
    /**
     * Internal Error logging category
     */
    public static final String TAG = "INTERNAL";

    /**
     * Interface fields are implicitly public static final, so these act as plain constant groups.
     */
    public interface GOOGLE_ANALYTICS_CONST {

        /**
         * OpenInBrowserReceiver passes the literal "CLICK", which equals ACTION.CLICK.
         */
        interface ACTION {
            String CAMERA_SCAN = "CAMERA_SCAN";
            String SUBMIT = "SUBMIT";
            String CLICK = "CLICK";
            String TOGGLE_BUTTON = "TOGGLE_BUTTON";
            String NETWORK_CALL_FAILED = "NETWORK_CALL_FAILED";
            String NETWORK_CALL_SUCCESS = "NETWORK_CALL_SUCCESS";
        }

        /**
         * The constant names and the strings sent can differ, as with VIEW_PRODUCT_DETAIL, whose
         * value is "PRODUCT_DETAILS". The value is what reaches analytics.
         */
        interface CATEGORY {
            String VIEW_PRODUCT_SEARCH = "PRODUCT_SEARCH";
            String READ_BAR_CODE = "BAR_CODE";
            String VIEW_LAST_SCREEN_PRODUCTS = "LAST_SCREEN_PRODUCTS";
            String VIEW_POPULAR_PRODUCTS = "POPULAR_PRODUCTS";
            String VIEW_CATEGORIES = "CATEGORIES";
            String VIEW_HERO_PRODUCTS = "HERO_PRODUCTS";
            String VIEW_PRODUCT_DETAIL = "PRODUCT_DETAILS";
            String EXTRA_LINKS = "EXTRA_LINKS";
            String SEARCHING = "SEARCHING";
            String INFO = "INFO";
            String ERRORS = "ERRORS";
        }
    }

}
