/*
 * Package-private enum of four segment constants, in a fixed ordinal order.
 */
package de.evlavik.android.material;

enum Segments {
    SELLER_LIST,
    DESCRIPTION_LIST,
    REVIEW_LIST,
    PRICE_GRAPH
}
