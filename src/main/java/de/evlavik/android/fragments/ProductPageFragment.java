/*
 * Shows one product's detail page: a header block with image, name, rating, price, sponsored
 * seller and marketplace info, and below it a ListView whose rows switch between seller offers,
 * specifications and reviews according to selectedTab. onCreateView inflates the layout once and
 * keeps it in currentView. It then either renders the passed product straight away or fetches full
 * details through DataFetchUtility, whose completion classes finish by calling updateUI. An empty
 * list header sized to fullProductView, plus a scroll listener that moves fullProductView, keeps
 * the header block scrolling with the list until only mHeader's strip is left. Price alarm and
 * watch list actions go through WatchList, NotificationRestClient and WatchListChangeDispatcher,
 * and the fragment also registers with that dispatcher to refresh its own icons and alarm fields.
 */
package de.evlavik.android.fragments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.picasso.Picasso;

import de.evlavik.android.MainControllerActivity;
import de.evlavik.android.R;
import de.evlavik.android.dispatcher.WatchListChangeDispatcher;
import de.evlavik.android.external.SelectedTabDrawable;
import de.evlavik.android.external.UnselectedTabDrawable;
import de.evlavik.android.interfaces.FullProductDetailCompletion;
import de.evlavik.android.interfaces.NotificationCompletion;
import de.evlavik.android.interfaces.ReviewListCompletion;
import de.evlavik.android.interfaces.WatchListObserverable;
import de.evlavik.android.models.Product;
import de.evlavik.android.models.Radar;
import de.evlavik.android.models.Review;
import de.evlavik.android.models.Tag;
import de.evlavik.android.models.WatchList;
import de.evlavik.android.models.WatchedProduct;
import de.evlavik.android.utilities.DataFetchUtility;
import de.evlavik.android.utilities.NotificationRestClient;
import de.evlavik.android.utilities.Utility;
import de.evlavik.android.utilities.enums.ERROR_CODES;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductPageFragment extends Fragment implements WatchListObserverable {
    /**
     * Index of the list content in use, one of the *_TAB constants; it starts at 0, which is
     * SELLER_TAB. The adapter reads it on every getCount, getItemViewType and getView call, so any
     * change must be followed by refreshListView or a notifyDataSetChanged for the rows to match.
     */
    private int selectedTab;

    /**
     * Kept from the first onCreateView so the adapter can inflate rows later without a parent.
     */
    private LayoutInflater inflater;
    /**
     * Kept across onCreateView calls. When the same ptitleId comes back, this instance stays in
     * use so that reviews appended by paging are not lost. The fetch completions replace it with
     * the fetched product.
     */
    private Product product;
    private ListView productDataListView;

    /**
     * Root view, inflated only once. Later onCreateView calls detach it from its old parent and
     * return it again, so every findViewById in this class searches the same tree.
     */
    private View currentView;
    /**
     * Empty list header whose height copies fullProductView's, so the first real row starts below
     * the header block. It is created in the pre-draw listener, so it stays null until the list
     * has been drawn once. The graph and alarm animations resize it together with fullProductView.
     */
    private LinearLayout productListHeaderView;
    private View fullProductView;

    /**
     * Maps a list position to the height its row had when getScroll last saw it as the first
     * visible row. Positions never seen there add nothing to the scroll estimate.
     */
    private Dictionary<Integer, Integer> listViewItemHeights = new Hashtable<Integer, Integer>();
    private int scrollY;

    /**
     * Height of fullProductView at the first pre-draw. The price graph and price alarm panels add
     * their height on top of this base and return to it when they close.
     */
    private int initialHeaderViewHeight;
    private View mHeader;

    /**
     * Value handed back by the last ReviewCompletion and passed into the next
     * getProductReviewsList call.
     */
    private boolean productVarRevStarted;

    /**
     * True while the next page may be requested: at first, and again when a page completes with
     * more to load. It is set to false whenever a page is requested.
     */
    private boolean shouldLoadMoreReviews = true;
    /**
     * Number of the last review page requested. It starts at 1 and is pre-incremented before each
     * request, so the first load-more asks for page 2.
     */
    private int reviewPageNo = 1;

    private static final String SCREEN_NAME = "PRODUCT DETAIL SCREEN";

    /**
     * Data positions (header excluded) of review rows the user tapped to expand. getView reads it
     * because recycled rows would otherwise reappear with the expanded or collapsed state of
     * whatever row last used them.
     */
    private HashSet<Integer> expandedReviewKeeper;

    /**
     * Values stored in selectedTab. The adapter honours PRICE_GRAPH_TAB only when
     * Utility.isTablet() is true; otherwise that tab gives zero rows.
     */
    private static final int SELLER_TAB = 0;
    private static final int PRODUCT_DETAIL_TAB = 1;
    private static final int REVIEW_TAB = 2;
    private static final int PRICE_GRAPH_TAB = 3;

    /**
     * Set by the shipping-costs switch row. It picks the comparator key for the tag sort and which
     * price each seller row shows.
     */
    private boolean sortByShippingCosts;

    /**
     * Values that determineFirstTagBg writes into the adapter's colorFlag.
     */
    private static final int TRANSPARENT_COLOR = 0;
    private static final int GRAY_COLOR = 1;

    /**
     * Set for good once hideProgressBar has run. After that showProgressBar does nothing, so the
     * delayed runnable in onStart cannot show the spinner again over data that is already on
     * screen.
     */
    private boolean isProgressBarDismissed;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this
     * constructor has to stay. All state comes from getArguments() in onCreateView.
     */
    public ProductPageFragment() {

    }

    /**
     * Builds the page only on the first call. The branches are: no product argument means fetch by
     * ptitleId; a tablet deep link or an offer-only product is rendered at once; the same ptitleId
     * as the retained product reuses it and fetches only when tags are missing; any other product
     * replaces it, clears its tags and fetches. Tablet layout tweaks and observer registration run
     * on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (currentView == null) {

            expandedReviewKeeper = new HashSet<Integer>();
            currentView = inflater.inflate(R.layout.activity_product_page, container, false);
            this.inflater = inflater;

            // getArguments() must be non-null here. The "product" entry may be absent, and then
            // the "ptitleId" string argument is used instead.
            Product incomingProduct = (Product) getArguments().getSerializable("product");

            if(incomingProduct != null) {
                Utility.saveToRecentProducts(incomingProduct);
            }

            if (incomingProduct == null) {
                // no product passed in: fetch the full product by its ptitleId

                DataFetchUtility.getFullProductDetail(getArguments().getString("ptitleId"), new DataCompletionForDeepLink());

            } else {
                // either deep link to an offer only product
                // offer only product
                // a productDetail data fetched
                // or a productDetail data not yet fetched
                if(Utility.isTablet() && getArguments().getBoolean("isDeepLink")) {

                    product = incomingProduct;
                    Utility.saveToRecentProducts(product);

                    // The product is made WatchList's current product only when it is already in
                    // the watch list. The same check appears in every branch that renders a
                    // product and in both fetch completions.
                    if(WatchList.getInstance(getContext()).isProductInWatchList(product.getPtitleId())) {
                        WatchList.getInstance(getContext()).setCurrentProduct(product);
                    }

                    // setInitialUI runs first because it hides the price and offer count. updateUI
                    // then fills in everything else and makes those two visible again.
                    setInitialUI();
                    updateUI();

                } else if (incomingProduct.getIsOfferOnly()) {

                    product = incomingProduct;

                    if(WatchList.getInstance(getContext()).isProductInWatchList(product.getPtitleId())) {
                        WatchList.getInstance(getContext()).setCurrentProduct(product);
                    }

                    setInitialUI();
                    updateUI();
                } else if (product != null && product.getPtitleId().equals(incomingProduct.getPtitleId())) {
                    // This is the case when the view is resumed

                    // incoming product will not be null. Need to keep the same reference to the product as otherwise
                    // reviews loaded via pagination will be lost

                    // Means pdp data not yet loaded

                    if(product.getTags() == null) {
                        // Only tablets show the spinner here. On phones onStart posts a delayed
                        // runnable that shows it.
                        if(Utility.isTablet()) {
                            showProgressBar();
                        }

                        // The brief info (name, rating, review count) is drawn right away from
                        // what the product already holds. DataCompletion later calls only
                        // updateUI.
                        setInitialUI();

                        DataFetchUtility.getFullProductDetail(product.getPtitleId().toString(), new DataCompletion());
                    } else {
                        // means pdp data alr loaded
                        setInitialUI();

                        updateUI();
                    }

                } else {

                    // A different product replaces the retained one. Setting its tags to null
                    // marks the details as not loaded yet, and that is the check the same-product
                    // branch makes when this view is created again.
                    product = incomingProduct;
                    // new product selected. Set pdp data as null
                    product.setTags(null);

                    if(Utility.isTablet()) {
                        showProgressBar();
                    }

                    setInitialUI();

                    DataFetchUtility.getFullProductDetail(product.getPtitleId().toString(), new DataCompletion());
                }
            }

        } else {
            // A view can have only one parent, and the container adds the returned view again, so
            // the cached root is detached first. Without this, adding it would throw
            // IllegalStateException.
            if (currentView.getParent() != null) {
                ((ViewGroup)currentView.getParent()).removeView(currentView);
            }
        }

        // adjustLayouts receives the current configuration so the tablet side weights match the
        // orientation at creation time.
        if(Utility.isTablet()) {
            adjustLayoutForTablet();
            adjustLayouts(getResources().getConfiguration());
        }

        // Registered on every onCreateView and removed in onDestroy; the dispatcher callbacks
        // below update the icons and alarm fields only for this product's ptitleId.
        WatchListChangeDispatcher.getInstance().addObserver(this);

        return currentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        WatchListChangeDispatcher.getInstance().removeObserver(this);
    }



    /**
     * Wires the product ListView: sets the adapter, adds the click handler once tags are known,
     * installs the sticky header on the first pre-draw, and adds the scroll listener that moves
     * fullProductView. updateUI calls it after the tabs and the header content are set up.
     */
    private void initialiseListViewWithStickyHeader() {

        fullProductView = currentView.findViewById(R.id.fullProductView);
        mHeader = currentView.findViewById(R.id.mHeader);
        productDataListView = (ListView)  currentView.findViewById(R.id.listView);

        productDataListView.setAdapter(new ProductDataListAdapter());
        if (product.getTags() != null) {
            productDataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {


                    // Position 0 is the empty header view, so clicks on it are ignored and pos - 1
                    // converts a list position to a data index.
                    if(pos == 0) return;
                    if(selectedTab == SELLER_TAB) {
                        // If the tap lands beyond the last tag (for example on the disclaimer row,
                        // whose data index equals the tag count), an alert is shown instead of
                        // opening a shop page.
                        if (product.getTags().size() <= pos-1) {
                            Utility.alertDialogBox(ERROR_CODES.NO_PRODUCT_TAGS, getActivity());
                            return;
                        }

                        // product.getTags() may have been re-sorted in place by the shipping-costs
                        // switch. The adapter reads the same list, so the index still matches the
                        // row the user sees.
                        Tag tag = product.getTags().get(pos - 1);

                        Utility.logGoogleAnalyticsEvent("Zum Shop", "PRODUCT_DETAILS", "CLICK", tag.getTagId(), SCREEN_NAME, getActivity());

                        Bundle bundle = new Bundle();

                        // If getURLFromClickPath throws IndexOutOfBoundsException, the bundle gets
                        // the fixed fallback Link and no TagId; the other fields are filled as
                        // usual.
                        try {
                            bundle.putSerializable("Link", DataFetchUtility.URLMap.getURLFromClickPath(tag.getClickPath()));
                            bundle.putSerializable("TagId", tag.getTagId());
                        } catch (IndexOutOfBoundsException e) {
                            bundle.putSerializable("Link", "https://www.shop.example/oops");
                        }

                        bundle.putSerializable("Message", getResources().getString(R.string.siteLoadingText));

                        if (getActivity() != null) {
                            ((MainControllerActivity) getActivity()).insertFragment(WebViewFragment.class, bundle);
                        }

                    } else if (selectedTab == REVIEW_TAB){

                        // Review tab: the tapped row is expanded in place and its data index is
                        // stored, so getView keeps it expanded when the row is bound again. A max
                        // of 1000 lines serves as no practical limit.
                        View reviewRow = Utility.getViewByPositionFromListView(pos, productDataListView);
                        // The load-more row has no review text to expand.
                        if (reviewRow.findViewById(R.id.description) == null) return;
                        expandedReviewKeeper.add(pos - 1);
                        // Get text view if text view is trunkated
                        TextView reviewTextTV = (TextView) reviewRow.findViewById(R.id.description);
                        reviewTextTV.getHeight();
                        reviewTextTV.setMaxLines(1000);
                        reviewTextTV.measure(View.MeasureSpec.makeMeasureSpec(reviewTextTV.getWidth(), View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        reviewTextTV.getMeasuredHeight();
                    }
                }
            });
        }
        // The header is added only once. A pre-draw listener is used because fullProductView's
        // height is known only after layout. The adapter is removed and set again around
        // addHeaderView because older platforms accept header views only before an adapter is set.
        if (productDataListView.getHeaderViewsCount() == 0) {
            productDataListView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @SuppressWarnings("deprecation")
                @Override
                public boolean onPreDraw() {
                    if (getActivity() != null) {
                        productListHeaderView = new LinearLayout(getActivity());
                    }

                    // The header copies fullProductView's height, so the list leaves exactly that
                    // much room above its first real row.
                    productListHeaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, fullProductView.getHeight()));
                    initialHeaderViewHeight = fullProductView.getHeight();

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        productDataListView.setAdapter(null);
                        productDataListView.addHeaderView(productListHeaderView);
                        productDataListView.setAdapter(new ProductDataListAdapter());
                    } else {
                        productDataListView.setAdapter(null);
                        productDataListView.addHeaderView(productListHeaderView);
                        productDataListView.setAdapter(new ProductDataListAdapter());
                    }
                    productDataListView.getViewTreeObserver().removeOnPreDrawListener(this);
                    // After removing itself, the listener returns false to cancel this frame, so
                    // the next draw already includes the header and the new adapter.
                    return false;
                }
            });
        }

        // The header block follows the list by setting Y to padding minus scrollY until scrollY
        // passes height minus padding minus mHeader's height, then it stops. Example with padding
        // 0, height 600 and mHeader 100: at scroll 300 Y is -300; at scroll 550 the limit 500 is
        // passed and Y stays at -500, so the bottom 100 px remain on screen.
        productDataListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                scrollY = getScroll();

                if (-scrollY >= -fullProductView.getHeight() + ((View) fullProductView.getParent()).getPaddingTop() + mHeader.getHeight()) {
                    ViewHelper.setY(fullProductView, -scrollY + ((View)fullProductView.getParent()).getPaddingTop());
                } else {
                    ViewHelper.setY(fullProductView, -fullProductView.getHeight() + ((View)fullProductView.getParent()).getPaddingTop() + mHeader.getHeight() + ((View)fullProductView.getParent()).getPaddingTop());
                }
            }
        });

    }

    /**
     * ListView exposes no total scroll offset, so it is estimated as the first child's hidden part
     * plus the cached heights of all earlier positions. Example: first visible position 2 with top
     * -40, cached heights 600 and 120 for positions 0 and 1, gives 760. Returns 0 while the list
     * has no children.
     */
    private int getScroll() {
        View firstChild = productDataListView.getChildAt(0);

        if (firstChild == null) {
            return 0;
        }

        int scrollY = -firstChild.getTop();
        // The height is recorded before the sum, so the current first row is known by the time a
        // later scroll moves past it.
        listViewItemHeights.put(productDataListView.getFirstVisiblePosition(), firstChild.getHeight());
        for (int i = 0; i < productDataListView.getFirstVisiblePosition(); ++i) {
            if (listViewItemHeights.get(i) != null) scrollY += listViewItemHeights.get(i);
        }

        return scrollY;
    }

    /**
     * Fills only what the product carries before full details arrive; onCreateView can call it
     * before a fetch completes.
     */
    private void setInitialUI() {


        // set image of price graph tab's icon
        Utility.setImageTint(getActivity(), (ImageView) currentView.findViewById(R.id.price_graph_icon), R.attr.bg_color_2);

        intializeBriefProductInfo();
    }

    /**
     * Draws name, rating and review count, and keeps price and offer count hidden until updateUI
     * shows them.
     */
    private void intializeBriefProductInfo() {

        //should be called only when request is sent and the response is awaited
        setNumberOfOffers(false);
        setPrice(false);

        // for orders from some particular brands.
        if(product.getIsNew() && product.getNumTags() == 0){
            View view = currentView.findViewById(R.id.ab);
            view.setVisibility(View.GONE);

            view = currentView.findViewById(R.id.price);
            view.setVisibility(View.GONE);

            view = currentView.findViewById(R.id.price_fractnl_part);
            view.setVisibility(View.GONE);

            view = currentView.findViewById(R.id.currnc_symb);
            view.setVisibility(View.GONE);

            view = currentView.findViewById(R.id.briefInfoLL);
            view.setVisibility(View.GONE);

            view = currentView.findViewById(R.id.priceDisclmr);
            view.setVisibility(View.GONE);


            view = currentView.findViewById(R.id.newProductDescriptionView);


            view.setVisibility(View.VISIBLE);
        }

        TextView productName_tv = (TextView) currentView.findViewById(R.id.productName);
        productName_tv.setText(product.getName());

        // Each star gets the rating minus its index, so a rating of 3.5 passes 3.5, 2.5, 1.5, 0.5
        // and -0.5 to stars one to five. A rating of 0 leaves the rating view as the layout
        // defines it.
        if (product.getRating() != 0) {
            currentView.findViewById(R.id.rating).setVisibility(View.VISIBLE);
            Utility.setStar((ImageView) currentView.findViewById(R.id.star1), product.getRating());
            Utility.setStar((ImageView) currentView.findViewById(R.id.star2), product.getRating() - 1);
            Utility.setStar((ImageView) currentView.findViewById(R.id.star3), product.getRating() - 2);
            Utility.setStar((ImageView) currentView.findViewById(R.id.star4), product.getRating() - 3);
            Utility.setStar((ImageView) currentView.findViewById(R.id.star5), product.getRating() - 4);
        }

        // The count goes into the brcktTxt format string; with no reviews the text is cleared.
        if(product.getNumReviews() > 0){
            TextView numReviews_tv = (TextView) currentView.findViewById(R.id.numReviews);
            String bracketedText = getResources().getString(R.string.brcktTxt, product.getNumReviews());
            numReviews_tv.setText(bracketedText);

        } else {
            TextView numReviews_tv = (TextView) currentView.findViewById(R.id.numReviews);
            numReviews_tv.setText("");
        }
    }

    /**
     * INVISIBLE (not GONE) keeps the label's space while it is hidden, so the layout does not
     * shift when updateUI shows it.
     */
    private void setNumberOfOffers(boolean show) {

        TextView numSellers_tv;

        numSellers_tv = (TextView) currentView.findViewById(R.id.numSellers);
        if(!show) {
            numSellers_tv.setVisibility(View.INVISIBLE);
        } else {
            numSellers_tv.setVisibility(View.VISIBLE);
            String bracketedSellerTxt =  getResources().getString(R.string.brcktTxtNumSellers, product.getNumTags());

            numSellers_tv.setText(bracketedSellerTxt);
        }
    }

    /**
     * When shown, price, fraction and currency are formatted from the lowest price. If the
     * fragment is detached, the method returns before making priceRL visible.
     */
    private void setPrice(boolean show) {

        View view;

        view = currentView.findViewById(R.id.priceRL);
        if(!show) {
            view.setVisibility(View.INVISIBLE);
        } else {

            if(getActivity() == null) return;

            // dynamically setting price and currency to ui
            TextView price = (TextView) currentView.findViewById(R.id.price);
            TextView price_fractnl_part = (TextView) currentView.findViewById(R.id.price_fractnl_part);
            TextView currency = (TextView) currentView.findViewById(R.id.currnc_symb);


            Utility.setGTPriceStyleFormat(getActivity(), product.getLowestPrice(), currency, price, price_fractnl_part);
            view.setVisibility(View.VISIBLE);

        }

    }


    /**
     * Runs once a product with full details is held: it builds the tabs, images, sponsored and
     * marketplace views and the list, then shows price and offer count and refreshes the list.
     * Price graph, price alarm and watch list controls are set up only when the lowest price is
     * above 0 and the product is not offer-only.
     */
    private void updateUI() {
        // The mismatch is only logged; initialiseTabs then disables the review tab because reviews
        // are null.
        if (product.getNumReviews() > 0 && product.getReviews() == null) {
            Utility.logUnexpectedBehaviourException("ERROR : Number of reviews is greater than 0 but reviews are null.\nName = " + product.getName() + "\nPTitleId = " + product.getPtitleId() + "\nProductId = " + product.getProductId());
        }

        // Hiding here also sets isProgressBarDismissed, so the delayed spinner from onStart cannot
        // come back afterwards.
        hideProgressBar();

        initialiseTabs();

        initialiseProductImages();

        initialiseSponsoredSellerView();

        initialiseMarktPlaceInfo();

        initialiseListViewWithStickyHeader();

        if (product.getLowestPrice() > 0 && !product.getIsOfferOnly()) {
            initialisePriceGraphView();
            initialisePriceAlarmView();
            initialiseWatchList();
        }

        // Must run after initialiseListViewWithStickyHeader, because it reads the adapter that
        // method sets.
        determineFirstTagBg();

        // select product details tab if the product is an order for some particular brands
        if(!product.getIsNew()) {
            selectedTab = SELLER_TAB;
        } else if(product.getNumTags() == 0) {
            selectedTab = PRODUCT_DETAIL_TAB;
        }

        setPrice(true);
        setNumberOfOffers(true);
        // Rebinds the rows for the chosen tab and resets the scroll state and the header position.
        refreshListView();
    }

    private void showProgressBar() {
        ProgressBar progressBar = (ProgressBar) currentView.findViewById(R.id.progressBar);
        // Does nothing once the bar has been dismissed.
        if(!isProgressBarDismissed) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressBar() {
        ProgressBar progressBar = (ProgressBar) currentView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        isProgressBarDismissed = true;
    }

    /**
     * An empty image source or the literal text "null" gives the noimage drawable. Any other value
     * is loaded by Picasso with the loading placeholder, but only while the fragment is attached.
     */
    private void initialiseProductImages() {
        String imageSource = product.getImageSource();
        ImageView productImage = (ImageView) currentView.findViewById(R.id.productImage);

        if (!"".equals(imageSource)) {
            if (imageSource.equalsIgnoreCase("null")) {
                productImage.setImageDrawable(getResources().getDrawable(R.drawable.noimage));
            } else {
                if (getActivity() != null) {
                    Picasso.with(getActivity()).load(imageSource).placeholder(R.drawable.loading).into(productImage);
                }
            }
        } else {
            productImage.setImageDrawable(getResources().getDrawable(R.drawable.noimage));
        }

    }

    /**
     * Shows the sponsored tag's logo, price, base price and shipping text, and opens its shop page
     * in a WebViewFragment on tap. Without a sponsored tag the view is hidden. A base price equal
     * to the text "null" in any case is shown as empty.
     */
    private void initialiseSponsoredSellerView() {
        final Tag tag = product.getSponsoredTag();

        View view = currentView.findViewById(R.id.sponsoredSellerView);

        if(tag != null) {
            ImageView sellerImage = (ImageView) view.findViewById(R.id.ssIV);
            if(tag.getImagePath() != null && tag.getImagePath().length() > 0) {
                sellerImage.setVisibility(View.VISIBLE);
                if (getActivity() != null) {
                    Picasso.with(getActivity()).load(tag.getImagePath()).placeholder(null).into(sellerImage);
                }
            } else {
                sellerImage.setVisibility(View.GONE);
            }

            TextView sellerPrice = (TextView) view.findViewById(R.id.ss_price);
            TextView sellerPriceFP = (TextView) view.findViewById(R.id.ss_price_fractnl_part);
            TextView sellerPriceCurr = (TextView) view.findViewById(R.id.ss_currnc_symb);
            TextView sellerBasePrice = (TextView) view.findViewById(R.id.ss_baseprice);

            if(getActivity() != null) {
                Utility.setGTPriceStyleFormat(getActivity(), tag.getPrice(), sellerPriceCurr, sellerPrice, sellerPriceFP);
            }



            String basePrice = tag.getBasePrice();
            if(!basePrice.equalsIgnoreCase("null")) {
                sellerBasePrice.setText(basePrice);
            } else {
                sellerBasePrice.setText("");
            }


            TextView sellerShipping = (TextView) view.findViewById(R.id.ss_shipping);
            sellerShipping.setText(tag.getShippingText());


            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utility.logGoogleAnalyticsEvent("", "PRODUCT_DETAILS", "CLICK", null, SCREEN_NAME, getActivity());

                    Bundle bundle = new Bundle();

                    // Unlike the list's seller click, this path has no fallback link for an
                    // exception from getURLFromClickPath.
                    bundle.putSerializable("Link", DataFetchUtility.URLMap.getURLFromClickPath(tag.getClickPath()));
                    bundle.putSerializable("TagId", tag.getTagId());
                    bundle.putSerializable("Message", getResources().getString(R.string.siteLoadingText));

                    if (getActivity() != null) {
                        ((MainControllerActivity) getActivity()).insertFragment(WebViewFragment.class, bundle);
                    }
                }
            });

            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Runs only when the product has a marketplace click-out or an image click-out. The
     * marketplace one wins for the text, the seller logo and the sponsored view's target. An image
     * click-out also hides the image disclaimer, and it makes the product image itself clickable
     * only when there is no marketplace click-out.
     */
    private void initialiseMarktPlaceInfo() {

        /**** disclaimer ***/
        ImageView productImageContainer = (ImageView) currentView.findViewById(R.id.productImage);
        TextView imageDisclaimer = (TextView) currentView.findViewById(R.id.imageDisclaimer);


        /**** marketplace ****/
        if(product.getMarketPlaceClickOut() != null || product.getImageClickOut() != null) {

            LinearLayout sponsoredImageView = (LinearLayout) currentView.findViewById(R.id.sponsoredImageView);
            TextView sponsoredImageText = (TextView) currentView.findViewById(R.id.sponsoredImageText);
            ImageView marketPlaceSellerLogoImage = (ImageView) currentView.findViewById(R.id.sponsoredImageOfSeller);
            LinearLayout sponsoredImageSellersLayout = (LinearLayout) currentView.findViewById(R.id.sponsoredImageSellersView);
            TextView imageContainerText = (TextView) currentView.findViewById(R.id.imageAnzeige);

            sponsoredImageView.setVisibility(View.VISIBLE);

            if(product.getImageClickOut() != null) {
                imageDisclaimer.setVisibility(View.GONE);
            }

            if(product.getMarketPlaceClickOut() != null) {
                String price = Utility.localisedPrice(product.getMarketPlacePrice());
                String sellerLogoSrc = product.getMarketPlaceSellerLogo();

                // The text is the fixed German prefix plus the localised marketplace price, for
                // example "...oder ab " followed by the formatted price.
                sponsoredImageText.setText("..." + "oder ab " + price);

                marketPlaceSellerLogoImage.setVisibility(View.VISIBLE);
                sponsoredImageSellersLayout.setVisibility(View.VISIBLE);

                if(getActivity() != null) {
                    Picasso.with(getActivity()).load(sellerLogoSrc).placeholder(R.drawable.loading) .into(marketPlaceSellerLogoImage);
                }
            } else if (product.getImageClickOut() != null){
                sponsoredImageText.setText(product.getImageText());

                imageContainerText.setVisibility(View.VISIBLE);
            }

            // Whichever click-out was chosen above also becomes the target of the whole sponsored
            // image view.
            String clickPath = null;

            if(product.getMarketPlaceClickOut() != null) {
                clickPath = product.getMarketPlaceClickOut();
            } else if(product.getImageClickOut() != null){
                final String imageClickOut = product.getImageClickOut();

                productImageContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("Link", DataFetchUtility.URLMap.getURLFromClickPath(imageClickOut));
                        bundle.putSerializable("Message", "Seite wird geladen");

                        if (getActivity() != null) {
                            ((MainControllerActivity) getActivity()).insertFragment(WebViewFragment.class, bundle);
                        }
                    }
                });
                clickPath = imageClickOut;
            }

            if(clickPath != null) {
                final String clickOutFromImageContainer = clickPath;

                sponsoredImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("Link", DataFetchUtility.URLMap.getURLFromClickPath(clickOutFromImageContainer));
                        bundle.putSerializable("Message", "Seite wird geladen");

                        if (getActivity() != null) {
                            ((MainControllerActivity) getActivity()).insertFragment(WebViewFragment.class, bundle);
                        }
                    }
                });
            }
        }
    }

    /**
     * Highlights the starting tab, then disables and greys out any tab without data: details
     * without specs, sellers without tags, reviews when the count is 0 or the list is null. An
     * enabled tab's listener sets selectedTab, restyles the tabs and refreshes the list.
     */
    private void initialiseTabs() {

        TextView tab1 = (TextView) currentView.findViewById(R.id.tab1TV);
        TextView tab2 = (TextView) currentView.findViewById(R.id.tab2TV);
        TextView tab3 = (TextView) currentView.findViewById(R.id.tab3TV);

        // A product that is not new, or a new product with tags, starts on the seller tab; a new
        // product with null tags starts on details.
        if(!product.getIsNew()) {
            selectTab(SELLER_TAB);
        } else if (product.getTags() == null) {
            // for orders from some particular brands, the default preselected tab is details tab
            selectTab(PRODUCT_DETAIL_TAB);
        } else {
            selectTab(SELLER_TAB);
        }

        if (product.getSpecs() == null || product.getSpecs().length() == 0) {
            tab2.setTextColor(  Utility.getColorFromAttribute(getActivity() , R.attr.bg_color_2));
            tab2.setEnabled(false);
        } else {
            tab2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedTab = PRODUCT_DETAIL_TAB;
                    selectTab(selectedTab);
                    refreshListView();
                }
            });
        }

        if (product.getTags() == null || product.getTags().size() == 0) {
            tab1.setTextColor(Utility.getColorFromAttribute(getActivity(), R.attr.bg_color_2));
            tab1.setEnabled(false);

        } else {
            tab1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedTab = SELLER_TAB;
                    selectTab(selectedTab);
                    refreshListView();
                }
            });
        }

        if (product.getNumReviews() == 0 || product.getReviews() == null) {
            tab3.setTextColor(Utility.getColorFromAttribute(getActivity(), R.attr.bg_color_2));
            tab3.setEnabled(false);

        } else {
            tab3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedTab = REVIEW_TAB;
                    selectTab(selectedTab);
                    refreshListView();
                }
            });
        }


    }

    /**
     * Swaps the local references so that tab1 always names the selected view, then gives it the
     * selected colours and the other two the unselected ones. For REVIEW_TAB, tab1 becomes tab3TV,
     * tab2 becomes tab1TV and tab3 becomes tab2TV. A disabled tab keeps its grey text but still
     * gets a background.
     */
    private void selectTab(int tab) {
        int selectedTabBGColor = Utility.getColorFromAttribute(getActivity(), R.attr.bg_color_1);
        int unselectedTabBGColor = Utility.getColorFromAttribute(getActivity(), R.attr.bg_color_4);

        TextView tab1 = (TextView) currentView.findViewById(R.id.tab1TV);
        TextView tab2 = (TextView) currentView.findViewById(R.id.tab2TV);
        TextView tab3 = (TextView) currentView.findViewById(R.id.tab3TV);

        SelectedTabDrawable selectedTabDrawable = new SelectedTabDrawable(selectedTabBGColor);
        UnselectedTabDrawable unselectedTabDrawable = new UnselectedTabDrawable(unselectedTabBGColor);

        // tab1 ends up holding the selected tab
        switch (tab) {
            case SELLER_TAB:
                // nothing to do here.
                break;
            case PRODUCT_DETAIL_TAB:
                TextView hTab = tab1;
                tab1 = tab2;
                tab2 = hTab;
                break;
            // The default case covers REVIEW_TAB and any other value, including PRICE_GRAPH_TAB.
            default:
                hTab = tab1;
                tab1 = tab3;
                tab3 = tab2;
                tab2 = hTab;
                break;
        }

        if(tab1.isEnabled()) {
            tab1.setTextColor(Utility.getColorFromAttribute(getActivity(), R.attr.text_color_1));
        }
        if(tab2.isEnabled()) {
            tab2.setTextColor(Utility.getColorFromAttribute(getActivity(), R.attr.text_color_4));
        }
        if(tab3.isEnabled()) {
            tab3.setTextColor(Utility.getColorFromAttribute(getActivity(), R.attr.text_color_4));
        }
        tab1.setBackground(selectedTabDrawable);
        tab2.setBackground(unselectedTabDrawable);
        tab3.setBackground(unselectedTabDrawable);

    }

    /**
     * Wires the price alarm panel. setUIForPriceAlarm first syncs the switch and the wanted price
     * from WatchList. Touching the price field when no alarm exists turns one on. Confirming a new
     * price updates an existing alarm. The switch creates or deletes the alarm, and the icon opens
     * or closes the panel.
     */
    private void initialisePriceAlarmView() {
        setUIForPriceAlarm();

        final Switch priceAlarmSwitch = (Switch) currentView.findViewById(R.id.priceAlarmSwitch);
        final EditText wantedPriceET = (EditText) currentView.findViewById(R.id.wantedPriceET);

        wantedPriceET.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
               if(MotionEvent.ACTION_UP == event.getAction()) {
                   if(!WatchList.getInstance(getContext()).hasPriceAlarm(product.getPtitleId())) {
                       enablePriceAlarm(new AtomicBoolean(false), priceAlarmSwitch);
                   }
               }

                // Returning false lets the EditText also handle the touch, so it still gains focus
                // and opens the keyboard.
                return false;
            }
        });

        wantedPriceET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {

                    String priceTxt = v.getText().toString();



                    // Every rejection shows an alert and puts back getLatestWantedPrice(). The
                    // input must be at least 1 and no more than the lowest price. Example: with a
                    // lowest price of 240, 250 is rejected and 240 is accepted.
                    if (priceTxt != null && priceTxt.length() < 1) {
                        Utility.alertDialogBox(ERROR_CODES.TARGET_PRICE_NOT_PROVIDED, getContext());
                        wantedPriceET.setText(getLatestWantedPrice() + "");
                        return false;
                    }

                    final int newPriceInt = Integer.valueOf(priceTxt);

                    if (newPriceInt < 1) {
                        Utility.alertDialogBox(ERROR_CODES.TARGET_PRICE_LOWER_THAN_ONE_EURO, getContext());
                        wantedPriceET.setText(getLatestWantedPrice() + "");
                        return false;
                    }

                    if (newPriceInt > product.getLowestPrice()) {
                        Utility.alertDialogBox(ERROR_CODES.TARGET_PRICE_TOO_HIGH, getContext());
                        wantedPriceET.setText(getLatestWantedPrice() + "");
                        return false;
                    }

                    // update the target price of an existing price alarm
                    WatchedProduct watchedProduct = WatchList.getInstance(getContext()).getWatchedProduct(product.getPtitleId());

                    // Only an alarm that already exists is updated here; without a radar nothing
                    // is sent. The radar's price is changed locally before the server answers.
                    if (watchedProduct != null && watchedProduct.getRadar() != null) {
                        watchedProduct.getRadar().setPrice(newPriceInt);

                        NotificationRestClient.upsert(watchedProduct, new NotificationCompletion() {
                            @Override
                            public void complete(String radarId) {
                                // The server may return a new alert id, so it replaces the stored
                                // one before the local target price is saved and the change is
                                // dispatched.
                                watchedProduct.getRadar().setPriceAlertId(radarId);
                                WatchList.getInstance(getContext()).setTargetPriceForId(newPriceInt, product.getPtitleId());
                                WatchListChangeDispatcher.getInstance().targetPriceChanged(product.getPtitleId());
                            }

                            @Override
                            public void error(ERROR_CODES errorCode) {
                                Utility.alertDialogBox(errorCode, getContext());
                            }
                        });
                    }
                }

                // The action is never reported as consumed, so the keyboard's default handling of
                // the action still takes place.
                return false;
            }
        });
        priceAlarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed is true only while the user is touching the switch. The programmatic
                // setChecked calls in setUIForPriceAlarm and the error handlers therefore return
                // here without starting requests.
                if(!buttonView.isPressed()) return;

                // A mutable holder the anonymous callbacks can change; its value is passed on to
                // enablePriceAlarmElements.
                final AtomicBoolean priceAlarmStatus = new AtomicBoolean(false);

                if (isChecked) {

                    enablePriceAlarm(priceAlarmStatus, priceAlarmSwitch);

                } else {

                    // Unchecking deletes the alarm on the server. Only on success is the radar
                    // cleared from the stored watched product and saved again. On failure the
                    // switch and the status text go back to active.
                    NotificationRestClient.delete(WatchList.getInstance(getContext()).getWatchedProduct(product.getPtitleId()), new NotificationCompletion() {
                        @Override
                        public void complete(String radarId) {

                            WatchedProduct watchedProduct = WatchList.getInstance(getContext()).getWatchedProduct(product.getPtitleId());
                            if(watchedProduct != null) {
                                watchedProduct.setRadar(null);
                                WatchList.getInstance(getContext()).addWatchedProductToWatchList(watchedProduct);
                            }

                            WatchListChangeDispatcher.getInstance().targetPriceDeleted(product.getPtitleId());
                        }

                        @Override
                        public void error(ERROR_CODES errorCode) {
                            Utility.alertDialogBox(errorCode, getContext());

                            priceAlarmSwitch.setChecked(true);
                            priceAlarmStatus.set(true);
                            enablePriceAlarmElements(priceAlarmStatus.get());
                        }
                    });
                }
            }
        });

        ImageView priceAlarmIcon = (ImageView) currentView.findViewById(R.id.price_alarm_icon);
        priceAlarmIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The graph panel is closed at once, so only one extra panel adds height to the
                // header at a time.
                closeGraphView(false);


                final LinearLayout priceAlarmContainer = (LinearLayout) currentView.findViewById(R.id.priceAlarmContainer);

                if (priceAlarmContainer.getVisibility() == View.GONE) {

                    Utility.logGoogleAnalyticsEvent("Start notification of the product", "ProductDetail", "Touch", product.getPtitleId(), SCREEN_NAME, getActivity());


                    // The panel grows from 1 px to 220 dp while the list header and
                    // fullProductView grow by the same amount from initialHeaderViewHeight.
                    // Example: base 600 px and target 660 px; at interpolatedTime 0.5 the panel is
                    // 330 px and both views are 930 px. At 1 the exact target is used, so
                    // truncation leaves no gap.
                    final int targetHeight = Utility.dpToPixel(220);
                    priceAlarmContainer.getLayoutParams().height = 1;
                    priceAlarmContainer.setVisibility(View.VISIBLE);

                    Animation expandAnimation = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            priceAlarmContainer.getLayoutParams().height = (interpolatedTime == 1) ? targetHeight : (int)(targetHeight * interpolatedTime);

                            int baseHeight = initialHeaderViewHeight;
                            if(interpolatedTime == 1) {
                                productListHeaderView.getLayoutParams().height = baseHeight + targetHeight;
                                fullProductView.getLayoutParams().height = baseHeight + targetHeight;
                            } else {
                                productListHeaderView.getLayoutParams().height = baseHeight + (int)(targetHeight * interpolatedTime);
                                fullProductView.getLayoutParams().height = baseHeight + (int)(targetHeight * interpolatedTime);
                            }

                            priceAlarmContainer.requestLayout();
                            fullProductView.requestLayout();
                            productListHeaderView.requestLayout();

                        }

                        @Override
                        public boolean willChangeBounds() {
                            return true;
                        }
                    };

                    // The millisecond duration is the value Utility.dpToPixel returns for 150.
                    expandAnimation.setDuration(Utility.dpToPixel(150));
                    expandAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    priceAlarmContainer.startAnimation(expandAnimation);
                } else {
                    // If the panel is open, the icon closes it with the collapse animation.
                    closePriceAlarm(true);
                }
            }
        });

        priceAlarmIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Turning on an alarm first needs the device's Firebase instance-id token. Without one the
     * switch is unchecked and an alert is shown. With one, the existing watched product is reused
     * or a new one is created, and a Radar with the price suggestion and token is attached before
     * the upsert. On success the alert id is stored and the product is saved to the watch list. On
     * failure the radar is removed and the switch unchecked.
     */
    private void enablePriceAlarm(final AtomicBoolean priceAlarmStatus, final Switch priceAlarmSwitch) {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful() || task.getResult() == null) {
                            Log.w("Crashlytics", "getInstanceId for token failed", task.getException());
                            Utility.alertDialogBox(ERROR_CODES.NO_DEVICE_TOKEN, getContext());

                            priceAlarmSwitch.setChecked(false);
                            priceAlarmStatus.set(false);
                            enablePriceAlarmElements(priceAlarmStatus.get());

                            return;
                        }
                        final String deviceToken = task.getResult().getToken();

                        WatchedProduct watchedProduct = WatchList.getInstance(getContext()).getWatchedProduct(product.getPtitleId());
                        // Records whether the watched product was created here, so
                        // watchListEntryAdded is dispatched only for a product that was not in the
                        // list before.
                        final AtomicBoolean newWatchedProduct = new AtomicBoolean(false);
                        if (watchedProduct == null) {
                            watchedProduct = new WatchedProduct(product);
                            newWatchedProduct.set(true);
                        }


                        watchedProduct.setRadar(new Radar(product.getPriceSuggestion(), deviceToken));
                        final WatchedProduct finalWatchedProduct = watchedProduct;
                        NotificationRestClient.upsert(watchedProduct, new NotificationCompletion() {
                            @Override
                            public void complete(String radarId) {
                                finalWatchedProduct.getRadar().setPriceAlertId(radarId);
                                WatchList.getInstance(getContext()).addWatchedProductToWatchList(finalWatchedProduct);

                                if (newWatchedProduct.get()) {
                                    WatchListChangeDispatcher.getInstance().watchListEntryAdded(product.getPtitleId());
                                }

                                WatchListChangeDispatcher.getInstance().targetPriceChanged(product.getPtitleId());
                            }

                            @Override
                            public void error(ERROR_CODES errorCode) {

                                Utility.alertDialogBox(errorCode, getContext());

                                finalWatchedProduct.setRadar(null);
                                priceAlarmSwitch.setChecked(false);
                                priceAlarmStatus.set(false);
                                enablePriceAlarmElements(priceAlarmStatus.get());
                            }
                        });
                    }
                });
    }

    /**
     * Changes only the enabled state of the euro label and the status text; the switch itself is
     * set by the callers.
     */
    private void enablePriceAlarmElements(boolean enable) {

        TextView wantedPriceEuroTV = (TextView) currentView.findViewById(R.id.wantedPriceEuroTV);
        wantedPriceEuroTV.setEnabled(enable);

        TextView wantedPriceStatusTV = (TextView) currentView.findViewById(R.id.wantedPriceStatusTV);

        if(enable) {
            wantedPriceStatusTV.setText(R.string.wantedPriceActiveStatus);
        } else {
            wantedPriceStatusTV.setText(R.string.wantedPriceInactiveStatus);
        }
    }


    /**
     * Closes the price alarm panel, instantly or by shrinking it from 220 dp to 0 while the header
     * views shrink back to initialHeaderViewHeight. It returns at once when the panel is already
     * GONE. At interpolatedTime 1 the panel becomes GONE with height 0.
     */
    private void closePriceAlarm(boolean withAnimation) {
        final LinearLayout priceAlarmContainer = (LinearLayout) currentView.findViewById(R.id.priceAlarmContainer);
        if (priceAlarmContainer.getVisibility() == View.GONE) return;



        if (!withAnimation) {
            priceAlarmContainer.setVisibility(View.GONE);
            priceAlarmContainer.getLayoutParams().height = 0;

            int baseHeight = this.initialHeaderViewHeight;

            productListHeaderView.getLayoutParams().height = baseHeight;
            fullProductView.getLayoutParams().height = baseHeight;

            priceAlarmContainer.requestLayout();
            fullProductView.requestLayout();
            productListHeaderView.requestLayout();

            return;
        }

        final int initialHeight = Utility.dpToPixel(220);

        Animation collapseAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    priceAlarmContainer.setVisibility(View.GONE);
                    priceAlarmContainer.getLayoutParams().height = 0;

                    int baseHeight = initialHeaderViewHeight;

                    productListHeaderView.getLayoutParams().height = baseHeight;
                    fullProductView.getLayoutParams().height = baseHeight;

                } else {
                    // Example: at interpolatedTime 0.25 with a 660 px panel and base 600, the
                    // panel is 495 px and the header views are 1095 px.
                    priceAlarmContainer.getLayoutParams().height =  initialHeight - (int)(initialHeight * interpolatedTime);

                    int baseHeight = initialHeaderViewHeight;

                    productListHeaderView.getLayoutParams().height = baseHeight + initialHeight - (int)(initialHeight * interpolatedTime);
                    fullProductView.getLayoutParams().height = baseHeight + initialHeight - (int)(initialHeight * interpolatedTime);


                }

                priceAlarmContainer.requestLayout();
                fullProductView.requestLayout();
                productListHeaderView.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        collapseAnimation.setDuration(Utility.dpToPixel(150));
        priceAlarmContainer.startAnimation(collapseAnimation);
    }

    /**
     * Sets the watch list icon from the stored state and toggles membership on tap. Removing a
     * product that has a price alarm first deletes the alarm on the server and removes the product
     * only on success. Removing one without an alarm, or adding one, changes WatchList at once and
     * dispatches the change.
     */
    private void initialiseWatchList() {
        final ImageView watchListIcon = (ImageView) currentView.findViewById(R.id.watchlist_icon);

        watchListIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(WatchList.getInstance(getContext()).isProductInWatchList(product.getPtitleId())) {
                    WatchedProduct deleteProduct = WatchList.getInstance(getContext()).getWatchedProduct(product.getPtitleId());

                    if(deleteProduct.getRadar() != null) {
                        // the product has a price alarm which has to be deleted as well

                        NotificationRestClient.delete(deleteProduct, new NotificationCompletion() {
                            @Override
                            public void complete(String radarId) {

                                WatchList.getInstance(getContext()).removeProductFromWatchList(product.getPtitleId());
                                WatchListChangeDispatcher.getInstance().watchListEntryRemoved(product.getPtitleId());
                                WatchListChangeDispatcher.getInstance().targetPriceDeleted(product.getPtitleId());

                            }

                            @Override
                            public void error(ERROR_CODES errorCode) {

                                // On failure the product stays in the list, so the icon is set
                                // again from WatchList's current state.
                                Utility.alertDialogBox(errorCode, getContext());

                                if(WatchList.getInstance(getContext()).isProductInWatchList(product.getPtitleId())) {
                                    watchListIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_watchlist_active_icon, null));
                                } else {
                                    watchListIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_watchlist_inactive_icon, null));
                                }

                            }
                        });
                    } else {
                        WatchList.getInstance(getContext()).removeProductFromWatchList(product.getPtitleId());

                        WatchListChangeDispatcher.getInstance().watchListEntryRemoved(product.getPtitleId());
                    }

                } else {
                    WatchList.getInstance(getContext()).addProductToWatchList(product);

                    WatchListChangeDispatcher.getInstance().watchListEntryAdded(product.getPtitleId());
                }
            }
        });
        if(WatchList.getInstance(getContext()).isProductInWatchList(product.getPtitleId())) {
            watchListIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_watchlist_active_icon, null));
        } else {
            watchListIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_watchlist_inactive_icon, null));
        }

        watchListIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the graph icon and loads the chart image for this ptitleId from the host named by the
     * evlavik.chartHost system property, or from the default host. The remaining setup, including
     * the click handler, runs only while the fragment is attached. A tap opens the panel after
     * closing the price alarm at once, or closes the graph with animation.
     */
    private void initialisePriceGraphView() {
        ImageView priceGraphIcon = (ImageView) currentView.findViewById(R.id.price_graph_icon);
        priceGraphIcon.setVisibility(View.VISIBLE);

        final ImageView priceGraph = (ImageView) currentView.findViewById(R.id.priceGraph);
        priceGraph.setVerticalScrollBarEnabled(false);
        priceGraph.setHorizontalScrollBarEnabled(false);

        if (getActivity() != null) {
            // The system property evlavik.chartHost points the chart at another host (the stand-in server).
            Picasso.with(getActivity()).load(System.getProperty("evlavik.chartHost", "http://images.shop.example") + "/charts/createcharts.asp?pid=" + product.getPtitleId()).placeholder(R.drawable.loading).into(priceGraph);

            Utility.setImageTint(getActivity(), priceGraphIcon, R.attr.bg_color_1);

            priceGraphIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePriceAlarm(false);
                    View priceGraphContainer = currentView.findViewById(R.id.priceGraphContainer);

                    if (priceGraphContainer.getVisibility() == View.GONE) {

                        // The icon keeps this tint while the graph is open; closeGraphView puts
                        // back bg_color_1.
                        Utility.setImageTint(getActivity(), (ImageView) v, R.attr.bg_color_6);
                        // The chart image stays hidden while the panel grows and appears in
                        // onAnimationEnd, so it is never drawn squeezed into a partly open panel.
                        priceGraph.setVisibility(View.GONE); // will turned on when anim finishes
                        Utility.logGoogleAnalyticsEvent("Graph Open", "ProductDetail", "Touch", product.getPtitleId(), SCREEN_NAME, getActivity());


                        final int targetHeight = Utility.dpToPixel(220);
                        priceGraphContainer.getLayoutParams().height = 1;
                        priceGraphContainer.setVisibility(View.VISIBLE);

                        priceGraphContainer.getLayoutParams().height = targetHeight;

                        Animation expandAnimation = new Animation() {
                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                // The same growth as the price alarm panel: the container goes to
                                // 220 dp while both header views grow from initialHeaderViewHeight
                                // by the same amount.
                                priceGraphContainer.getLayoutParams().height = (interpolatedTime == 1) ? targetHeight : (int)(targetHeight * interpolatedTime);

                                int baseHeight = initialHeaderViewHeight;
                                if(interpolatedTime == 1) {
                                    productListHeaderView.getLayoutParams().height = baseHeight + targetHeight;
                                    fullProductView.getLayoutParams().height = baseHeight + targetHeight;
                                } else {
                                    productListHeaderView.getLayoutParams().height = baseHeight + (int)(targetHeight * interpolatedTime);
                                    fullProductView.getLayoutParams().height = baseHeight + (int)(targetHeight * interpolatedTime);
                                }

                                priceGraphContainer.requestLayout();
                                fullProductView.requestLayout();
                                productListHeaderView.requestLayout();

                            }

                            @Override
                            public boolean willChangeBounds() {
                                return true;
                            }
                        };

                        expandAnimation.setDuration(Utility.dpToPixel(150));
                        expandAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                priceGraph.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        priceGraphContainer.startAnimation(expandAnimation);
                    } else {
                        Utility.logGoogleAnalyticsEvent("Graph Close", "ProductDetail", "Touch", product.getPtitleId(), SCREEN_NAME, getActivity());
                        closeGraphView(true);
                    }
                }
            });
        }
    }

    /**
     * Closes the graph panel. It resets the icon tint and hides the chart image before collapsing,
     * and returns at once when the panel is already GONE. Without animation every height is reset
     * in one step; with it, the panel shrinks from 220 dp to 0 in step with the header views.
     */
    private void closeGraphView(boolean withAnimation) {
        final View priceGraphContainer = currentView.findViewById(R.id.priceGraphContainer);
        if (priceGraphContainer.getVisibility() == View.GONE) return;

        ImageView priceGraphIcon = (ImageView) currentView.findViewById(R.id.price_graph_icon);
        ImageView priceGraph = (ImageView) currentView.findViewById(R.id.priceGraph);

        Utility.setImageTint(getActivity(), priceGraphIcon, R.attr.bg_color_1);
        priceGraph.setVisibility(View.GONE);

        if (!withAnimation) {
            priceGraphContainer.setVisibility(View.GONE);
            priceGraphContainer.getLayoutParams().height = 0;

            int baseHeight = this.initialHeaderViewHeight;


            productListHeaderView.getLayoutParams().height = baseHeight;
            fullProductView.getLayoutParams().height = baseHeight;

            priceGraphContainer.requestLayout();
            fullProductView.requestLayout();
            productListHeaderView.requestLayout();

            return;
        }

        final int initialHeight = Utility.dpToPixel(220);

        Animation collapseAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    priceGraphContainer.setVisibility(View.GONE);
                    priceGraphContainer.getLayoutParams().height = 0;


                    int baseHeight = initialHeaderViewHeight;
                    productListHeaderView.getLayoutParams().height = baseHeight;
                    fullProductView.getLayoutParams().height = baseHeight;
                } else {
                    priceGraphContainer.getLayoutParams().height =  initialHeight - (int)(initialHeight * interpolatedTime);

                    int baseHeight = initialHeaderViewHeight;

                    productListHeaderView.getLayoutParams().height = baseHeight + initialHeight - (int)(initialHeight * interpolatedTime);
                    fullProductView.getLayoutParams().height = baseHeight + initialHeight - (int)(initialHeight * interpolatedTime);

                }

                priceGraphContainer.requestLayout();
                fullProductView.requestLayout();
                productListHeaderView.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        collapseAnimation.setDuration(Utility.dpToPixel(150));
        priceGraphContainer.startAnimation(collapseAnimation);
    }

    /**
     * Supplies the rows for the chosen tab, reading product and selectedTab directly; the data
     * lives in product, not in the adapter. The ListView wraps it in a HeaderViewListAdapter once
     * the header is added, so callers unwrap it before calling notifyDataSetChanged.
     */
    private class ProductDataListAdapter extends BaseAdapter {
        /**
         * Set by determineFirstTagBg to GRAY_COLOR for an even tag count and TRANSPARENT_COLOR for
         * an odd one.
         */
        int colorFlag;

        /**
         * Seller rows are the tags plus one disclaimer row, and spec rows match the specs array
         * length. Reviews add a load-more row while numReviews plus numVariantReviews exceeds the
         * loaded count. Example: 12 + 3 reviews with 10 loaded gives 11 rows, the last one the
         * load-more row.
         */
        public int getCount() {

            if(product == null)
                return 0;

            if(Utility.isTablet() && selectedTab == PRICE_GRAPH_TAB) {
                return 1;
            }

            if(selectedTab == SELLER_TAB) {
                return (product.getTags() != null) ?
                        product.getTags().size() + 1 : 0;
            } else if(selectedTab == PRODUCT_DETAIL_TAB) {
                if (product.getSpecs() == null) {
                    return 0;
                } else {
                    return product.getSpecs().length();
                }

            } else if(selectedTab == REVIEW_TAB) {
                if(product.getReviews() == null)
                    return 0;
                else if ((product.getNumReviews() + product.getNumVariantReviews()) > product.getReviews().size())
                    return product.getReviews().size() + 1;
                else
                    return product.getReviews().size();
            }

            return 0;
        }

        /**
         * The click listener works from positions and product data, so no item objects or ids are
         * returned.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * ListView recycles views per type, and every type must be below this count. The types are
         * 0 seller offer, 1 spec, 2 review, 3 no reviews or no price points, 4 load-more, 5 price
         * graph, 6 shipping-costs tag and 7 disclaimer.
         */
        @Override
        public int getViewTypeCount() {
            return 8;
        }

        @Override
        public int getItemViewType(int position) {
            if(selectedTab == SELLER_TAB) {
                // The position equal to the tag count is the disclaimer row counted by getCount's
                // + 1.
                if(position == product.getTags().size()) {
                    return 7;
                } else {
                    if(product.getTags().get(position).getTagId() == -1) {
                        // Views with Id -1 are for shipping costs
                        return 6;
                    } else {
                        return 0;
                    }
                }

            } else if(selectedTab == PRODUCT_DETAIL_TAB) {
                return 1;
            } else if(selectedTab == REVIEW_TAB) {
                // A review count of 0 gives type 3, which getView binds as the plain no-reviews
                // text row.
                if(product.getNumReviews() == 0) {
                    return 3;
                } else if (((product.getNumReviews() + product.getNumVariantReviews()) > product.getReviews().size()) && (position == product.getReviews().size())) {
                    return 4;
                } else {
                    return 2;
                }
            } else if (Utility.isTablet() && selectedTab == PRICE_GRAPH_TAB) {
                if(product.getPricePoints() == null || product.getPricePoints().size() == 0) {
                    return 3;
                } else {
                    return 5;
                }
            } else {
                return super.getItemViewType(position);
            }
        }

        /**
         * Binds a row for the current tab. A convertView is reused only for a position of the same
         * view type, so its layout matches what getItemViewType reported.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View row;

            if(selectedTab == SELLER_TAB) {

                if (position == product.getTags().size()) {

                    // The disclaimer row is inflated anew on every bind and needs no data.
                    row = inflater.inflate(R.layout.price_disclmr_view_pp, null);

                } else {

                    final Tag tag = product.getTags().get(position);

                    if (convertView == null) {
                        // A tag with id -1 is the pseudo-row with the offer count and the
                        // shipping-costs switch. It sits inside the tag list, so the count shown
                        // is the size minus one; 8 tags give "7 Angebote".
                        if(tag.getTagId() == -1) {
                            row = inflater.inflate(R.layout.row_pattern_shipping_costs, null);
                        } else {
                            row = inflater.inflate(R.layout.row_pattern_onlinepreise_new, null);
                        }

                    } else {
                        row = convertView;
                    }

                    if(tag.getTagId() == -1) {
                        // -1 is the tag id of the fake tag
                        // if isShippingCosts then sort the tags by shipping costs

                        TextView numberOfTags = (TextView) row.findViewById(R.id.numberOfTagsTV);

                        int numberOfTagsReal = product.getTags().size() - 1;

                        numberOfTags.setText(numberOfTagsReal + " Angebote");

                        Switch shippingCostsSwitch = (Switch) row.findViewById(R.id.shippingCostsSwitch);

                        // The listener is set again each time the row is bound. It sorts the
                        // shared tag list in place by price with or without shipping and redraws,
                        // so the seller click handler's pos - 1 index still matches the new order.
                        shippingCostsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if(!buttonView.isPressed()) return;

                                sortByShippingCosts = isChecked;
                                Collections.sort(product.getTags(), new Comparator<Tag>() {
                                    @Override
                                    public int compare(Tag t1, Tag t2) {
                                        if(sortByShippingCosts) {
                                            return t1.getPriceWithShippingCost().compareTo(t2.getPriceWithShippingCost());
                                        } else {
                                            return t1.getPrice().compareTo(t2.getPrice());
                                        }
                                    }
                                });

                                notifyDataSetChanged();
                            }
                        });



                    } else {

                        /** Set marketing hints if available **/
                        TextView availableEEK = (TextView) row.findViewById(R.id.basePriceEEKTV);

                        String basePrice = tag.getBasePrice();
                        String eek = tag.getEnergyEfficiencyClass();


                        // Energy class and base price count as absent when null, empty or the text
                        // "null". Both present gives "basePrice eek"; one present gives just that
                        // value; neither hides the view.
                        boolean hasEEK = (eek != null && !"".equals(eek) && !eek.equalsIgnoreCase("null"));
                        boolean hasBasePrice = (basePrice != null && !"".equals(basePrice) && !basePrice.equalsIgnoreCase("null"));

                        if (!hasEEK && !hasBasePrice) {
                            availableEEK.setVisibility(View.GONE);
                        } else {
                            availableEEK.setVisibility(View.VISIBLE);
                            if(hasBasePrice) {
                                availableEEK.setText(basePrice);
                            }

                            if(hasEEK) {
                                if(hasBasePrice) {
                                    availableEEK.setText(basePrice + " " + eek);
                                } else {
                                    availableEEK.setText(eek);
                                }

                            }
                        }


                        /** Set marketing hints if available End **/




                        /** Seller Image **/
                        ImageView sellerImage = (ImageView) row.findViewById(R.id.sellerImageIV);
                        if (tag.getImagePath() != null && tag.getImagePath().length() > 0) {
                            sellerImage.setVisibility(View.VISIBLE);
                            if (getActivity() != null) {
                                Picasso.with(getActivity()).load(tag.getImagePath()).placeholder(null).into(sellerImage);
                            }
                        } else {
                            // INVISIBLE keeps the logo's space, so seller names stay aligned
                            // whether or not a logo exists.
                            sellerImage.setVisibility(View.INVISIBLE);
                        }
                        /** Seller Image End**/

                        // key ~ heading
                        TextView tagName = (TextView) row.findViewById(R.id.productNameBySellerTV);
                        tagName.setText(tag.getTagName());


                        /** Number of available product for selected Merchant **/
                        TextView available = (TextView) row.findViewById(R.id.availableTV);

                        View stockStatusImage = row.findViewById(R.id.availableIV);
                        // The availability view's background must be a GradientDrawable for this
                        // cast to succeed; mutated, so each row keeps its own colour.
                        GradientDrawable stockStatusImageDrawable = (GradientDrawable) stockStatusImage.getBackground().mutate();
                        available.setText(tag.getAvailableNorm());

                        // Stock status ids 0 to 3 each set a fixed colour on this row's mutated
                        // background. Any other id leaves the colour the drawable already had.
                        if (tag.getStockStatusId() == 1) {
                            stockStatusImageDrawable.setColor(Color.parseColor("#68DC00"));
                        } else if (tag.getStockStatusId() == 2) {
                            stockStatusImageDrawable.setColor(Color.parseColor("#BDF384"));
                        } else if (tag.getStockStatusId() == 3) {
                            stockStatusImageDrawable.setColor(Color.parseColor("#999999"));
                        } else if (tag.getStockStatusId() == 0) {
                            stockStatusImageDrawable.setColor(Color.parseColor("#F90000"));
                        }
                        /** Number of available product for selected Merchant **/



                        /** Shipping cost for Merchant **/
                        TextView shippingView = (TextView) row.findViewById(R.id.shippingTV);
                        shippingView.setText("Versand: " + tag.getShippingText());

                        /** Shipping cost for Merchant End**/


                        /** Price display value **/
                        TextView price = (TextView) row.findViewById(R.id.priceTV);
                        TextView price_fractnl_part = (TextView) row.findViewById(R.id.priceFractionalPartTV);
                        TextView currency = (TextView) row.findViewById(R.id.currencySymbolTV);

                        if(getActivity() != null) {
                            // The shown price follows sortByShippingCosts, so it matches the order
                            // the switch produced.
                            Utility.setGTPriceStyleFormat(getActivity(), sortByShippingCosts ? tag.getPriceWithShippingCost() : tag.getPrice(), currency, price, price_fractnl_part);
                        }
                    }
                }

            } else if (selectedTab == PRODUCT_DETAIL_TAB) {
                // The analytics event is logged each time a spec row is bound, not once per tab
                // visit.
                Utility.logGoogleAnalyticsEvent("Viewed description of product", "PRODUCT_DETAILS", "CLICK", null, SCREEN_NAME, getActivity());

                if (convertView == null) {
                    row = inflater.inflate(R.layout.row_pattern_product_specs_new, null);
                } else {
                    row = convertView;
                }
                TextView heading = (TextView) row.findViewById(R.id.subSpecHeader);
                TextView spec = (TextView) row.findViewById(R.id.subSpecData);

                // A spec with a non-empty value other than the text "null" shows its name and
                // value. Otherwise its nested "specs" array is listed as "name :  value" lines
                // under the name. Example: nested specs Weight 2 kg and Width 30 cm give two lines
                // below the heading.
                JSONObject subSpec = product.getSpecs().optJSONObject(position);
                if(subSpec != null && subSpec.length() > 0) {
                    String value = subSpec.optString("value");
                    if (!value.equalsIgnoreCase("null") && !value.isEmpty()) {
                        heading.setText(subSpec.optString("name"));
                        spec.setText(subSpec.optString("value") + "\n");

                    } else {

                        heading.setText(subSpec.optString("name"));

                        String subSpecsData = "";
                        JSONArray subSpecs = subSpec.optJSONArray("specs");
                        for (int i = 0; i < subSpecs.length(); i++) {
                            JSONObject nestedSpec = subSpecs.optJSONObject(i);
                            subSpecsData += nestedSpec.optString("name") + " :  " + nestedSpec.optString("value") + "\n";
                            spec.setText(subSpecsData);
                        }

                    }
                }

            } else if(selectedTab == REVIEW_TAB) {
                Utility.logGoogleAnalyticsEvent("Viewed reviews of product", "PRODUCT_DETAILS", "CLICK", null, SCREEN_NAME, getActivity());

                if (convertView == null) {


                    // Without reviews a single platform text row shows the no-reviews message.
                    if (product.getNumReviews() == 0 || product.getReviews() == null) {
                        row = inflater.inflate(android.R.layout.simple_list_item_1, null);

                    } else {
                        // The load-more row shows a spinner and returns before any review binding,
                        // since it has no review fields.
                        if (((product.getNumReviews() + product.getNumVariantReviews()) > product.getReviews().size()) && (position == product.getReviews().size())) {
                            row = inflater.inflate(R.layout.progress_bar_layout, null);
                            ProgressBar reviewProgressBar = (ProgressBar) row.findViewById(R.id.progressBar2);
                            reviewProgressBar.setVisibility(View.VISIBLE);


                            // The load-more row requests the next page when inflated, unless one is
                            // still on its way. reviewPageNo is pre-incremented, so the first extra
                            // page requested is 2.
                            if(shouldLoadMoreReviews)
                                DataFetchUtility.getProductReviewsList(++reviewPageNo, product, new ReviewCompletion(), productVarRevStarted);
                            shouldLoadMoreReviews = false;

                            return row;
                        } else {
                            row = inflater.inflate(R.layout.row_pattern_bewertungen_new, null);
                        }
                    }

                } else {
                    row = convertView;
                }

                // The same request as above, for a recycled load-more row; shouldLoadMoreReviews
                // stays false until ReviewCompletion opens it again.
                if (((product.getNumReviews() + product.getNumVariantReviews()) > product.getReviews().size()) && (position == product.getReviews().size())) {
                    if(shouldLoadMoreReviews) {
                        // flag avoids repeated calls to the backend for the same page
                        DataFetchUtility.getProductReviewsList(++reviewPageNo, product, new ReviewCompletion(), productVarRevStarted);

                        shouldLoadMoreReviews = false;
                    }
                    return row;
                }



                if (product.getNumReviews() == 0 || product.getReviews() == null) {
                    TextView text = (TextView) row.findViewById(android.R.id.text1);
                    text.setText(getResources().getString(R.string.noReviewsFound));
                    text.setTextSize(17);

                    if (getActivity() != null) {
                        text.setTextColor(Utility.getColorFromAttribute(getActivity(), R.attr.text_color_2));
                    }


                } else {

                    Review review = product.getReviews().get(position);

                    Double rating = review.getRating();
                    TextView titleTV = (TextView) row.findViewById(R.id.reviewTitle);
                    TextView descriptionTV = (TextView) row.findViewById(R.id.description);

                    // Expansion state comes from expandedReviewKeeper, so a recycled row shows
                    // 1000 or 3 lines according to its own position.
                    if (expandedReviewKeeper.contains(position)) {
                        descriptionTV.setMaxLines(1000);
                    } else {
                        descriptionTV.setMaxLines(3);
                    }

                    TextView authorTV = (TextView) row.findViewById(R.id.author);
                    TextView reviewDateTV = (TextView) row.findViewById(R.id.reviewDate);
                    ImageView reviewImage = (ImageView) row.findViewById(R.id.review_img);
                    TextView reviewDisclaimerTV = (TextView) row.findViewById(R.id.reviewDisclaimer);
                    LinearLayout ratingLL = (LinearLayout) row.findViewById(R.id.rating);

                    if (getActivity() != null) {
                        descriptionTV.setTextColor(Utility.getColorFromAttribute(getActivity(), R.attr.text_color_4));
                    }

                    // Entries whose author is "SimilarProduct" show only their text on a different
                    // background, with date, rating, title, author and disclaimer hidden.
                    if (!review.getAuthor().equalsIgnoreCase("SimilarProduct")) {
                        reviewDateTV.setVisibility(View.VISIBLE);
                        ratingLL.setVisibility(View.VISIBLE);
                        titleTV.setVisibility(View.VISIBLE);
                        authorTV.setVisibility(View.VISIBLE);

                        String reviewDisclaimerTxt = review.getReviewDisclaimer();
                        if (reviewDisclaimerTxt != null && !reviewDisclaimerTxt.isEmpty()) {
                            reviewDisclaimerTV.setVisibility(View.VISIBLE);
                            reviewDisclaimerTV.setText(reviewDisclaimerTxt);
                        } else {
                            reviewDisclaimerTV.setVisibility(View.GONE);
                        }

                        titleTV.setText(review.getTitle());

                        // Dates are written as two-digit day, two-digit month and four-digit year,
                        // separated by dots.
                        DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");


                        authorTV.setText(review.getAuthor());
                        reviewDateTV.setText(dateFormat.format(review.getDate()));
                        Utility.setStar((ImageView) row.findViewById(R.id.star1), rating);
                        Utility.setStar((ImageView) row.findViewById(R.id.star2), rating - 1);
                        Utility.setStar((ImageView) row.findViewById(R.id.star3), rating - 2);
                        Utility.setStar((ImageView) row.findViewById(R.id.star4), rating - 3);
                        Utility.setStar((ImageView) row.findViewById(R.id.star5), rating - 4);

                        if(rating > 0) {
                            reviewImage.setVisibility(View.VISIBLE);
                        } else {
                            reviewImage.setVisibility(View.GONE);
                        }

                        // The rating picks one of five images by threshold: above 4 gives tiger_5,
                        // above 3 tiger_4, and so on down to above 0 for tiger_1. A rating of 3.2
                        // shows tiger_4, and 0 hides the image.
                        if (rating > 4) {
                            reviewImage.setImageDrawable(getResources().getDrawable(R.drawable.tiger_5, null));
                        } else if (rating > 3) {
                            reviewImage.setImageDrawable(getResources().getDrawable(R.drawable.tiger_4, null));
                        } else if (rating > 2) {
                            reviewImage.setImageDrawable(getResources().getDrawable(R.drawable.tiger_3, null));
                        } else if (rating > 1) {
                            reviewImage.setImageDrawable(getResources().getDrawable(R.drawable.tiger_2, null));
                        } else if (rating> 0) {
                            reviewImage.setImageDrawable(getResources().getDrawable(R.drawable.tiger_1, null));
                        }

                        if (getActivity() != null) {
                            row.setBackgroundColor(Utility.getColorFromAttribute(getActivity(), R.attr.bg_color_4));
                        }
                    } else {
                        reviewImage.setVisibility(View.GONE);

                        reviewDateTV.setVisibility(View.GONE);
                        ratingLL.setVisibility(View.GONE);
                        titleTV.setVisibility(View.GONE);
                        reviewDisclaimerTV.setVisibility(View.GONE);
                        authorTV.setVisibility(View.GONE);

                        if (getActivity() != null) {
                            row.setBackgroundColor(Utility.getColorFromAttribute(getActivity(), R.attr.bg_color_2));
                            descriptionTV.setTextColor(Utility.getColorFromAttribute(getActivity(), R.attr.text_color_4));
                        }

                        // The plain text row gets 10 px of padding above and below its text.
                        descriptionTV.setPadding(0, 10, 0, 10);
                    }

                    descriptionTV.setText(review.getReview());

                }


            } else {
                // For any other tab, including the tablet price graph tab, the convertView is
                // returned without binding.
                row = convertView;
            }

            return row;
        }
    }


    /**
     * Handles a page of reviews. It stores varRevStarted for the next request, and when more pages
     * remain it appends reviewList to product's reviews and reopens shouldLoadMoreReviews, so the
     * load-more row can ask for the next page. When no more remain the flag stays false and
     * reviewList is not appended. The adapter is notified in both cases.
     */
    private class ReviewCompletion implements ReviewListCompletion {
        public void complete(List<Review> reviewList, boolean shouldLoadMore, boolean varRevStarted){
            productVarRevStarted = varRevStarted;

            if(productDataListView.getAdapter() instanceof HeaderViewListAdapter) {
                ((ProductDataListAdapter) ((HeaderViewListAdapter) productDataListView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
            } else {
                ((ProductDataListAdapter) productDataListView.getAdapter()).notifyDataSetChanged();
            }


            if (shouldLoadMore) {
                product.getReviews().addAll(reviewList);

                if(selectedTab == REVIEW_TAB) {
                    if(productDataListView.getAdapter() instanceof HeaderViewListAdapter) {
                        ((ProductDataListAdapter) ((HeaderViewListAdapter) productDataListView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                    } else {
                        ((ProductDataListAdapter) productDataListView.getAdapter()).notifyDataSetChanged();
                    }

                }
                shouldLoadMoreReviews = true;
            } else {

                shouldLoadMoreReviews = false;

                if(selectedTab == REVIEW_TAB) {
                    if(productDataListView.getAdapter() instanceof HeaderViewListAdapter) {
                        ((ProductDataListAdapter) ((HeaderViewListAdapter) productDataListView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                    } else {
                        ((ProductDataListAdapter) productDataListView.getAdapter()).notifyDataSetChanged();
                    }
                }
            }

        }

        /**
         * An error leaves shouldLoadMoreReviews false, so the load-more row sends no further
         * request.
         */
        public void error(ERROR_CODES errorCode) {

        }

    }

    /**
     * Completion for a fetch started without a product argument. Nothing was drawn for this
     * product yet, so it runs setInitialUI and then updateUI. It returns without changes when the
     * fragment is no longer attached.
     */
    private class DataCompletionForDeepLink implements FullProductDetailCompletion {
        public void complete(Product fetchedProduct) {
            if(getActivity() == null) return;

            product = fetchedProduct;

            if(WatchList.getInstance(getContext()).isProductInWatchList(product.getPtitleId())) {
                WatchList.getInstance(getContext()).setCurrentProduct(product);
            }

            Utility.saveToRecentProducts(product);

            // set the UI for the product here for this case
            setInitialUI();
            updateUI();
        }

        public void error(ERROR_CODES errorCode) {


            // The failure is logged as an analytics event either way; the alert appears only while
            // an activity is attached.
            Utility.logGoogleAnalyticsEvent("Product Detail fetch unsuccessful", "ERRORS", "NETWORK_CALL_FAILED", null, SCREEN_NAME, getActivity());

            if(getActivity() != null) {
                Utility.alertDialogBox(errorCode, getActivity());
            }
        }
    }

    /**
     * Completion for a fetch whose brief info setInitialUI already drew, so only updateUI runs
     * after the product is replaced.
     */
    private class DataCompletion implements FullProductDetailCompletion {
        public void complete(Product fetchedProduct) {
            if(getActivity() == null) return;

            product = fetchedProduct;

            if(WatchList.getInstance(getContext()).isProductInWatchList(product.getPtitleId())) {
                WatchList.getInstance(getContext()).setCurrentProduct(product);
            }

            updateUI();
        }

        public void error(ERROR_CODES errorCode) {


            Utility.logGoogleAnalyticsEvent("Product Detail fetch unsuccessful", "ERRORS", "NETWORK_CALL_FAILED", null, SCREEN_NAME, getActivity());

            if(getActivity() != null) {
                Utility.alertDialogBox(errorCode, getActivity());
            }
        }
    }

    /**
     * On phones the activity is marked as transitioning, and after 500 ms the navigation bar is
     * hidden and the spinner shown. If updateUI has already run, isProgressBarDismissed keeps the
     * spinner hidden. Tablets skip all of this.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(!Utility.isTablet()) {

            if(getActivity() != null) {
                ((MainControllerActivity) getActivity()).setIsTransitioning();
            }

            Handler handler = new Handler();

            Runnable delayrunnable = new Runnable() {
                @Override
                public void run() {
                    if(getActivity() != null) {
                        ((MainControllerActivity)getActivity()).showNavigationBar(false);
                    }
                    showProgressBar();
                }
            };

            handler.postDelayed(delayrunnable, 500);
        }


    }

    // determines the tag background color flag
    // ensures -> first tag bg is not equal to last tag bg
    private void determineFirstTagBg() {
        // cannot determine first tag background color for an empty list

        if(productDataListView == null || product.getTags() == null) return;

        // The adapter is a ProductDataListAdapter until the header is added and a
        // HeaderViewListAdapter after, so both cases are handled. Example: 5 tags give
        // TRANSPARENT_COLOR and 4 tags give GRAY_COLOR.
        if(productDataListView.getAdapter() instanceof ProductDataListAdapter) {
            if ((product.getTags().size()) % 2 == 0) {
                ((ProductDataListAdapter) productDataListView.getAdapter()).colorFlag = GRAY_COLOR;
            } else {
                ((ProductDataListAdapter) productDataListView.getAdapter()).colorFlag = TRANSPARENT_COLOR;
            }
        } else {
            if ((product.getTags().size()) % 2 == 0) {
                ((ProductDataListAdapter) ((HeaderViewListAdapter) productDataListView.getAdapter()).getWrappedAdapter()).colorFlag = GRAY_COLOR;
            } else {
                ((ProductDataListAdapter) ((HeaderViewListAdapter) productDataListView.getAdapter()).getWrappedAdapter()).colorFlag = TRANSPARENT_COLOR;
            }
        }
    }

    /**
     * Rebinds the rows for the current tab and then, through posted runnables that run after the
     * new layout, scrolls to the top. It also puts fullProductView back at the parent's top
     * padding and zeroes scrollY, so the sticky header starts in line with the fresh list. It does
     * nothing before the list view exists.
     */
    private void refreshListView(){

        if(productDataListView == null) return;

        if(productDataListView.getAdapter() instanceof HeaderViewListAdapter) {
            ((ProductDataListAdapter) ((HeaderViewListAdapter) productDataListView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        } else {
            ((ProductDataListAdapter) productDataListView.getAdapter()).notifyDataSetChanged();
        }

        productDataListView.post(new Runnable() {
            @Override
            public void run() {
                productDataListView.setSelection(0);
            }
        });

        productDataListView.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    fullProductView.setY(((View)fullProductView.getParent()).getPaddingTop());
                else
                    ViewHelper.setY(fullProductView, ((View)fullProductView.getParent()).getPaddingTop());

                scrollY = 0;
            }
        });

    }

    /**
     * Sets the widths of each panel's three children from the orientation. Landscape uses 1.7 : 1
     * : 1.7, so the middle child gets about 23 % of the width; portrait uses 5 : 1 : 5, about 9 %.
     * Both containers must hold at least three children with LinearLayout params. It returns when
     * the view has not been created yet.
     */
    public void adjustLayouts(Configuration config) {
        if(currentView == null) return;

        // horizontal position for price graph container if tablet

            ViewGroup priceGraphContainer = (ViewGroup) currentView.findViewById(R.id.priceGraphContainer);

            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {

                ((LinearLayout.LayoutParams) priceGraphContainer.getChildAt(0).getLayoutParams()).weight = 1.7f;
                ((LinearLayout.LayoutParams) priceGraphContainer.getChildAt(1).getLayoutParams()).weight = 1f;
                ((LinearLayout.LayoutParams) priceGraphContainer.getChildAt(2).getLayoutParams()).weight = 1.7f;
            } else {
                ((LinearLayout.LayoutParams) priceGraphContainer.getChildAt(0).getLayoutParams()).weight = 5f;
                ((LinearLayout.LayoutParams) priceGraphContainer.getChildAt(1).getLayoutParams()).weight = 1f;
                ((LinearLayout.LayoutParams) priceGraphContainer.getChildAt(2).getLayoutParams()).weight = 5f;

            }

            // horizontal position for price alarm container if tablet

            ViewGroup priceAlarmContainer = (ViewGroup) currentView.findViewById(R.id.priceAlarmContainer);

            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {

                ((LinearLayout.LayoutParams) priceAlarmContainer.getChildAt(0).getLayoutParams()).weight = 1.7f;
                ((LinearLayout.LayoutParams) priceAlarmContainer.getChildAt(1).getLayoutParams()).weight = 1f;
                ((LinearLayout.LayoutParams) priceAlarmContainer.getChildAt(2).getLayoutParams()).weight = 1.7f;
            } else {
                ((LinearLayout.LayoutParams) priceAlarmContainer.getChildAt(0).getLayoutParams()).weight = 5f;
                ((LinearLayout.LayoutParams) priceAlarmContainer.getChildAt(1).getLayoutParams()).weight = 1f;
                ((LinearLayout.LayoutParams) priceAlarmContainer.getChildAt(2).getLayoutParams()).weight = 5f;

            }


    }

    /**
     * Tablet layout tweaks: centres the info block, adds a 30 dp right margin to the product image
     * and a 10 dp bottom margin to the chart, and makes the first and third children of both
     * panels visible so they flank the middle child.
     */
    private void adjustLayoutForTablet() {
        // position information in center
        View infoView = currentView.findViewById(R.id.info_RL);

        RelativeLayout.LayoutParams infoParams = (RelativeLayout.LayoutParams) infoView.getLayoutParams();
        infoParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        infoView.setLayoutParams(infoParams);


        ImageView productImage = (ImageView) currentView.findViewById(R.id.productImage);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) productImage.getLayoutParams();

        params.rightMargin = Utility.dpToPixel(30);

        View priceGraph = currentView.findViewById(R.id.priceGraph);
        LinearLayout.LayoutParams imgParam = (LinearLayout.LayoutParams) priceGraph.getLayoutParams();

        imgParam.bottomMargin = Utility.dpToPixel(10);

        ViewGroup priceGraphContainer = (ViewGroup) currentView.findViewById(R.id.priceGraphContainer);

        priceGraphContainer.getChildAt(0).setVisibility(View.VISIBLE);
        priceGraphContainer.getChildAt(2).setVisibility(View.VISIBLE);

        ViewGroup priceAlarmContainer = (ViewGroup) currentView.findViewById(R.id.priceAlarmContainer);

        priceAlarmContainer.getChildAt(0).setVisibility(View.VISIBLE);
        priceAlarmContainer.getChildAt(2).setVisibility(View.VISIBLE);


    }

    /**
     * No change is needed here for a general change to the watch list.
     */
    @Override
    public void watchListEntriesChanged() {}

    @Override
    public void watchListEntryRemoved(Long ptitleId) {

        // Only events for the product on screen change the icon. equals compares the ptitleId
        // values, which == on boxed Long values would not.
        if(product != null && product.getPtitleId().equals(ptitleId)) {
            ImageView watchListIcon = (ImageView) currentView.findViewById(R.id.watchlist_icon);
            watchListIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_watchlist_inactive_icon, null));
        }
    }

    @Override
    public void watchListEntryAdded(Long ptitleId) {
        if(product != null && product.getPtitleId().equals(ptitleId)) {
            ImageView watchListIcon = (ImageView) currentView.findViewById(R.id.watchlist_icon);
            watchListIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_watchlist_active_icon, null));
        }
    }

    @Override
    public void targetPriceChanged(Long ptitleId) {

        // The alarm fields are rebuilt from WatchList, which the sender has already updated before
        // dispatching.
        if(product != null && product.getPtitleId().equals(ptitleId)) {
            setUIForPriceAlarm();

        }
    }

    @Override
    public void targetPriceDeleted(Long ptitleId) {


        if(product != null && product.getPtitleId().equals(ptitleId)) {
            setUIForPriceAlarm();
        }
    }

    /**
     * Syncs the switch, the status text and the wanted price with WatchList: with an alarm the
     * stored target price is shown, without one the product's price suggestion. setChecked here
     * does not trigger requests, because the switch listener ignores changes that are not pressed.
     */
    private void setUIForPriceAlarm() {
        Switch priceAlarmSwitch = (Switch) currentView.findViewById(R.id.priceAlarmSwitch);
        EditText wantedPriceET = (EditText) currentView.findViewById(R.id.wantedPriceET);

        if(WatchList.getInstance(getContext()).hasPriceAlarm(product.getPtitleId())) {

            priceAlarmSwitch.setChecked(true);
            enablePriceAlarmElements(true);
            wantedPriceET.setText(WatchList.getInstance(getContext()).getTargetPrice(product.getPtitleId()) + "");

        } else {

            priceAlarmSwitch.setChecked(false);
            enablePriceAlarmElements(false);
            wantedPriceET.setText(product.getPriceSuggestion() + "");
        }
    }

    /**
     * The value a rejected price entry is reset to: the current alarm's price if the product has a
     * radar, otherwise the product's price suggestion.
     */
    private int getLatestWantedPrice() {
        WatchedProduct watchedProduct = WatchList.getInstance(getContext()).getWatchedProduct(product.getPtitleId());
        if(watchedProduct != null && watchedProduct.getRadar() != null) {
            return watchedProduct.getRadar().getPrice();
        }

        return product.getPriceSuggestion();
    }
}
