/*
 * Reuses the tablet page's views and state and changes three things: onCreateView hides the
 * product pane, openProduct pushes a product page through MainControllerActivity, and
 * updateMenuButtons rebinds the grid/list and filter buttons after the tablet setup. The current
 * filters travel to the activity as nlas and sortNla.
 */
package de.evlavik.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.evlavik.android.MainControllerActivity;
import de.evlavik.android.R;
import de.evlavik.android.interfaces.SearchPageFragmentListener;
import de.evlavik.android.models.Product;
import de.evlavik.android.utilities.Utility;

/**
 * Phone search page. It is the tablet page without the product pane: a tapped product opens as a
 * page of its own, the grid or list icon only switches the layout, and the filter icon opens the
 * filter and sort panel of MainControllerActivity, whose "view results" calls viewResults.
 */
public class SearchPageFragment extends SearchPageFragmentTablet {
    /**
     * Screen name sent with this page's analytics events.
     */
    private final String SCREEN_NAME = "SEARCH PRODUCT PHONE SCREEN";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Without the pane the list takes the whole width in both modes.
        view.findViewById(R.id.productPageFragment).setVisibility(View.GONE);
        return view;
    }

    @Override
    void openProduct(int position, Product product) {
        Bundle bundle = new Bundle();
        // The product page receives a new Product built from the tapped one, not the list's own
        // instance, under the key "product".
        bundle.putSerializable("product", new Product(product));
        ((MainControllerActivity) getActivity()).insertFragment(ProductPageFragment.class, bundle);
    }

    @Override
    void updateMenuButtons() {
        // The tablet setup runs first, so the listeners set below replace whatever it put on these
        // two buttons.
        super.updateMenuButtons();

        final ImageView gridOrListIcon = (ImageView) fragmentView.findViewById(R.id.gridOrListIcon);
        gridOrListIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle is logged even when the list is empty and nothing changes.
                Utility.logGoogleAnalyticsEvent("Toggled to list or grid", "PRODUCT_SEARCH", "TOGGLE_BUTTON", null, SCREEN_NAME, getActivity());
                if (myProductList.size() == 0) {
                    return;
                }
                isGridView = !isGridView;
                // The icon shows the other mode: the list icon while the grid is shown and the
                // grid icon while the list is shown.
                gridOrListIcon.setImageDrawable(getResources().getDrawable(isGridView ? R.drawable.listviewicon : R.drawable.gridmenuicon));
                toggleGridListView();
            }
        });

        fragmentView.findViewById(R.id.filterAndSort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel edits copies; its "view results" hands them back through viewResults.
                SearchPageFragmentListener panel = (SearchPageFragmentListener) getActivity();
                panel.setFilterAndSortData(nlas, sortNla);
                panel.showFilterAndSortView(true);
            }
        });
    }
}
