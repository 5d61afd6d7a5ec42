/*
 * Declares a package-private enum of four constants with no fields or methods.
 */
package de.evlavik.android.fragments;

enum SegmentsFuture {
    SELLER_LIST,
    DESCRIPTION_LIST,
    REVIEW_LIST,
    PRICE_GRAPH
}
