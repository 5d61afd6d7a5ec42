/*
 * Touch events feed a GestureDetector whose listener either moves currentX by the drag distance or
 * starts the Scroller, and each change only requests a layout. onLayout then reads the scroller,
 * calls fill to bind and recycle children around currentX, clamps to maxX, positions the children
 * and reposts itself while the scroller runs, so the layout pass is also the animation loop. The
 * children always form one contiguous run of adapter positions starting at firstPosition, whose
 * left edge is firstLeft, and childTypes must change in step with every add or remove. Data and
 * size changes take effect in the next layout pass.
 */
package de.evlavik.android.external;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import de.evlavik.android.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * A list that lays its adapter's views out side by side and scrolls them horizontally by touch
 * and fling. Only the views in sight are bound; views that scroll out are reused per view type.
 * Scroll positions are absolute: 0 is the left edge of the first item.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    public interface OnLayoutListener {
        /**
         * Called after every layout pass with the scroll position and its maximum, which is
         * Integer.MAX_VALUE until the last item has been laid out.
         */
        void layoutWithValue(HorizontalListView hlv, int xScroll, int xMax);
    }

    /**
     * Duration in milliseconds of the animated scroll that scrollTo starts for page snaps and
     * paged flings.
     */
    private static final int SCROLL_DURATION = 400;
    /**
     * Delay in milliseconds before the next layout pass is requested while the scroller is still
     * running.
     */
    private static final int FRAME_DELAY = 16;

    /**
     * Told about every layout pass; null means nobody listens.
     */
    public OnLayoutListener mLayoutListener;

    /**
     * With pagination, the number of pages the visible width is divided into; a page is
     * getWidth() / perItemDivisionCount wide.
     */
    public int perItemDivisionCount = 1;

    private ListAdapter adapter;
    private boolean pagination;
    private boolean itemViewHasCloseButton;
    private boolean dataChanged;
    private boolean exactHeight;

    private int currentX;
    private int maxX = Integer.MAX_VALUE;
    /** Adapter position of child 0, or of the next item to add when there are no children. */
    private int firstPosition;
    /** Absolute left edge of child 0. */
    private int firstLeft;

    /** The view type of each child, in child order. */
    private final List<Integer> childTypes = new ArrayList<Integer>();
    /**
     * One queue of detached views per adapter view type, indexed by the type; addItem takes from
     * it and recycleChild puts back.
     */
    private final List<Queue<View>> recycled = new ArrayList<Queue<View>>();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;

    /**
     * Only marks the data as changed; the rebinding happens in the next onLayout, so several
     * changes in a row cost one rebind.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    /**
     * Lets onLayout ask for another pass after the current one, either after FRAME_DELAY to step a
     * running scroll or straight away to remeasure.
     */
    private final Runnable relayout = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureListener());
        // Quick taps on two items are two item clicks, not a double tap.
        gestureDetector.setOnDoubleTapListener(null);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Binds the adapter and scrolls back to its first item.
     */
    @Override
    public void setAdapter(ListAdapter newAdapter) {
        // The observer moves to the new adapter so the old one no longer triggers layouts of this
        // list.
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        // Views of the old adapter are dropped, not recycled, since their types belong to the old
        // adapter.
        removeAllViewsInLayout();
        childTypes.clear();
        recycled.clear();
        currentX = 0;
        maxX = Integer.MAX_VALUE;
        firstPosition = 0;
        firstLeft = 0;
        dataChanged = false;
        scroller.forceFinished(true);
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            // The queue count follows getViewTypeCount, so a type outside 0 to count - 1 never
            // gets a convertView and is never queued: such views are bound fresh every time.
            for (int i = 0; i < adapter.getViewTypeCount(); i++) {
                recycled.add(new LinkedList<View>());
            }
        }
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Selection is not supported.
     */
    @Override
    public void setSelection(int position) {
    }

    /**
     * With pagination a fling moves one page and a drag ends on the nearest page.
     */
    public void setPagination(boolean pagination) {
        this.pagination = pagination;
    }

    /**
     * When set, a tap on an item's R.id.close view is reported to the item click listener with
     * that view instead of the item.
     */
    public void setItemViewHasCloseButton(boolean hasCloseButton) {
        this.itemViewHasCloseButton = hasCloseButton;
    }

    /**
     * The adapter position of the item covering the absolute x (scroll coordinates): one before
     * the first laid-out item if x lies left of it, one after the last if right of it.
     */
    public int getAbsoluteChildIndexAtPosition(int x) {
        // Walks the children's widths from firstLeft. Example: firstPosition 5, firstLeft 500 and
        // 100 px wide children give 6 for x = 650, 4 for x = 450, and 5 + childCount for any x
        // past the last child.
        int left = firstLeft;
        if (x < left) {
            return firstPosition - 1;
        }
        for (int i = 0; i < getChildCount(); i++) {
            left += getChildAt(i).getMeasuredWidth();
            if (x < left) {
                return firstPosition + i;
            }
        }
        return firstPosition + getChildCount();
    }

    /**
     * Flings the list; a negative velocityX moves towards later items. With pagination it moves
     * exactly one page in the fling's direction.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Example: width 900 and perItemDivisionCount 3 make a page of 300; at currentX 450 a
        // leftward fling goes to floor(1.5) * 300 + 300 = 600 and a rightward one to ceil(1.5) *
        // 300 - 300 = 300, while from exactly 600 they go to 900 and 300.
        if (pagination) {
            int page = getWidth() / Math.max(1, perItemDivisionCount);
            // Before the first layout the width is 0, and the fling is then not consumed.
            if (page <= 0) {
                return false;
            }
            if (velocityX < 0) {
                scrollTo((int) Math.floor((double) currentX / page) * page + page);
            } else if (velocityX > 0) {
                scrollTo((int) Math.ceil((double) currentX / page) * page - page);
            }
        } else {
            // The velocity is negated because a finger moving left must increase currentX. While
            // maxX is still Integer.MAX_VALUE the fling can run past the content; onLayout clamps
            // it once the end is known.
            scroller.fling(currentX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
            requestLayout();
        }
        return true;
    }

    private void scrollTo(int x) {
        // Before the end is known maxX is Integer.MAX_VALUE, so only the left bound applies. The
        // running animation is stopped first so the new one starts from where the list stands now.
        int target = Math.max(0, Math.min(x, maxX));
        scroller.forceFinished(true);
        scroller.startScroll(currentX, 0, target - currentX, 0, SCROLL_DURATION);
        requestLayout();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The list handles every touch itself: drags scroll it and taps become item clicks.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector runs first: a fling it recognises starts the scroller, so the check below
        // sees it running and does not snap over the fling.
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && pagination
                && scroller.isFinished()) {
            int page = getWidth() / Math.max(1, perItemDivisionCount);
            if (page > 0) {
                // Snaps to the nearest page: with a page of 300, currentX 420 rounds to 300 and
                // 460 to 600.
                scrollTo(Math.round((float) currentX / page) * page);
            }
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit the list takes its minimum width, since its content width is not
        // known before layout.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? getSuggestedMinimumWidth() : MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        exactHeight = heightMode == MeasureSpec.EXACTLY;
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (!exactHeight) {
            // Wraps the tallest item in sight; onLayout measures again once items are added.
            int tallest = 0;
            for (int i = 0; i < getChildCount(); i++) {
                tallest = Math.max(tallest, getChildAt(i).getMeasuredHeight());
            }
            // Example: children 120 and 180 high give 150 under AT_MOST 150 and 180 under
            // UNSPECIFIED; with no children yet the height is 0.
            height = heightMode == MeasureSpec.AT_MOST ? Math.min(tallest, height) : tallest;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            return;
        }
        // Every child is recycled rather than rebound in place, and maxX is forgotten because the
        // item count or widths may differ.
        if (dataChanged) {
            // Rebind everything from the same first item and scroll position.
            dataChanged = false;
            while (getChildCount() > 0) {
                recycleChild(getChildCount() - 1);
            }
            maxX = Integer.MAX_VALUE;
            // If the list shrank to or below the first shown item, it restarts at the first item.
            if (firstPosition >= adapter.getCount()) {
                firstPosition = 0;
                firstLeft = 0;
                currentX = 0;
            }
        } else if (changed) {
            // A size change alters MATCH_PARENT widths and heights, which measureItem derives from
            // the list's own size.
            for (int i = 0; i < getChildCount(); i++) {
                measureItem(getChildAt(i));
            }
        }
        // computeScrollOffset advances a running fling or page animation to the current time and
        // returns false once it has finished.
        if (scroller.computeScrollOffset()) {
            currentX = scroller.getCurrX();
        }
        fill();
        // Example: a fling with maxX unknown ends far right; fill binds up to the last item, which
        // sets maxX, then currentX is pulled back to maxX, the animation stopped, and fill runs
        // again to bind the items now in sight.
        if (currentX < 0 || currentX > maxX) {
            currentX = Math.max(0, Math.min(currentX, maxX));
            scroller.forceFinished(true);
            fill();
        }

        // Children are placed in view coordinates: firstLeft 300 at currentX 350 puts child 0 at
        // -50, partly off the left edge.
        int childLeft = firstLeft - currentX;
        int tallest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(childLeft, 0, childLeft + child.getMeasuredWidth(), child.getMeasuredHeight());
            childLeft += child.getMeasuredWidth();
            tallest = Math.max(tallest, child.getMeasuredHeight());
        }

        if (mLayoutListener != null) {
            mLayoutListener.layoutWithValue(this, currentX, maxX);
        }
        // While the scroller runs the list lays itself out again every FRAME_DELAY ms; a
        // wrap-height list whose tallest child no longer matches its height asks once for a new
        // measure.
        if (!scroller.isFinished()) {
            postDelayed(relayout, FRAME_DELAY);
        } else if (!exactHeight && tallest != getMeasuredHeight()) {
            post(relayout);
        }
    }

    /**
     * Removes the children that are out of sight and binds the items coming into sight at
     * currentX; maxX becomes known once the last item is laid out.
     */
    private void fill() {
        int width = getWidth();
        int count = adapter.getCount();

        // right becomes the absolute right edge of the last child.
        int right = firstLeft;
        for (int i = 0; i < getChildCount(); i++) {
            right += getChildAt(i).getMeasuredWidth();
        }
        // Drops children from the right whose left edge is at or beyond the view's right edge,
        // currentX + width, as after a rightward drag.
        while (getChildCount() > 0
                && right - getChildAt(getChildCount() - 1).getMeasuredWidth() >= currentX + width) {
            right -= getChildAt(getChildCount() - 1).getMeasuredWidth();
            recycleChild(getChildCount() - 1);
        }

        // Appends items until the right edge passes the view or the adapter runs out; dropping
        // left children on each step keeps a long jump from holding every item passed on the way.
        while (right < currentX + width && firstPosition + getChildCount() < count) {
            right += addItem(firstPosition + getChildCount(), getChildCount()).getMeasuredWidth();
            dropChildrenLeftOfView();
        }
        dropChildrenLeftOfView();

        // Prepends items while a gap is left of child 0, each one moving firstLeft back by its
        // width.
        while (firstLeft > currentX && firstPosition > 0) {
            firstPosition--;
            firstLeft -= addItem(firstPosition, 0).getMeasuredWidth();
        }
        // Example: after a width change child 0 at position 0 starts at -40; currentX is raised by
        // 40 and firstLeft set to 0, so nothing moves on screen.
        if (firstPosition == 0 && firstLeft != 0) {
            // Item widths changed: keep the first item at 0 and what is shown in place.
            currentX -= firstLeft;
            firstLeft = 0;
        }

        // The last item is bound, so maxX is the content's right edge minus the view width: 1200
        // px of items in a 500 px view gives 700, and content narrower than the view gives 0.
        if (firstPosition + getChildCount() >= count) {
            int end = firstLeft;
            for (int i = 0; i < getChildCount(); i++) {
                end += getChildAt(i).getMeasuredWidth();
            }
            maxX = Math.max(0, end - width);
        }
    }

    /**
     * Keeps the last child even when it is left of view, so a scroll past the end is clamped and
     * filled back from it instead of binding it again.
     */
    private void dropChildrenLeftOfView() {
        // Example: firstLeft 0, child 0 100 px wide and currentX 100: its right edge 100 is not
        // past currentX, so it is recycled and firstLeft becomes 100.
        while (getChildCount() > 1 && firstLeft + getChildAt(0).getMeasuredWidth() <= currentX) {
            firstLeft += getChildAt(0).getMeasuredWidth();
            recycleChild(0);
            firstPosition++;
        }
    }

    private View addItem(int position, int index) {
        // A queued view of the same type is offered to the adapter to rebind; childTypes records
        // the type at the child's index so it later goes back to the right queue.
        int type = adapter.getItemViewType(position);
        View convertView = type >= 0 && type < recycled.size() ? recycled.get(type).poll() : null;
        View child = adapter.getView(position, convertView, this);
        ViewGroup.LayoutParams params = child.getLayoutParams();
        // Items without layout params default to wrapping their width and filling the list's
        // height.
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // preventRequestLayout true adds the child during the layout pass without asking for
        // another one.
        addViewInLayout(child, index, params, true);
        childTypes.add(index, type);
        measureItem(child);
        return child;
    }

    private void recycleChild(int index) {
        View child = getChildAt(index);
        // remove(int) removes by index, keeping childTypes aligned with the children.
        int type = childTypes.remove(index);
        removeViewInLayout(child);
        if (type >= 0 && type < recycled.size()) {
            recycled.get(type).offer(child);
        }
    }

    private void measureItem(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        int widthSpec;
        // Width: a fixed size is used as is, MATCH_PARENT takes the list's width and anything else
        // measures without a limit.
        if (params.width >= 0) {
            widthSpec = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
        } else if (params.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
        } else {
            widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        int heightSpec;
        // Height: a fixed size is used as is; when the list wraps its height any other child
        // measures freely so onMeasure can take the tallest; otherwise MATCH_PARENT fills the list
        // and other values are capped at its height.
        if (params.height >= 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
        } else if (!exactHeight) {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        } else if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST);
        }
        child.measure(widthSpec, heightSpec);
    }

    private void performTap(float x, float y) {
        // x and y are in the list's coordinates, where the children were laid out, so the child
        // bounds are compared directly.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x < child.getLeft() || x >= child.getRight() || y < child.getTop() || y >= child.getBottom()) {
                continue;
            }
            // Children are contiguous from firstPosition, so child i is adapter position
            // firstPosition + i.
            int position = firstPosition + i;
            View clicked = child;
            if (itemViewHasCloseButton) {
                View close = child.findViewById(R.id.close);
                if (close != null && close.getVisibility() == VISIBLE
                        && isInside(child, close, x - child.getLeft(), y - child.getTop())) {
                    clicked = close;
                }
            }
            // Only the first child containing the point is clicked; a tap outside every child does
            // nothing.
            performItemClick(clicked, position, adapter.getItemId(position));
            return;
        }
    }

    /**
     * Whether (x, y) in item's coordinates falls on view, a descendant of item.
     */
    private static boolean isInside(View item, View view, float x, float y) {
        int left = 0;
        int top = 0;
        // Requires view to be item or one of its descendants; the loop adds up the offsets of view
        // and its ancestors below item to get view's origin in item's coordinates.
        for (View v = view; v != item; v = (View) v.getParent()) {
            left += v.getLeft();
            top += v.getTop();
        }
        return x >= left && x < left + view.getWidth() && y >= top && y < top + view.getHeight();
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A mainly horizontal drag keeps the parents from taking over the rest of the gesture.
            if (Math.abs(distanceX) > Math.abs(distanceY) && getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            // distanceX is the previous minus the current x, so dragging left increases currentX;
            // it is not clamped here, onLayout does that.
            currentX += (int) distanceX;
            requestLayout();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return HorizontalListView.this.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The event's coordinates are relative to this view, as performTap expects.
            performTap(e.getX(), e.getY());
            return true;
        }
    }
}
