/*
 * Builds the app's home screen: a looping hero-product carousel with indicator dots and timed
 * auto-scroll, a paged strip of popular products, a removable strip of recently seen products, a
 * strip of popular categories, and links to data protection, about-us and the store rating page.
 * onCreateView inflates the layout, binds each HorizontalListView to an adapter that reads this
 * fragment's shared lists, and wires click handlers that open product or search pages through
 * MainControllerActivity. onStart starts the DataFetchUtility requests. Their completion callbacks
 * fill the shared lists and notify the adapters, but return early once onStop has cleared
 * isActive. Layout listeners on the lists fade the edge covers and move the carousel's dots as the
 * lists scroll.
 */
package de.evlavik.android.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import de.evlavik.android.MainControllerActivity;
import de.evlavik.android.R;
import de.evlavik.android.external.HorizontalListView;
import de.evlavik.android.interfaces.AppVersionCompletion;
import de.evlavik.android.interfaces.HeroProductListCompletion;
import de.evlavik.android.interfaces.PopularProductListCompletion;
import de.evlavik.android.interfaces.ProductListCompletion;
import de.evlavik.android.models.Category;
import de.evlavik.android.models.Nla;
import de.evlavik.android.models.Product;
import de.evlavik.android.utilities.DataFetchUtility;
import de.evlavik.android.utilities.Utility;
import de.evlavik.android.utilities.enums.ERROR_CODES;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @class HomePageFragment
 * home page for the app, with hero products, last seen products, popular products and popular categories
 */
public class HomePageFragment extends Fragment {

    HorizontalListView heroProductListView;
    HorizontalListView lastSeenProducts;
    HorizontalListView popularProductListView, popularCategories;
    final String SCREEN_NAME = "HOME PAGE SCREEN";
    /**
     * Hero products shown by the carousel; the same list object is handed to HeroProductAdapter,
     * so clear/addAll here followed by notifyDataSetChanged is how the carousel gets new data.
     */
    List<Product> heroProductList = new ArrayList<Product>();
    /**
     * Total number of popular products the server reported with the last page; the footer row
     * compares the loaded count against it to choose between the loader and the no-more layout.
     */
    long numPopularProducts;
    LayoutInflater inflater;
    View lastSeenLayout;
    /**
     * Recently viewed products, read from Utility.getRecentProducts in onCreateView and then
     * changed in place by the onStart refresh, single removals and clear-all, so
     * LastSeenProductAdapter always sees the current contents.
     */
    List<Product> lastSeenProductList;
    List<Product> popularProductList = new ArrayList<Product>();
    /**
     * Index of the last popular page received; every request asks for popularPageIndex + 1, so the
     * first request is for page 1.
     */
    int popularPageIndex = 0;
    /**
     * Cleared when a popular page comes back empty; PopularProductAdapter then stops counting a
     * footer slot, so no further page is requested.
     */
    boolean hasMorePopularProducts = true;
    /**
     * True while a popular page is requested and its answer has not come back, so a footer drawn
     * again or onStart does not ask for the same page a second time.
     */
    boolean isLoadingPopularProducts = false;
    /**
     * One timer serves the carousel auto-scroll; each scheduled task schedules its own successor,
     * and every new task is stored in heroProductAutoScrollTimerTask.
     */
    Timer heroProductAutoScrollTimer = new Timer();
    /**
     * The currently pending auto-scroll task, kept so HeroProductIndicatorManager can cancel it
     * when the user scrolls and schedule a fresh one.
     */
    TimerTask heroProductAutoScrollTimerTask;
    /**
     * True from onStart until onStop; every network callback checks it first and drops its result
     * while the fragment is stopped.
     */
    boolean isActive = false;

    /** Default Constructor */
    public HomePageFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater,
        final ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment manager adds the
        // returned view itself.
        View rootView = inflater
                .inflate(R.layout.activity_home_page, container, false);
        // Kept for the adapters, the indicator dots and the footer rows, which all inflate layouts
        // long after onCreateView returns.
        this.inflater = inflater;
        //check if there is a new version on the store and alert the user
        checkLatestAppVersion();

        heroProductListView = (HorizontalListView) rootView
                .findViewById(R.id.heroProductList);
        // The adapter starts out empty; it shows products only after HeroProductsCompletion fills
        // heroProductList and calls updateHeroProductListView.
        heroProductListView.setAdapter(new HeroProductAdapter(heroProductList));

        popularProductListView = (HorizontalListView) rootView
                .findViewById(R.id.popularProductsInPriceComparison);
        // Handed the shared popularProductList, so pages added by PopularProductsCompletion appear
        // after updatePopularProductListView notifies the adapter.
        popularProductListView.setAdapter(new PopularProductAdapter(
                popularProductList));

        //retrieve recent products if any and display them
        lastSeenProductList = Utility.getRecentProducts();
        // Bound to LastSeenProductAdapter, which reads lastSeenProductList directly rather than
        // holding its own copy.
        lastSeenProducts = (HorizontalListView) rootView
                .findViewById(R.id.lastSeen);
        lastSeenProducts.setAdapter(new LastSeenProductAdapter());

        // Wires the clear-all text to a confirmation dialog that empties both storage and the
        // in-memory list.
        setClickListenerOnClearAllLastSeen(rootView.findViewById(R.id.clearAllLastSeenTV));

        heroProductListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // The carousel adapter repeats the list 100 times, so a click position can
                        // be far beyond the list size; the modulo maps it back, e.g. with 4 hero
                        // products a click at position 9 selects product 1.
                        position = position % heroProductList.size();
                        Utility.logGoogleAnalyticsEvent("Hero Product Clicked : " + heroProductList.get(position).getName(),
                                "HERO_PRODUCTS", "CLICK",
                                null, SCREEN_NAME, getActivity());
                        Bundle bundle = new Bundle();
                        // Tablets open a search page with the whole hero list, the clicked index
                        // and a made-up category as its title, so the user can page through all
                        // products; phones open a product page for the clicked product alone.
                        if(Utility.isTablet()) {
                            bundle.putSerializable("category", new Category("cat", 0L, "Top Produkte", true, ""));
                            bundle.putSerializable("productList",
                                (Serializable) heroProductList);
                            bundle.putInt("currentSelection", position);
                            bundle.putBoolean("isProductPage", true);
                            if (getActivity() != null) {
                                ((MainControllerActivity) getActivity())
                                        .insertFragmentSlowAnim(
                                            SearchPageFragmentTablet.class, bundle);
                            }
                        } else {
                            bundle.putSerializable("product",
                                heroProductList.get(position));
                            if (getActivity() != null) {
                                ((MainControllerActivity) getActivity())
                                        .insertFragment(ProductPageFragment.class,
                                            bundle);
                            }
                        }
                    }
                });

        // Called on each layout pass of the carousel; it restarts the auto-scroll countdown and
        // moves the highlighted dot to the centred product.
        heroProductListView.mLayoutListener = new HeroProductIndicatorManager(
                (LinearLayout) rootView.findViewById(R.id.heroProductIndicator));

        lastSeenLayout = rootView.findViewById(R.id.lastSeenLayout);
        // The last-seen section takes no space at all when nothing has been viewed yet.
        if (lastSeenProductList.size() == 0) {
            lastSeenLayout.setVisibility(View.GONE);
        } else {
            lastSeenLayout.setVisibility(View.VISIBLE);
        }
        heroProductListView.setPagination(true);

        // on popular product click listener
        popularProductListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // A position equal to the list size is the footer row (loader or no-more
                        // layout), which has no product behind it, so the click is ignored.
                        if (position ==popularProductList.size()) {
                            return;
                        }
                        Utility.logGoogleAnalyticsEvent("Popular Product Clicked : "+popularProductList.get(position).getName(), "POPULAR_PRODUCTS",
                                "CLICK", null,SCREEN_NAME, getActivity());
                        Bundle bundle = new Bundle();
                        // Same split as the hero carousel: tablets get the whole popular list with
                        // the selection index, phones get only the clicked product.
                        if(Utility.isTablet()) {
                            bundle.putSerializable("category", new Category("cat", 0L, "Beliebte Produkte", true, ""));
                            bundle.putSerializable("productList",
                                (Serializable) popularProductList);
                            bundle.putInt("currentSelection", position);
                            bundle.putBoolean("isProductPage", true);
                            if (getActivity() != null) {
                                ((MainControllerActivity) getActivity()).
                                        insertFragmentSlowAnim(
                                            SearchPageFragmentTablet.class, bundle);
                            }
                        } else {
                            bundle.putSerializable("product",
                                popularProductList.get(position));
                            if (getActivity() != null) {
                                ((MainControllerActivity) getActivity())
                                        .insertFragment(ProductPageFragment.class,
                                            bundle);
                            }
                        }
                    }
                });

        // Fades the left and right cover views of the popular strip according to the scroll
        // offset; see SideCoverFade.
        popularProductListView.mLayoutListener = new SideCoverFade(
            rootView.findViewById(R.id.popularProductsLayoutLeftCover),
                rootView.findViewById(R.id.popularProductsLayoutRightCover));

        // The adapter and the click handler both walk this same map object, so the nth category
        // drawn is the nth entry the click handler finds.
        final Map<String, Category> popularCategoriesMap = Utility
                .getPopularCategoryMap();
        popularCategories = (HorizontalListView) rootView
                .findViewById(R.id.popularCategories);
        // The adapter is set only when the list view has none yet, so an existing adapter is kept.
        if(popularCategories.getAdapter() == null){
            popularCategories.setAdapter(new PopularCategoryAdapter(
                    popularCategoriesMap));
        }

        // on popular category click listener
        popularCategories
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        Bundle bundle = new Bundle();
                        // A Map has no index access, so the entry at the clicked position is found
                        // by counting entries in iteration order.
                        Iterator<Map.Entry<String, Category>> iterator = popularCategoriesMap
                                .entrySet().iterator();

                        Map.Entry<String, Category> entry;
                        int i = 0;
                        boolean found = false;
                        while (iterator.hasNext()) {
                            entry = iterator.next();
                            if(i == position){
                                bundle.putSerializable("category", entry.getValue());
                                found = true;
                                break;
                            }
                            i = i+1;
                        }
                        // Fall back to the first category if the position is out of range
                        if (!found) {
                            position = 0;
                        }
                        // Opens the hamburger menu, writes the chosen index into the arguments of
                        // the fragment tagged CATEGORY_FRAGMENT and calls its onResume, so that
                        // fragment reads the new selection again without being replaced.
                        if (getActivity() != null) {
                            ((MainControllerActivity) getActivity())
                                    .toggleHamburgerMenu(true);
                            Fragment fragment = getFragmentManager().findFragmentByTag(
                                    "CATEGORY_FRAGMENT");
                            fragment.getArguments().putInt("selectedIndex", position);
                            // Reset Fragment
                            fragment.onResume();
                        }
                    }
                });

        popularCategories.mLayoutListener = new SideCoverFade(
            rootView.findViewById(R.id.popularCategoriesLayoutLeftCover),
            rootView.findViewById(R.id.popularCategoriesLayoutRightCover));

        // Last seen products related changes.
        lastSeenProducts.setItemViewHasCloseButton(true);
        // Item views of this list carry a close button; the id of the tapped view tells a close
        // tap apart from a tap on the product itself.
        lastSeenProducts.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        final int position, long id) {
                    // pos means which item is triggered by on click listener!!
                    if (view.getId() == R.id.close) {
                        // Removing the only item collapses the whole section instead of sliding
                        // items; the product is removed from storage before it leaves the list,
                        // because both steps need get(position) to return it.
                        if (lastSeenProductList.size() == 1) {
                            animateLstSnLyoutToInvisibility();
                            Utility.deleteFromRecentProducts(
                                lastSeenProductList.get(position));
                            lastSeenProductList.remove(position);
                            ((LastSeenProductAdapter) lastSeenProducts.getAdapter())
                                .notifyDataSetChanged();
                        } else {
                            // With more than one item, animateItemRemoval removes the product from
                            // storage and from the list, then slides the following items into
                            // place.
                            animateItemRemoval(position);
                        }
                        if(getActivity() != null) {
                            Toast.makeText(getActivity(),
                                getResources().getString(R.string.productRemoved), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Opening a last-seen product follows the same tablet and phone split as
                        // the other strips, using a category titled with the last-seen string.
                        Utility.logGoogleAnalyticsEvent(
                            "Viewed last scene product ",
                                "LAST_SCREEN_PRODUCTS",
                                "CLICK", null, SCREEN_NAME,
                                getActivity());
                        Bundle bundle = new Bundle();
                        if(Utility.isTablet()) {
                            bundle.putSerializable("category", new
                                Category("cat", 0L, getResources().getString(R.string.lastSeenProducts), true, ""));
                            bundle.putSerializable("productList",
                                (Serializable) lastSeenProductList);
                            bundle.putInt("currentSelection", position);
                            bundle.putBoolean("isProductPage", true);
                            if (getActivity() != null) {
                                ((MainControllerActivity) getActivity())
                                    .insertFragmentSlowAnim(
                                        SearchPageFragmentTablet.class, bundle);
                            }
                        } else {
                            bundle.putSerializable("product", lastSeenProductList
                                .get(position));
                            if (getActivity() != null) {
                                ((MainControllerActivity) getActivity())
                                    .insertFragment(ProductPageFragment.class,
                                        bundle);
                            }
                        }
                    }
                }
            }
        );
        lastSeenProducts.mLayoutListener = new SideCoverFade(
            rootView.findViewById(R.id.lastSeenLayoutLeftCover),
            rootView.findViewById(R.id.lastSeenLayoutRightCover));
        // Last seen products related changes ends.

        /* About Us, Rate us,Impressum/AGB */
        View datenschutz = rootView.findViewById(R.id.datenschutz);
        // The footer links each log an analytics event and then push their fragment; the activity
        // check keeps a click after detach from casting null.
        datenschutz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.logGoogleAnalyticsEvent("Datenschutz", "EXTRA_LINKS", "CLICK", null, SCREEN_NAME,getActivity());
                if (getActivity() != null) {
                    ((MainControllerActivity) getActivity()).insertFragment(DataProtectionFragment.class, new Bundle());
                }
            }
        });

        View uberuns = rootView.findViewById(R.id.uberuns);
        uberuns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.logGoogleAnalyticsEvent("Uberuns/Impressum", "EXTRA_LINKS", "CLICK", null, SCREEN_NAME,getActivity());
                if (getActivity() != null) {
                    ((MainControllerActivity) getActivity()).insertFragment(AboutUsFragment.class, new Bundle());
                }
            }
        });

        View appbewerten = rootView.findViewById(R.id.appbewerten);
        appbewerten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.logGoogleAnalyticsEvent("App Rating", "EXTRA_LINKS", "CLICK", null, SCREEN_NAME,getActivity());
                // Tries the store app's market: URI first; when no app can handle it,
                // ActivityNotFoundException is thrown and the https store page is opened instead.
                try {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + "de.evlavik.android")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id="
                            + "de.evlavik.android")));
                }
            }
        });
        /* About Us, Rate us,Impressum/AGB End */

        return rootView;
    }

    /**
     * @name checkLatestAppVersion
     * @notes to call the latest app version api and check if there is an update on store.
     * Only if the user hasn't been already been showed the popup for this session.
     */
    private void checkLatestAppVersion(){
        // The flag lives on the activity, so the version check runs once per activity instance
        // even when this fragment is created again; it is set right after the request starts, so a
        // failed request is not repeated either.
        if (!((MainControllerActivity) getActivity()).versionPopupShown) {
            DataFetchUtility.getLatestAppVersion(new AppVersionComplete());
            ((MainControllerActivity) getActivity()).versionPopupShown = true;
        }
    }

    /**
     * To set the font face for the entire View
     * @param v
     * @param tf
     */
    public void setFont(ViewGroup v, Typeface tf) {
        // Walks the view tree depth first: text views and buttons get the typeface, and any other
        // ViewGroup is searched recursively, so nested layouts are covered too.
        int count;
        count  = v.getChildCount();
        for (int i = 0; i < count; i++)
        {
            View child;
            child = v.getChildAt(i);
            if ((child instanceof TextView) || (child instanceof Button))
            {
                ((TextView)child).setTypeface(tf);
            }
            else if(child instanceof ViewGroup)
                setFont((ViewGroup)child, tf);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        // Runs each time the fragment becomes visible; it refreshes the last-seen data and fetches
        // hero and popular products only when those lists are still empty.
        super.onStart();

        if(getActivity() != null) {
            ((MainControllerActivity) getActivity()).resetHintText();
        }
        // Set before any request starts, so the callbacks below accept their results while the
        // fragment is visible.
        isActive = true;

        // On phones the navigation bar is shown again after 500 ms; the delayed runnable checks
        // for an attached activity because the fragment may be gone by then.
        if (!Utility.isTablet()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        ((MainControllerActivity) getActivity())
                            .showNavigationBar(true);
                    }
                }
            }, 500);
        }

        // Sends the stored recent products for an update; the answer replaces the list contents in
        // place and is saved back to storage.
        if (lastSeenProductList.size() > 0) {
            DataFetchUtility.getUpdateForProductList(lastSeenProductList,
                new ProductListCompletion() {
                    @Override
                    public void complete(List<Product> productList,
                        long numProducts, List<Nla> nlaList, Nla nlaSelected,
                        int pageIndex, boolean isOfferProduct, boolean showDisclaimer) {
                        // A result that arrives after onStop is dropped, leaving list and storage
                        // unchanged.
                        if (isActive == false) {
                            return;
                        }
                        lastSeenProductList.clear();
                        lastSeenProductList.addAll(productList);
                        //Saving in reverse order to put the first item at front.
                        for (int i = productList.size() - 1; i >= 0 ; i--) {
                            // For example, an updated list [A, B, C] is saved as C, then B, then
                            // A, so A ends up first as before.
                            Utility.saveToRecentProducts(productList.get(i));
                        }
                        // The list and storage are already updated at this point; only the adapter
                        // notification is skipped when the activity is gone.
                        if (getActivity() == null) {
                            return;
                        }

                        // The adapter is notified on the UI thread, because list views may only be
                        // changed there.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((BaseAdapter)lastSeenProducts.getAdapter())
                                    .notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void error(ERROR_CODES err) {
                        // A failed refresh is ignored, so the previously stored products stay on
                        // screen.
                        if (isActive == false) {
                            return;
                        }
                    }
                }
            );
        }

        // Hero products are fetched only while the list is empty, so coming back to this fragment
        // reuses products already loaded.
        if (heroProductList.size() == 0) {
            DataFetchUtility.getHeroProducts(new HeroProductsCompletion());
        }

        // When the hero list was filled earlier, updateHeroProductListView does not run again, so
        // the progress bar is hidden here.
        if (heroProductList != null && heroProductList.size() > 0) {
            getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
        // Asks for page 1 (popularPageIndex + 1 with the index at 0) only when nothing is loaded
        // and no request is pending; the footer row uses the same flag, so the two never ask for
        // the same page at once.
        if (popularProductList.size() == 0 && !isLoadingPopularProducts) {
            isLoadingPopularProducts = true;
            DataFetchUtility.getPopularProducts(popularPageIndex + 1,
                new PopularProductsCompletion());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // From now on every callback returns early, so nothing touches the views of a stopped
        // fragment.
        isActive = false;
    }

    /**
     * @class PopularProductsCompletion
     * handler for success and failure
     */
    private class PopularProductsCompletion implements PopularProductListCompletion {
        @Override
        public void complete(List<Product> productList, long numProducts, int pageIndex) {
            // Cleared before the isActive check, so a response that lands after onStop still lets
            // a later footer or onStart send the next request.
            isLoadingPopularProducts = false;
            // if not active, then do not process anything
            if(isActive == false){
                return;
            }
            // An empty page means the server has nothing further; the adapter then drops its
            // footer slot.
            if(productList.size() == 0){
                hasMorePopularProducts = false;
            }
            popularPageIndex = pageIndex;
            numPopularProducts = numProducts;
            // Page 1 replaces whatever was loaded, later pages append. For example page 1 with 20
            // products and numProducts 57 leaves 20 items plus a loader footer, and showing that
            // footer requests page 2.
            if(pageIndex == 1){
                popularProductList.clear();
            }
            popularProductList.addAll(productList);
            updatePopularProductListView();
        }
        @Override
        public void error(ERROR_CODES err) {
            // Cleared on failure too, so showing the footer again can retry the same page.
            isLoadingPopularProducts = false;
            if (isActive == false) {
                //return if inactive
                return;
            }
            // The failure is logged as an analytics event and reported through the activity's
            // alert dialog.
            Utility.logGoogleAnalyticsEvent("Popular product fetch unsuccessful",
                "ERRORS",
                "NETWORK_CALL_FAILED", null, SCREEN_NAME, getActivity());
            if (getActivity() != null) {
                ((MainControllerActivity) getActivity()).alertDialogBox(err);
            }
        }
    }

    /**
     * Runs on the timer's thread, so it returns if the activity is gone and otherwise does its
     * work on the UI thread: it flings the carousel with an X velocity of -1 and schedules a new
     * task 6000 ms later, which keeps the carousel moving without end.
     */
    public class HeroProductAutoScroll extends TimerTask {
        @Override
        public void run() {
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    heroProductListView.onFling(null, null, -1, 0);
                    // The new task is stored in the field so HeroProductIndicatorManager cancels
                    // this one, not an older task.
                    heroProductAutoScrollTimerTask = new HeroProductAutoScroll();
                    heroProductAutoScrollTimer.schedule(
                        heroProductAutoScrollTimerTask,6000);
                }
            });
        }
    }

    /**
     * @class HeroProductsCompletion
     * handler for success and failure
     */
    private class HeroProductsCompletion implements HeroProductListCompletion {
        @Override
        public void complete(List<Product> productList) {
            // if not active, then do not process anything
            if (isActive == false) {
                return;
            }
            // The hero list is replaced in place, then updateHeroProductListView refreshes the
            // adapter, builds the dots and starts the auto-scroll.
            heroProductList.clear();
            heroProductList.addAll(productList);
            updateHeroProductListView();
        }
        @Override
        public void error(ERROR_CODES err) {
            if (isActive == false) {
                //return if inactive
                return;
            }
            // Logged as an analytics event and shown through the activity's alert dialog, like the
            // popular-product error.
            Utility.logGoogleAnalyticsEvent("Hero Products fetch unsuccessful",
                "ERRORS",
                "NETWORK_CALL_FAILED", null, SCREEN_NAME, getActivity());
            if (getActivity() != null) {
                ((MainControllerActivity) getActivity()).alertDialogBox(err);
            }
        }
    }

    /**
     * Handles the version answer; unlike the other callbacks, complete does not check isActive.
     */
    private class AppVersionComplete implements AppVersionCompletion {
        @Override
        public void complete(String latestVersion) {
            int latestVrsn;
            boolean showPop = false;
            // The server string is read as an integer and compared with the installed versionCode;
            // e.g. "42" against 41 shows the dialog. Any exception, such as a string that is not a
            // number, leaves showPop false, so no dialog appears.
            try {
                int curVrsn = getActivity().getPackageManager().
                        getPackageInfo(getActivity().getPackageName(), 0).versionCode;
                latestVrsn = Integer.parseInt(latestVersion);
                if (latestVrsn > curVrsn) {
                    showPop = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (showPop == true) {
                // Tapping outside closes the dialog; OK opens the store page the same way as the
                // rating link, and Close only dismisses.
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.setTitle(getResources().getString(R.string.updateAppTitle));
                alertDialog.setMessage(getResources().getString(R.string.updateAppMsg));

                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Utility.logGoogleAnalyticsEvent("App Update", "EXTRA_LINKS", "CLICK", null, SCREEN_NAME,getActivity());
                            try {
                                startActivity(new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + "de.evlavik.android")));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id="
                                                + "de.evlavik.android")));
                            }
                        }
                    });

                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.close),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                alertDialog.show();
            }
        }
        @Override
        public void error(ERROR_CODES err) {
            // An error is ignored while stopped; otherwise it is logged and shown through
            // Utility's alert dialog, which is given the activity as its context.
            if (isActive == false) {
                //return if inactive
                return;
            }
            Utility.logGoogleAnalyticsEvent("App version fetch unsuccessful",
                    "ERRORS",
                    "NETWORK_CALL_FAILED", null, SCREEN_NAME, getActivity());
            if (getActivity() != null) {
                Utility.alertDialogBox(err, getActivity());
            }
        }
    }

    /** Fades the side cover views according to the scroll position. */
    public class SideCoverFade implements HorizontalListView.OnLayoutListener {

        /**
         * Cover views at the left and right edges of a list; either may be null, and then its side
         * is skipped.
         */
        private View leftViewToFade;
        private View rightViewToFade;

        public SideCoverFade(View leftViewToFade, View rightViewToFade) {
            this.leftViewToFade = leftViewToFade;
            this.rightViewToFade = rightViewToFade;
        }

        /**
         * Maps the scroll offset to cover opacity. Left: with a width of 40 px and curScrollX 10,
         * alpha is 10/40 = 0.25, and beyond 40 px it is fully opaque. Right: with maxX 500 and
         * width 40, the cover is opaque below 460 and at 480 alpha is 20/40 = 0.5. Before
         * Honeycomb only the background alpha is set, scaled to 0–255.
         */
        @Override
        public void layoutWithValue(HorizontalListView v, int curScrollX,
            int maxX) {

            if(leftViewToFade != null) {
                float lWid = leftViewToFade.getMeasuredWidth();
                // A cover that has not been measured yet has width 0, which would divide by zero;
                // the method returns, and the right cover is not updated on this pass either.
                if (lWid <= 0) {
                    return;
                }
                if (curScrollX > lWid ) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                        leftViewToFade.setAlpha(1);
                    } else {
                        leftViewToFade.getBackground().setAlpha(255);
                    }
                } else {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                        leftViewToFade.setAlpha(curScrollX/lWid);
                    } else {
                        leftViewToFade.getBackground().setAlpha(
                                (int)(255 * curScrollX/lWid));
                    }

                }
            }

            if(rightViewToFade != null) {
                float rWid = rightViewToFade.getMeasuredWidth();
                if (rWid <= 0) {
                    return;
                }
                if ((curScrollX < maxX - rWid)) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                        rightViewToFade.setAlpha(1);
                    } else {
                        rightViewToFade.getBackground().setAlpha(255);
                    }
                } else {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                            rightViewToFade.setAlpha((maxX - curScrollX) / rWid);
                    } else {
                        rightViewToFade.getBackground().setAlpha(
                                (int) (255 * (maxX - curScrollX) / rWid));
                    }
                }
            }
        }
    }
    /**
     * Layout listener of the hero carousel: each pass restarts the auto-scroll countdown and
     * highlights the dot of the product at the centre of the view.
     */
    public class HeroProductIndicatorManager implements HorizontalListView.OnLayoutListener {

        private final LinearLayout container;

        public HeroProductIndicatorManager(LinearLayout container) {
            super();
            this.container = container;
        }

        @Override
        public void layoutWithValue(HorizontalListView v, int curScrollX, int maxX) {
            // Nothing is done until hero products have arrived, because the modulo below needs a
            // non-zero size.
            if (heroProductList.size() == 0) {
                return;
            }
            // Prevent auto scrolling if this was triggered by scroll.
            heroProductAutoScrollTimerTask.cancel();
            // Cancelling and rescheduling on every layout pass means the carousel advances only
            // after 6000 ms without a layout; the layout caused by the fling in
            // HeroProductAutoScroll also restarts the countdown.
            heroProductAutoScrollTimerTask = new HeroProductAutoScroll();
            // Restart Autoscroll.
            heroProductAutoScrollTimer.schedule(
                heroProductAutoScrollTimerTask, 6000);

            // The dots are rebuilt only when their number differs from the product count, e.g.
            // after updateHeroProductListView added a second set or the product list changed size.
            if (container.getChildCount() != heroProductList.size()) {
                container.removeAllViews();
                for (int i = 0; i < heroProductList.size(); i++) {
                    View indicator = inflater
                            .inflate(R.layout.indicator_circle, null);
                    container.addView(indicator);
                }
            }
            // The child under the horizontal centre of the visible area counts as the current
            // product; its absolute index is wrapped into the list size, so with 4 products an
            // index of -1 becomes 3 and 9 becomes 1.
            int visibleIndex = v.getAbsoluteChildIndexAtPosition(curScrollX
                    + v.getWidth() / 2);
            visibleIndex = (visibleIndex + heroProductList.size())
                    % heroProductList.size();
            // Exactly one dot gets the checked drawable and all others get the unchecked one.
            for (int i = 0; i < heroProductList.size(); i++) {
                View indicator = container.getChildAt(i)
                    .findViewById(R.id.circle);
                indicator
                    .setBackgroundResource(i == visibleIndex ? R.drawable.circle_checked
                        : R.drawable.circle_unchecked);
            }
        }
    }

    /**
     * @class HeroProductAdapter
     * extends BaseAdapter for holding the hero products.
     */
    private class HeroProductAdapter extends BaseAdapter {
        /**
         * Holds the fragment's heroProductList, so it changes together with it.
         */
        List<Product> heroProductList;
        HeroProductAdapter(List<Product> heroProdList) {
            this.heroProductList = heroProdList;
        }

        /**
         * With 5 hero products getCount is 500, and getView maps each position back with a modulo.
         */
        @Override
        public int getCount() {
            return heroProductList.size() * 100; //Items are repeated to allow endless scrolling.
        }

        @Override
        public Object getItem(int position) {
            return heroProductList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled view is reused as it is; a new one uses the tablet or phone row layout.
            if (convertView == null) {
                if (Utility.isTablet()) {
                    v = inflater.inflate(R.layout.row_pattern_hero_products_tablet, null, false);
                } else {
                    v = inflater.inflate(R.layout.row_pattern_hero_products, null, false);
                }
            }

            View rowView = v.findViewById(R.id.container);
            Product heroProduct = heroProductList.get(position%heroProductList.size());
            ImageView productImage = (ImageView) v.findViewById(R.id.productImage);
            TextView prodName = (TextView) v.findViewById(R.id.productName);
            TextView price = (TextView) v.findViewById(R.id.price);
            TextView priceFractional = (TextView) v.findViewById(R.id.price_fractnl_part);
            TextView currencySymbol = (TextView) v.findViewById(R.id.currnc_symb);
            // Utility.setGTPriceStyleFormat fills the currency, whole and fractional price views
            // from the lowest price; it is skipped while detached because it needs the activity.
            Double minPrice = heroProduct.getLowestPrice();
            if(getActivity() != null) {
                Utility.setGTPriceStyleFormat(getActivity(), minPrice, currencySymbol, price, priceFractional);
            }
            TextView productDesc = (TextView) v.findViewById(R.id.productDescription);
            // Carriage returns and line feeds are removed, so the description continues as one
            // line of text.
            String desc = heroProduct.getDescriptionText().replaceAll("(\\r|\\n|\\r\\n)+", "");
            productDesc.setText(desc);
            prodName.setText(heroProduct.getName());
            TextView numSellers = (TextView) v.findViewById(R.id.numSellers);
            // The seller count is shown from getNumTags followed by the German word for sellers.
            numSellers.setText(heroProduct.getNumTags() + " Verkäufer");
            String imageURL = heroProduct.getImageSource();
            // An empty URL or the literal text "null" shows the no-image drawable; any other URL
            // is loaded by Picasso with a loading placeholder, and only while attached, since
            // Picasso.with needs a context.
            if (!"".equals(imageURL)) {
                if(imageURL.equalsIgnoreCase("null")) {
                    productImage.setImageDrawable(getResources().getDrawable(R.drawable.noimage));
                } else {
                    if(getActivity() != null) {
                        Picasso.with(getActivity())
                                .load(heroProduct.getImageSource())
                                .placeholder(R.drawable.loading)
                                .into(productImage);
                    }
                }
            } else {
                productImage.setImageDrawable(getResources().getDrawable(R.drawable.noimage));
            }

            // Each row is sized to the carousel's current width minus 20 dp, set again every time
            // a row is bound.
            rowView.setLayoutParams(new RelativeLayout.LayoutParams(heroProductListView.getWidth() - Utility.dpToPixel(20), RelativeLayout.LayoutParams.MATCH_PARENT));

            return v;
        }
    }

    /**
     * @class PopularProductAdapter for holding the popular products.
     */
    private class PopularProductAdapter extends BaseAdapter {
        /**
         * The fragment's popularProductList, shared so new pages appear after
         * notifyDataSetChanged.
         */
        List<Product> popularProductList;

        public PopularProductAdapter(List<Product> popularProductList) {
            this.popularProductList = popularProductList;
        }

        /**
         * An empty list gives a count of 1, the footer alone; otherwise one slot is added while
         * more pages remain. For example 20 products with more to come give 21, and position 20 is
         * the footer.
         */
        @Override
        public int getCount() {
            if(popularProductList == null || popularProductList.size() == 0)
                return 1;
            else
                return popularProductList.size() + (hasMorePopularProducts ? 1 : 0);
            }

        /**
         * Two view types keep the footer (type 0, at position size) and product rows (type 1) in
         * separate recycling pools.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }
        @Override
        public int getItemViewType(int position) {
            return (position == popularProductList.size()) ? 0 : 1;
        }
        @Override
        public Object getItem(int position) {
            return popularProductList.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parentView)
        {
            View rowView = convertView;
            if(position == popularProductList.size()){
                // The extra last position is a footer. When every product the server reported is
                // loaded it shows the no-more layout; otherwise it shows a loader and requests the
                // page after popularPageIndex, unless a page is already on its way. The
                // numPopularProducts != 0 test keeps the loader while nothing has been counted yet.
                if (popularProductList.size() == numPopularProducts && numPopularProducts != 0) {
                    // For example with 57 reported and 57 loaded the no-more layout is shown; with
                    // 20 of 57 loaded the loader appears and page popularPageIndex + 1 is
                    // requested.
                    rowView = inflater.inflate(R.layout.no_load_layout, null);
                } else {
                    rowView = inflater.inflate(R.layout.load_layout, null);
                    if (!isLoadingPopularProducts) {
                        isLoadingPopularProducts = true;
                        DataFetchUtility.getPopularProducts(popularPageIndex + 1,
                            new PopularProductsCompletion());
                    }
                }
                return rowView; //Return load or noload layout
            }
            if (convertView == null) {
                rowView = inflater.inflate(R.layout.row_pattern_popular_products,
                    null);
            }

            // Only positions below the list size reach this point, so get(position) has a product.
            Product popularProduct = popularProductList.get(position);
            // If the view is of a different type or the View is invalid then reload the view.
            TextView prodName = null;
            ImageView productImage;
            prodName = (TextView) rowView.findViewById(R.id.price);
            if (prodName == null) {
                rowView = inflater.inflate(
                    R.layout.row_pattern_popular_products, null);
            }
            // The price views are looked up on rowView, which may just have been replaced by a
            // freshly inflated row.
            TextView price = (TextView) rowView.findViewById(R.id.price);
            TextView priceFractional = (TextView) rowView.findViewById(R.id.price_fractnl_part);
            TextView currencySymbol = (TextView) rowView.findViewById(R.id.currnc_symb);
            Double minPrice = popularProduct.getLowestPrice();
            if(getActivity() != null) {
                Utility.setGTPriceStyleFormat(getActivity(), minPrice, currencySymbol, price, priceFractional);
            }
            productImage = (ImageView) rowView.findViewById(R.id.prodImage);
            prodName = (TextView) rowView.findViewById(R.id.productName);
            prodName.setText(popularProduct.getName());

            Double rating = popularProduct.getRating();
            // A rating of 0 hides the stars but keeps their space. Otherwise each star gets the
            // rating minus its index minus one, and Utility.setStar decides how full it is; e.g.
            // 3.5 hands 3.5, 2.5, 1.5, 0.5 and -0.5 to the five stars.
            if (rating != 0) {
                rowView.findViewById(R.id.rating).setVisibility(View.VISIBLE);
                ImageView star = (ImageView) rowView.findViewById(R.id.star1);
                Utility.setStar(star, rating);
                star = (ImageView) rowView.findViewById(R.id.star2);
                Utility.setStar(star, rating - 1);
                star = (ImageView) rowView.findViewById(R.id.star3);
                Utility.setStar(star, rating - 2);
                star = (ImageView) rowView.findViewById(R.id.star4);
                Utility.setStar(star, rating - 3);
                star = (ImageView) rowView.findViewById(R.id.star5);
                Utility.setStar(star, rating - 4);
            } else {
                rowView.findViewById(R.id.rating).setVisibility(View.INVISIBLE);
            }

            // Same image rule as the other rows: an empty or "null" URL shows noimage, and
            // otherwise Picasso loads it while attached.
            String imageURL = popularProduct.getImageSource();
            if (!"".equals(imageURL)) {
                if(imageURL.equalsIgnoreCase("null")) {
                    productImage.setImageDrawable(getResources().getDrawable(R.drawable.noimage));
                } else {
                    if(getActivity() != null) {
                        Picasso.with(getActivity())
                                .load(popularProduct.getImageSource())
                                .placeholder(R.drawable.loading)
                                .into(productImage);
                    }
                }
            } else {
                productImage.setImageDrawable(getResources().getDrawable(R.drawable.noimage));
            }

            return rowView;
        }
    }

    /**
     * @class PopularCategoryAdapter
     * for holding the popular categories.
     */
    private class PopularCategoryAdapter extends BaseAdapter {
        /**
         * The map read by getView; its keys double as drawable names.
         */
        Map<String, Category> popularCategoriesMap;

        public PopularCategoryAdapter(Map<String, Category> popularCategoriesMap) {
            this.popularCategoriesMap = popularCategoriesMap;
        }
        @Override
        public int getCount() {
            return popularCategoriesMap.size();
        }
        @Override
        public Object getItem(int position) {
            // Items have no object and no id; the click handler finds the category itself through
            // the map.
            return null;
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (convertView == null) {
                v = inflater.inflate(R.layout.row_pattern_popular_category,null);
            }
            // The key at this position is found by counting through the key set, in the same order
            // the click handler walks the entries.
            Set<String> keys = popularCategoriesMap.keySet();
            Iterator<String> iterator = keys.iterator();
            String categoryName = "";
            int i = 0;
            while (iterator.hasNext()) {
                String key = iterator.next();
                if(i == position){
                    categoryName = key;
                    break;
                }
                i = i+1;
            }

            ImageView categoryImage = (ImageView) v.findViewById(R.id.categoryImage);
            // The category key is looked up as a drawable name in the app's package, so each
            // popular category needs a drawable of the same name; the image is set only while
            // attached.
            int resourceId = 0;
            if(getActivity() != null) {
                resourceId = getResources().getIdentifier(categoryName,
                        "drawable", getActivity().getPackageName());
                categoryImage.setImageDrawable(getResources().getDrawable(resourceId));
            }
            return v;
        }
    }

    /**
     * Called after hero products arrive: it hides the progress bar, refreshes the carousel,
     * appends one dot per product with the first one checked, and starts the auto-scroll with a
     * first step after 6000 ms.
     */
    public void updateHeroProductListView(){
        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
        ((BaseAdapter)heroProductListView.getAdapter()).notifyDataSetChanged();
        LinearLayout container = (LinearLayout) getView().findViewById(
            R.id.heroProductIndicator);
        // Dots are appended to whatever the container holds; HeroProductIndicatorManager rebuilds
        // them whenever their count and the product count differ.
        for (int i = 0; i < heroProductList.size(); i++) {
            View indicator = inflater.inflate(R.layout.indicator_circle, null);
            if (i == 0) {
                indicator.findViewById(R.id.circle).setBackgroundResource(
                    R.drawable.circle_checked);
            }
            container.addView(indicator);
        }

        // Start autoscroll of hero products.
        heroProductAutoScrollTimerTask = new HeroProductAutoScroll();
        heroProductAutoScrollTimer.schedule(heroProductAutoScrollTimerTask
            , 6000);
    }
    /**
     * Called after each popular page; the adapter reads the shared list, so a notify is enough.
     */
    public void updatePopularProductListView() {
        ((BaseAdapter)popularProductListView.getAdapter()).notifyDataSetChanged();
    }
    /**
     * Sets the category strip height from the new screen width: (width in pixels minus both
     * margins) / 5.308311, but at least 192 dp. For example, if the width minus margins is 1000 px
     * and 192 dp come to 192 px, the ratio gives about 188.4, so 192 is used.
     */
    public void rotationReLayout(Configuration newConfig) {
        int homePageMargin = (int) getResources().getDimension(R.dimen.home_page_margin);
        float minCategoryHeight = Utility.dpToPixel(192);
        float catnewWidth = Utility.dpToPixel(
                (newConfig.screenWidthDp)) - homePageMargin - homePageMargin;
        float categoryHeight = catnewWidth / 5.308311F;
        // Use at least the minimum category height
        if (minCategoryHeight >= categoryHeight) {
            categoryHeight = minCategoryHeight;
        }
        popularCategories.getLayoutParams().height = (int) categoryHeight;
        // The changed layout params apply only after requestLayout.
        popularCategories.requestLayout();
    }
    /**
     * The listener is attached only when an activity is present at call time, because its dialog
     * is built on the activity.
     */
    public void setClickListenerOnClearAllLastSeen(View v) {
        if(getActivity() != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Showing Warning for Clear All Products, Confirmation Dialog box.
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.setMessage(getResources().getString(R.string.clearAllWarning));

                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The section collapses first, then storage and the list are cleared
                            // and the adapter is notified, so the strip is empty if it shows
                            // again.
                            animateLstSnLyoutToInvisibility();
                            Utility.deleteAllFromRecentProducts();
                            lastSeenProductList.clear();
                            ((LastSeenProductAdapter)lastSeenProducts.getAdapter()).notifyDataSetChanged();
                        }
                    });

                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            });
        }
    }

    /**
     * Collapses the last-seen section: it is hidden at once, then its height shrinks from the
     * current height to 0 over 250 ms on tablets and 150 ms on phones, and at the end it is set to
     * GONE. Before Honeycomb the height drops to 0 at once.
     */
    public void animateLstSnLyoutToInvisibility() {
        lastSeenLayout.setVisibility(View.INVISIBLE);
        final ViewGroup.LayoutParams lp = lastSeenLayout.getLayoutParams();
        int actualHeight = lastSeenLayout.getHeight();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ValueAnimator anim = ValueAnimator.ofInt(actualHeight, 0);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }
                @Override
                public void onAnimationEnd(Animator animator) {
                    lp.height = 0;
                    lastSeenLayout.setLayoutParams(lp);
                    lastSeenLayout.setVisibility(View.GONE);
                }
                @Override
                public void onAnimationCancel(Animator animator) {
                }
                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            anim.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Each frame writes the animated height into the shared layout params and sets
                    // them again, so the layout is redone at that height.
                    lp.height = (Integer) valueAnimator.getAnimatedValue();
                    lastSeenLayout.setLayoutParams(lp);
                }
            });
            if (Utility.isTablet()) {
                anim.setDuration(250);
            } else {
                anim.setDuration(150);
            }
            anim.start();
        }else {
            lp.height = 0;
            lastSeenLayout.setLayoutParams(lp);
            lastSeenLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the product at pos from storage and from the list and notifies the adapter. After
     * the next layout, every child at index pos or above starts one view width to the right and
     * slides back over 300 ms, which fills the gap from the right.
     */
    private void animateItemRemoval(final int pos) {
        Utility.deleteFromRecentProducts(lastSeenProductList
            .get(pos));
        lastSeenProductList.remove(pos);
        ((LastSeenProductAdapter) lastSeenProducts.getAdapter()).notifyDataSetChanged();
        final ViewTreeObserver observer = lastSeenProducts.getViewTreeObserver();
        observer.addOnPreDrawListener(
            new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed as soon as it runs, so the slide happens once per removal and not on
                    // every later frame.
                    observer.removeOnPreDrawListener(this);
                    // Slide the items after the removed one in from the right.
                    View view;
                    for (int i = 0; i < lastSeenProducts.getChildCount();
                        i ++) {
                        view = lastSeenProducts.getChildAt(i);
                        if (i >= pos) {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                                view.setTranslationX(view.getWidth());
                                view.animate().setDuration(300).translationX(0);
                            }
                        }
                    }
                    // Returning true lets this frame draw, now showing the shifted children at
                    // their start position.
                    return true;
                }
            });
    }

    /** @class LastSeenProductAdapter
     * class to contain the recently viewed products by the user
     */
    private class LastSeenProductAdapter extends BaseAdapter {
        LastSeenProductAdapter() {
        }
        @Override
        public boolean hasStableIds() {
            return true;
        }
        /**
         * Reads the fragment's lastSeenProductList directly, so changes made elsewhere show after
         * notifyDataSetChanged.
         */
        public int getCount() {
            return lastSeenProductList.size();
        }
        public Object getItem(int position) {
            return null;
        }
        public long getItemId(int position) {
            return 0;
        }
        public View getView(int position, View view, ViewGroup parent)
        {
            // A recycled row is reused; only its name and image are set again below.
            View rowView = view;
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.row_pattern_last_seen_products,
                    null);
            }
            Product lastSeenProduct = lastSeenProductList.get(position);
            ImageView productImage = (ImageView) rowView
                .findViewById(R.id.productImage);
            TextView prodName = (TextView) rowView
                .findViewById(R.id.productName);
            prodName.setText(lastSeenProduct.getName());
            // Same image rule as the other rows: an empty or "null" URL shows noimage, and
            // otherwise Picasso loads it while attached.
            String imageURL = lastSeenProduct.getImageSource();
            if (!"".equals(imageURL)) {
                if(imageURL.equalsIgnoreCase("null")) {
                    productImage.setImageDrawable(getResources().getDrawable(R.drawable.noimage));
                } else {
                    if(getActivity() != null) {
                        Picasso.with(getActivity())
                                .load(lastSeenProduct.getImageSource())
                                .placeholder(R.drawable.loading)
                                .into(productImage);
                    }
                }
            } else {
                productImage.setImageDrawable(getResources().getDrawable(R.drawable.noimage));
            }

            return rowView;
        }
    }

    /**
     * Shows the text in a toast with the custom_toast_layout view, using the activity's own
     * inflater; without an attached activity nothing is shown.
     */
    public void showToastWithText(String text) {
        if (getActivity() != null) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View layout = inflater.inflate(R.layout.custom_toast_layout, null);

            TextView textView = (TextView) layout.findViewById(R.id.textView);
            textView.setText(text);

            Toast toast = new Toast(getActivity());
            toast.setView(layout);
            toast.show();
        }
    }
}
