/*
 * Both methods drive the view's layout-params height with a ValueAnimator through the shared
 * HeightUpdater, requesting a layout every frame, and restore WRAP_CONTENT at the end so the view
 * sizes itself again. The view must have layout params and, for expand, a View as parent.
 */
package de.evlavik.android.utilities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Height animations for the accordion sections of the filter panel.
 */
public class AnimationUtility {

    /**
     * Length of both animations in milliseconds.
     */
    private static final long DURATION = 300;

    /**
     * Makes the view visible and grows its height from 0 to its content height; afterwards it
     * wraps its content again.
     */
    public static void expand(final View view) {
        // Measures with the parent's width so wrapping content reports its real height; before the
        // parent is laid out its width is 0 and the view is measured without a width limit.
        int parentWidth = ((View) view.getParent()).getWidth();
        view.measure(parentWidth > 0
                        ? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        // The height is set to 0 before the view becomes visible, so it never shows at full size
        // before growing.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        // Example: content 240 px high grows from 0 to 240 over 300 ms.
        ValueAnimator animator = ValueAnimator.ofInt(0, targetHeight);
        animator.addUpdateListener(new HeightUpdater(view));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            }
        });
        animator.setDuration(DURATION);
        animator.start();
    }

    /**
     * Shrinks the view's height to 0, then hides it (GONE), removes all its children and lets it
     * wrap its content again.
     */
    public static void collapseRemovingAllChildViews(final ViewGroup view) {
        // Starts from the current laid-out height, so a view that has not been laid out yet
        // animates from 0.
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), 0);
        animator.addUpdateListener(new HeightUpdater(view));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                // The children are removed only at the end, so they shrink with the view; the next
                // expand finds an empty group unless views are added first.
                view.removeAllViews();
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            }
        });
        animator.setDuration(DURATION);
        animator.start();
    }

    private static class HeightUpdater implements ValueAnimator.AnimatorUpdateListener {
        private final View view;

        HeightUpdater(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Every frame sets the animated height and asks for a layout so the parents place the
            // new size.
            view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
            view.requestLayout();
        }
    }
}
