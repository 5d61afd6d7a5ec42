/*
 * Extends the phone page: once its view is built the grid is set up for the screen width, and
 * removeSearchPageOnBackPressed tells a back press whether to leave. gridLayoutManager and
 * productListAdapter come from the phone page; the layout setup needs both.
 */
package de.evlavik.android.material;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.evlavik.android.utilities.Utility;

/**
 * Tablet search page: the phone page with one grid column per 270dp of width, recounted on
 * rotation, and a back press that first closes an open filter or sort list.
 */
public class SearchPageTabletFragmentNew extends SearchPageFragmentNew {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setPortraitLandscapeLayout();
        return view;
    }

    /**
     * At least the phone's two columns, so 1280dp gives 4. The loading footer spans the row.
     */
    public void setPortraitLandscapeLayout() {
        // Rotation can come before the view exists.
        if (gridLayoutManager == null) {
            return;
        }
        // Example: 600dp gives 2.2 and 800dp 2.96, both floored to 2.
        final int spanCount = Math.max(2, (int) (Utility.getDpWidth(getActivity()) / 270));
        gridLayoutManager.setSpanCount(spanCount);
        // A new lookup replaces the old one so it uses this pass's spanCount.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return productListAdapter.getItemViewType(position) == RecyclerViewAdapterList.TYPE_FOOTER ? spanCount : 1;
            }
        });
    }

    /**
     * True lets the activity go back. With a filter or sort list open, it is closed instead, as a
     * tap on the cover does.
     */
    public boolean removeSearchPageOnBackPressed() {
        if (!isNlaListViewContainerVisible && !isNlaItemListContainerVisible) {
            return true;
        }
        // Both lists and the cover are hidden with 300 ms animations, whichever of the lists is
        // open.
        showNlaCollection(false, 300);
        showNlaItemList(false, 300, 1);
        showCover(false, 300);
        return false;
    }
}
