/*
 * Styles its children once, when inflation has added them: each RadioButton loses its check
 * circle, centres its text, gets its own state-dependent tab background and an equal share of the
 * width. Children added later keep their own look.
 */
package de.evlavik.android.external;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import de.evlavik.android.R;
import de.evlavik.android.utilities.Utility;

/**
 * A horizontal RadioGroup whose radio buttons are shown as equal-width tabs: the checked one as a
 * filled tab, the others as tab outlines, in the theme's bg_color_1 and bg_color_4.
 */
public class SegmentedRadioGroup extends RadioGroup {

    public SegmentedRadioGroup(Context context) {
        super(context);
    }

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setOrientation(HORIZONTAL);
        int selectedColor = Utility.getColorFromAttribute(getContext(), R.attr.bg_color_1);
        int unselectedColor = Utility.getColorFromAttribute(getContext(), R.attr.bg_color_4);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Other child views are left as they are and keep their own width.
            if (!(child instanceof RadioButton)) {
                continue;
            }
            RadioButton segment = (RadioButton) child;
            segment.setButtonDrawable(null);
            segment.setGravity(Gravity.CENTER);
            // A new drawable per button, since one drawable instance holds the bounds and state of
            // one view.
            StateListDrawable background = new StateListDrawable();
            // The checked entry is added first because a StateListDrawable shows the first
            // matching entry, and the empty state set matches every state.
            background.addState(new int[]{android.R.attr.state_checked}, new SelectedTabDrawable(selectedColor));
            background.addState(new int[0], new UnselectedTabDrawable(unselectedColor));
            segment.setBackground(background);
            // Width 0 with weight 1 lets the buttons share the row's width equally: three buttons
            // in a 300 px row get 100 px each.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) segment.getLayoutParams();
            params.width = 0;
            params.weight = 1;
        }
    }
}
