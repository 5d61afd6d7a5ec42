package de.evlavik.android.external;

import android.content.Context;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.ListView;

/**
 * ListView that reports fast vertical flings to an OnSwipeListener and still scrolls normally.
 */
public class ScrollingListView extends ListView {

	  public enum SwipeDirection {
		    SWIPE_UP, SWIPE_DOWN, SWIPE_LEFT, SWIPE_RIGHT
		  }
	  final int THRESHOLD=50;
	  float initialX;
	  float initialY;
	  boolean acceptingMove=true;
	  boolean gestureFinish=false;

	  
	  /**
	   * Listener that is called back when a swipe is detected
	   */
	  OnSwipeListener mSwipeListener;
	  
		  /**
		   * Interface of SwipeEvent Listener that will be callback when
		   * the listView detect a swipe
		   */
		  public interface OnSwipeListener {
		    void onSwipe(SwipeDirection direction);
		  }
	  
	  
	  	   

	  
	  public ScrollingListView(Context context) {
	    super(context);
	  }

	  public ScrollingListView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	  }

	  public ScrollingListView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	  }

	  /**
	   * Allow sub class or anonymous to assign
	   * their own {@link de.evlavik.android.external.ScrollingListView.OnSwipeListener}
	   * used to get callback
	   *
	   * @param listener
	   */
	  public void setOnSwipeListener(OnSwipeListener listener) {
	    this.mSwipeListener = listener;
	  }

	 

	  /**
	   * Overriding the {@link android.widget.ListView#onTouchEvent(android.view.MotionEvent)}
	   * method to detect vertical swipes on the ScrollingListView
	   *
	   * @param event
	   * @return If no {@link de.evlavik.android.external.ScrollingListView.OnSwipeListener}
	   *         is defined, the return is {@link android.widget.ListView#onTouchEvent(android.view.MotionEvent)}
	   */
	  private VelocityTracker mVelocityTracker;
	  
	  /**
	   * Swipe detection runs only while a listener is set; the event always reaches ListView
	   * afterwards, so scrolling is never consumed.
	   */
	  @Override
	  public boolean onTouchEvent(MotionEvent event) {
		    if(mSwipeListener == null) {
		      return super.onTouchEvent(event);
		    }
		    
		        // This is the raw action, not the masked one, so pointer-down and pointer-up
		        // events match none of the cases.
		        int action=event.getAction();
		        final int index = event.getActionIndex();
		        final int id = event.getPointerId(index);
		        
		        switch(action){
		        
		        case MotionEvent.ACTION_DOWN:
		          break;          
		          
		        case MotionEvent.ACTION_MOVE:
		        	// The tracker is cleared on the first move of a gesture, so the velocity comes
		        	// from all samples of that gesture.
		        	if (mVelocityTracker == null) {
		                // Retrieve a new VelocityTracker object to watch the velocity of a motion.
		                mVelocityTracker = VelocityTracker.obtain();
		            } else if (acceptingMove) {
		                // Reset the velocity tracker back to its initial state.
		                mVelocityTracker.clear();
		            }
		        	
		        	// The first move after an UP starts a new gesture and re-arms down-swipe
		        	// detection.
		        	if(acceptingMove){
		        		mVelocityTracker.addMovement(event);
		        		initialX=event.getX();
		        		initialY=event.getY();
		        	  // initialize your start point
		        	  gestureFinish=false;
		        	}
		        	acceptingMove=false;
		        	mVelocityTracker.addMovement(event);
		        	// Units of 1000 give velocities in pixels per second; negative Y means the
		        	// finger moves up.
		        	mVelocityTracker.computeCurrentVelocity(1000);
		        	if(!gestureFinish){
		        	 // SWIPE_UP does not set gestureFinish, so it can fire again on later moves of
		        	 // the same gesture.
		        	 if(VelocityTrackerCompat.getYVelocity(mVelocityTracker,id)<(-2000)){
		        	    	mSwipeListener.onSwipe(SwipeDirection.SWIPE_UP);
		        	    
		        	    }
		        	    else {
		        	    	// Above 7000 px/s a downward fling counts as a swipe anywhere in the
		        	    	// list, but only once per gesture.
		        	    	if(VelocityTrackerCompat.getYVelocity(mVelocityTracker,id)>7000)
		        	    	{	
		        	    		mSwipeListener.onSwipe(SwipeDirection.SWIPE_DOWN);
		        	    		gestureFinish=true;
		        	    	}
		        	    	else if(getFirstVisiblePosition()==0)
	        	    			{
		        	    				if(!(VelocityTrackerCompat.getYVelocity(mVelocityTracker,id)<100.0f)){
		        	    					if(VelocityTrackerCompat.getYVelocity(mVelocityTracker,id)>2000)
		        	    					{
		        	    						mSwipeListener.onSwipe(SwipeDirection.SWIPE_DOWN);
		        	    						gestureFinish=true;

		        	    					}
		        	    				}
		        	    			}
		        	    }
		        	}
		        break;
		        
		        case MotionEvent.ACTION_CANCEL:
		            // The tracker is returned to the pool only on CANCEL; after UP it is kept and
		            // reused by the next gesture.
		            if (mVelocityTracker != null) {
		                // Return a VelocityTracker object back to be re-used by others.
		                mVelocityTracker.recycle();
		            }
		        	mVelocityTracker=null;
		            break;
		        
		        case MotionEvent.ACTION_UP:
		        	
		        	// Lets the next MOVE begin a new gesture.
		        	acceptingMove=true;
		        	break;
		        }
		        
		        return super.onTouchEvent(event);
	}
	  
	 


	

}
