/*
 * Lists the watched products from the WatchList singleton in a ListView through WatchListAdapter.
 * A label shows the product count, and a footer is shown only while the list is non-empty. The
 * fragment registers with WatchListChangeDispatcher in onCreateView and unregisters in
 * onDestroyView. Each change callback reloads the adapter values from the singleton and adjusts
 * the footer; added and removed entries also update the count. The adapter calls back
 * removeWatchListEntry and clickedEntry. A removal deletes on the server first, and only on
 * success removes the entry locally and notifies the dispatcher, which drives
 * watchListEntryRemoved here.
 */
package de.evlavik.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.evlavik.android.MainControllerActivity;
import de.evlavik.android.R;
import de.evlavik.android.WatchListAdapter;
import de.evlavik.android.dispatcher.WatchListChangeDispatcher;
import de.evlavik.android.interfaces.NotificationCompletion;
import de.evlavik.android.interfaces.WatchListArrayAdapterCallback;
import de.evlavik.android.interfaces.WatchListObserverable;
import de.evlavik.android.models.WatchList;
import de.evlavik.android.models.WatchedProduct;
import de.evlavik.android.utilities.NotificationRestClient;
import de.evlavik.android.utilities.Utility;
import de.evlavik.android.utilities.enums.ERROR_CODES;

import java.util.List;

public class WatchListFragment extends Fragment implements WatchListArrayAdapterCallback,
        WatchListObserverable{

    /**
     * Reused across onCreateView calls; it is detached from any old parent before being returned.
     */
    private View fragmentView;
    private WatchListAdapter arrayAdapter;
    private ListView listView ;
    /**
     * Stored only when the view is first inflated. Both the adapter and the footer inflation use
     * this same inflater afterwards.
     */
    private LayoutInflater inflater;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.activity_watchlistview, container, false);
            this.inflater = inflater;
        } else {
            if (fragmentView.getParent() != null) {
                ((ViewGroup)fragmentView.getParent()).removeView(fragmentView);
            }
        }
        // Hides the host's watch list icon while this list is shown.
        if(getActivity()!= null && getActivity() instanceof MainControllerActivity){
            ((MainControllerActivity)getActivity()).showWatchListIcon(false);
        }


        ((TextView) fragmentView.findViewById(R.id.numberOfProductsTV)).setText(
                WatchList.getInstance(getContext()).numberOfWatchedProducts() + " Produkte");

        // A new adapter is built each time the view is created, filled with the list as it is at
        // that moment.
        initListView(WatchList.getInstance(getContext()).getWatchedProductsSortedByCreationDate());
        // Paired with removeObserver in onDestroyView, so this fragment is registered only while
        // its view exists.
        WatchListChangeDispatcher.getInstance().addObserver(this);
        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!Utility.isTablet()) {
            if(getActivity()!=null)
            {
                ((MainControllerActivity) getActivity()).setIsTransitioning();
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        ((MainControllerActivity) activity).showNavigationBar(false);
                    }
                }
            }, 500);

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        WatchListChangeDispatcher.getInstance().removeObserver(this);
    }

    /**
     * Requires fragmentView to be inflated already. The footer is added after the adapter is set,
     * depending on whether the given list is empty.
     */
    public void initListView(List<WatchedProduct> watchList){

        // Define a new Adapter
        listView = (ListView)fragmentView.findViewById(R.id.listView);
        listView.setItemsCanFocus(true);
        arrayAdapter = new WatchListAdapter(getActivity(), R.layout.watched_product_list_item,
                watchList, this, inflater);

        listView.setAdapter(arrayAdapter);

        addFooterToListView(watchList);

        arrayAdapter.notifyDataSetChanged();
    }


    @Override
    public void removeWatchListEntry(final Long pTitleId) {
        // An id that is not in the watch list is ignored, and no server call is made.
        if (!WatchList.getInstance(getContext()).isProductInWatchList(pTitleId)) {
            return;
        }

        final WatchedProduct watchedProduct = WatchList.getInstance(getContext()).getWatchedProduct(pTitleId);
        // Local state changes only after the server delete completes. On error, the entry stays
        // and an alert dialog shows the error code.
        NotificationRestClient.delete(watchedProduct, new NotificationCompletion() {
            @Override
            public void complete(final String response) {
                WatchList.getInstance(getContext()).removeProductFromWatchList(pTitleId);
                // The dispatcher notifies its observers, including this fragment, and
                // watchListEntryRemoved then refreshes the rows, footer and count.
                WatchListChangeDispatcher.getInstance().watchListEntryRemoved(pTitleId);
            }

            @Override
            public void error(final ERROR_CODES error_code) {
                Utility.alertDialogBox(error_code, getActivity());
            }
        });
    }

    @Override
    public void clickedEntry(final Long productId) {
        Bundle bundle = new Bundle();
        // The product is stored under the key "product" in the bundle passed to the inserted
        // ProductPageFragment.
        bundle.putSerializable("product", WatchList.getInstance(getContext()).
                getCurrentProductForId(productId));
        if(getActivity()!=null){
            ((MainControllerActivity)getActivity()).insertFragment(ProductPageFragment.class, bundle);
        }
    }

    @Override
    public void watchListEntryRemoved(final Long productId) {
        arrayAdapter.setValues(WatchList.getInstance(getContext()).getWatchedProductsSortedByCreationDate());
        arrayAdapter.notifyDataSetChanged();
        addFooterToListView(WatchList.getInstance(getContext()).getWatchedProductsSortedByCreationDate());
        ((TextView) fragmentView.findViewById(R.id.numberOfProductsTV)).setText(
                WatchList.getInstance(getContext()).numberOfWatchedProducts() + " Produkte");
    }

    @Override
    public void watchListEntryAdded(final Long productId) {
        arrayAdapter.setValues(WatchList.getInstance(getContext()).getWatchedProductsSortedByCreationDate());
        addFooterToListView(WatchList.getInstance(getContext()).getWatchedProductsSortedByCreationDate());
        arrayAdapter.notifyDataSetChanged();
        ((TextView) fragmentView.findViewById(R.id.numberOfProductsTV)).setText(
                WatchList.getInstance(getContext()).numberOfWatchedProducts() + " Produkte");
    }

    /**
     * A price change leaves the product count unchanged, so only the rows and the footer are
     * refreshed.
     */
    @Override
    public void targetPriceChanged(final Long productId) {
        arrayAdapter.setValues(WatchList.getInstance(getContext()).getWatchedProductsSortedByCreationDate());
        addFooterToListView(WatchList.getInstance(getContext()).getWatchedProductsSortedByCreationDate());
        arrayAdapter.notifyDataSetChanged();
    }

    @Override
    public void targetPriceDeleted(final Long productId) {
        arrayAdapter.setValues(WatchList.getInstance(getContext()).getWatchedProductsSortedByCreationDate());
        addFooterToListView(WatchList.getInstance(getContext()).getWatchedProductsSortedByCreationDate());
        arrayAdapter.notifyDataSetChanged();
    }

    @Override
    public void watchListEntriesChanged() {
        // Shows a short toast before reloading rows and footer; the count label is not updated
        // here.
        Toast.makeText(getContext(), "Einträge wurden aktualisiert", Toast.LENGTH_SHORT).show();
        arrayAdapter.setValues(WatchList.getInstance(getContext()).getWatchedProductsSortedByCreationDate());
        addFooterToListView(WatchList.getInstance(getContext()).getWatchedProductsSortedByCreationDate());
        arrayAdapter.notifyDataSetChanged();
    }

    /**
     * Each call inflates a new footer but adds it only when no view tagged "FooterTag" is found,
     * so repeated refreshes keep a single footer. Example: going from 0 to 2 entries adds it once,
     * and going from 2 to 0 removes the tagged footer. Nothing happens before initListView has set
     * listView.
     */
    private void addFooterToListView(List<WatchedProduct> watchList){
        if(listView!=null){
            View footer = inflater.inflate(R.layout.price_disclmr_view_pp,null);
            footer.setTag("FooterTag");
            if(watchList.size()>0){
                if(listView.findViewWithTag("FooterTag")==null){
                    listView.addFooterView(footer);
                }
            }else{
                listView.removeFooterView(listView.findViewWithTag("FooterTag"));
            }
        }
    }


}
