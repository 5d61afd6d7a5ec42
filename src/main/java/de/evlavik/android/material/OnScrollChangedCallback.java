/*
 * Receives the new horizontal and vertical scroll offsets after each scroll change.
 */
package de.evlavik.android.material;

public interface OnScrollChangedCallback {
    void onScroll(int l, int t);
}
