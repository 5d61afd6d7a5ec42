/*
 * Contract for scrollables that accept a scroll callback and expose a settable touch-interception
 * flag.
 */
package de.evlavik.android.material;

public interface ObservableScrollable {

    public void setOnScrollChangedCallback(OnScrollChangedCallback callback);

    public void setShouldInterceptTouchEvent(boolean aValue);

    public boolean getShouldInterceptTouchEvent();
}
