/*
 * A ScrollView that forwards each scroll change to an optional OnScrollChangedCallback and keeps a
 * shouldInterceptTouch flag that callers can read or set through ObservableScrollable. The flag is
 * cleared when an over-scroll is clamped at a positive offset. It is also recomputed on every
 * scroll by comparing the bottom of an inner ListView with the visible bottom of the viewport.
 * Fading edges return zero strength on platforms older than Honeycomb.
 */
package de.evlavik.android.material;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

/**
 * ScrollView that reports scroll changes and tracks whether touch events should still be intercepted,
 * based on whether the list inside its container has been scrolled to the bottom.
 */
public class ObservableScrollView extends ScrollView implements ObservableScrollable {
    private final String TAG = "DEBUGGERT";
    private OnScrollChangedCallback mOnScrollChangedListener;
    private boolean mDisableEdgeEffects = true;
    /**
     * Starts true and is rewritten on every scroll change, so a value passed to
     * setShouldInterceptTouchEvent lasts only until the next scroll.
     */
    private boolean shouldInterceptTouch = true;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * once the view is over-scrolled at the bottom, touch events are no longer intercepted.
     */
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // A positive clamped Y means the scroll hit its lower limit rather than the top.
        if (scrollY > 0 && clampedY) {
            shouldInterceptTouch = false;
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Assumes the first child is a LinearLayout whose third child is a ListView; any other
        // layout makes these casts throw ClassCastException.
        LinearLayout scrollViewContainer = (LinearLayout) this.getChildAt(0);
        ListView listView = (ListView) scrollViewContainer.getChildAt(2);

        int scrollViewHeight = this.getHeight();
        int pad = this.getPaddingBottom() + this.getPaddingTop();
        int scrollY = this.getScrollY();

        int listViewBottom = listView.getBottom();

        // This is the distance from the list's bottom edge to the visible bottom: list bottom
        // 1500, height 820, padding 20 and scrollY 700 give 1500-(800+700)=0, so interception
        // stops.
        int difference = listViewBottom - ((scrollViewHeight - pad) + scrollY);

        shouldInterceptTouch = difference != 0;
        Log.d(TAG, "DIFFERENCE : " + difference);
        if (mOnScrollChangedListener != null) {
            mOnScrollChangedListener.onScroll(l, t);
        }
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        if (mDisableEdgeEffects && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return 0.0f;
        }
        return super.getTopFadingEdgeStrength();
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        if (mDisableEdgeEffects && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return 0.0f;
        }
        return super.getBottomFadingEdgeStrength();
    }

    /**
     * Interface method implemented by observable scrollables
     *
     * @param callback
     */
    @Override
    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        this.mOnScrollChangedListener = callback;
    }

    /**
     * sets the should intercept touch event
     *
     * @param aValue
     */
    @Override
    public void setShouldInterceptTouchEvent(boolean aValue) {
        shouldInterceptTouch = aValue;
    }

    @Override
    public boolean getShouldInterceptTouchEvent() {
        return shouldInterceptTouch;
    }
}
