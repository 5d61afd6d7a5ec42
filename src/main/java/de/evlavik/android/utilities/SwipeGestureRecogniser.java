/*
 * Touch listener that classifies one down-to-up gesture as a swipe in one of four directions and
 * reports it to an OnSwipeListener. The start point is stored on ACTION_DOWN and compared with the
 * end point on ACTION_UP. The horizontal axis is checked first, so a diagonal drag beyond the
 * threshold on both axes is reported as left or right. SWIPE_UNKNOWN is never sent by this class.
 */
package de.evlavik.android.utilities;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Gives you the possibility to track swipes
 * in specific directions (up to bottom and opposite)
 */
public class SwipeGestureRecogniser implements View.OnTouchListener {

    public enum SwipeDirection {
        SWIPE_UP, SWIPE_DOWN, SWIPE_LEFT, SWIPE_RIGHT, SWIPE_UNKNOWN
    }

    public interface OnSwipeListener {
        void onSwipe(SwipeDirection swipeDirection);
    }

    static final String logTag = "SwipeGestureRecogniser";
    /**
     * These fields keep the touch-down point between events. upX and upY are only written on
     * release.
     */
    private float downX, downY, upX, upY;
    /**
     * Movement must strictly exceed 100 in the event's coordinate units, so a drag of exactly 100
     * is ignored.
     */
    static final int MIN_DISTANCE = 100;
    OnSwipeListener mListener;



    public SwipeGestureRecogniser(OnSwipeListener listener) {
        mListener = listener;
    }

    /**
     * Each of these four callbacks logs and forwards one direction. They can also be called
     * directly to simulate a swipe.
     */
    public void onRightToLeftSwipe(){
        Log.i(logTag, "RightToLeftSwipe!");
        if (mListener != null)
            mListener.onSwipe(SwipeDirection.SWIPE_LEFT);
    }

    public void onLeftToRightSwipe(){
        Log.i(logTag, "LeftToRightSwipe!");
        if (mListener != null)
            mListener.onSwipe(SwipeDirection.SWIPE_RIGHT);
    }

    public void onTopToBottomSwipe(){
        Log.i(logTag, "onTopToBottomSwipe!");
        if (mListener != null)
            mListener.onSwipe(SwipeDirection.SWIPE_DOWN);
    }

    public void onBottomToTopSwipe(){
        Log.i(logTag, "onBottomToTopSwipe!");
        if (mListener != null)
            mListener.onSwipe(SwipeDirection.SWIPE_UP);
    }

    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                // Returning false leaves the down event to the view's own handling.
                return false;
            }
            case MotionEvent.ACTION_UP: {
                upX = event.getX();
                upY = event.getY();

                // The deltas are start minus end. Starting at x=300 and lifting at x=150 gives
                // deltaX 150, which exceeds 100 and is positive, so SWIPE_LEFT is sent. Screen y
                // grows downward, so starting at y=100 and ending at y=400 gives deltaY -300 and
                // SWIPE_DOWN.
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                // swipe horizontal?
                if(Math.abs(deltaX) > MIN_DISTANCE){
                    // left or right
                    if(deltaX < 0) {
                        this.onLeftToRightSwipe();
                        return true;
                    }
                    if(deltaX > 0) {
                        this.onRightToLeftSwipe();
                        return true;
                    }
                }
                else {
                    // A short horizontal drag only logs here and falls through to the vertical
                    // check.
                    Log.i(logTag, "Swipe was only " + Math.abs(deltaX) + " long horizontally, need at least " + MIN_DISTANCE);
                }

                // swipe vertical?
                if(Math.abs(deltaY) > MIN_DISTANCE){
                    // top or down
                    if(deltaY < 0) {
                        this.onTopToBottomSwipe();
                        return true;
                    }
                    if(deltaY > 0) {
                        this.onBottomToTopSwipe();
                        return true;
                    }
                }
                else {
                    Log.i(logTag, "Swipe was only " + Math.abs(deltaY) + " long vertically, need at least " + MIN_DISTANCE);
                }

                // Neither axis passed the threshold, so no swipe is reported.
                return false; // We don't consume the event
            }
        }
        // Other actions, such as ACTION_MOVE or ACTION_CANCEL, are ignored and not consumed.
        return false;
    }
}
