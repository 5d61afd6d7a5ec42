/*
 * Shows one product's detail page: a header with name, image, price and rating, three tabs
 * (sellers, specifications, reviews) that all feed one ListView, an optional price-history graph
 * in a WebView, and sponsored or marketplace offers that open WebViewActivityNew. onCreateView
 * inflates the view once and caches it. It takes the product from the arguments or fetches the
 * full detail by ptitleId. The completion classes store the product and call updateProductDetails,
 * which fills the views, picks the starting segment and then calls initialiseViewParameters to
 * wire the tabs, touch handling and graph. The adapter reads the shared fields product and
 * currentSegment on every call, and the review paging state lives in fields shared with
 * ReviewCompletion.
 */
package de.evlavik.android.material;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.evlavik.android.R;
import de.evlavik.android.external.ScrollingListView;
import de.evlavik.android.external.SegmentedRadioGroup;
import de.evlavik.android.interfaces.FullProductDetailCompletion;
import de.evlavik.android.interfaces.ReviewListCompletion;
import de.evlavik.android.models.Product;
import de.evlavik.android.models.Review;
import de.evlavik.android.models.Tag;
import de.evlavik.android.utilities.DataFetchUtility;
import de.evlavik.android.utilities.Utility;
import de.evlavik.android.utilities.enums.ERROR_CODES;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ObservableScrollView reports its scroll position through OnScrollChangedCallback.onScroll, which
 * drives the header parallax.
 */
public class ProductPageFragmentNew extends Fragment implements OnScrollChangedCallback{
	/**
	 * Passed as the screen name with every analytics event this class logs.
	 */
	final String SCREEN_NAME = "PRODUCT DETAIL SCREEN";
	View tabLayout;

	ImageView graphIconImage;
	TextView  priceView,numSellersView, imageDisclaimer;
	LinearLayout sponsoredSellerView,sponsoredImageView,sponsoredImageSellersView;
	RelativeLayout productDescriptionView;
	LinearLayout oldProductDescriptionView;
	LinearLayout newProductDescriptionView;
	View ll_detail,
	priceGraphContainer;
	WebView priceGraph;
	FloatingActionButton priceHistroyButton;
	ImageView sponsoredImageOfSeller,sellerImageView;
	TextView sponsoredImageText,sponsoredTextForImage;
	/**
	 * Root view, inflated once and kept for the fragment's lifetime. Later onCreateView calls
	 * return this same hierarchy, so the loaded product and the view state survive.
	 */
	View currentView;
	
	/**
	 * Set from the arguments or by a fetch completion. The adapter, the layout listeners and the
	 * click handlers all read it, so it must be non-null before any of them runs.
	 */
	Product product;
	/**
	 * Kept in a field so that the delayed runnable in adjustLayouts removes the same listener
	 * instance it added.
	 */
	ViewTreeObserver.OnGlobalLayoutListener listener;
	/**
	 * Paging guard. True lets the loader row start the next review fetch. It is cleared when a
	 * fetch starts and set again by ReviewCompletion when more pages remain.
	 */
	boolean  shouldLoadMoreReviews = true;
	private ListView childListView;
	ObservableScrollView scrollView;
	ProgressBar progressBar;
	SegmentedRadioGroup segmentText;
	ScrollingListView detailListing;
	LayoutInflater inflater;
	/**
	 * Selects which data the adapter shows. Tab clicks and updateProductDetails change it, and
	 * then the adapter is refreshed.
	 */
	Segments currentSegment;
	/**
	 * Click path read at click time by both image click listeners, so they always use the value
	 * assigned most recently in updateProductDetails.
	 */
	String clickOutFromImageContainer="";
	/**
	 * Label that records which source, marketplace or sponsored image, filled
	 * clickOutFromImageContainer.
	 */
	String imageSponsoredOrMerchantPlaceTag="";
	String priceData;
	boolean hasSponsoredTags=false;
	/**
	 * Starts at 1 and is pre-incremented before each request, so the first loader row asks for
	 * page 2, the next for page 3, and so on.
	 */
	int reviewPageNo = 1;
	boolean isSwipedUpOnce=false;
	boolean isAnimating;
	/**
	 * Returned by each ReviewCompletion and passed back into the next getProductReviewsList call,
	 * so state reported by the fetcher carries from one page to the next.
	 */
	boolean productVarRevStarted;

	LinearLayout containerLayout;

    private Toolbar mToolbar;
    private View mHeader;
    /**
     * Damped scroll value from the previous callback. updateParallaxEffect moves the header by the
     * difference between this and the new value.
     */
    private int mLastDampedScroll;
    /**
     * Extra pixels added to the measured description height when sizing the graph and description
     * views, and to the free-height estimate in adjustListViewLayoutParams.
     */
    static final int PADDING_CONSTANT = 30;

	/**
	 * Public no-argument constructor, which the framework needs to re-create the fragment. All
	 * input arrives through getArguments.
	 */
	public ProductPageFragmentNew(){}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only the first call builds and wires the view. Later calls reuse it and only detach it
		// from its old parent, because a view can have one parent only.
		if(currentView == null){
			currentView = inflater.inflate(R.layout.product_page_fragment_new, container, false);
			this.inflater = inflater;
			currentSegment = Segments.SELLER_LIST;
	

			// getArguments must be non-null. "product" is absent when the page is opened only by
			// ptitleId, and then the full detail is fetched below.
			Product argProduct = (Product)(getArguments().getSerializable("product"));
            //save to recent products
            if(argProduct != null){

                Utility.saveToRecentProducts(argProduct);
            }
            // The hosting activity must implement the listener interface that matches the device
            // type; otherwise this cast throws ClassCastException.
            if(Utility.isTablet()) {
                mToolbar = ((SearchFragmentCallbackListener) getActivity()).getToolBar();
            }else{
                mToolbar = ((ProductFragmentCallBackListener) getActivity()).getToolBar();
            }
            mHeader =currentView.findViewById(R.id.fullProductView);

			childListView = (ListView)(currentView.findViewById(R.id.listViewChild));
            // Keeps the list from taking focus inside the surrounding scroll view.
            childListView.setFocusable(false);

			priceHistroyButton = (FloatingActionButton) currentView.findViewById(R.id.priceHistoryButton);
			priceGraphContainer = currentView.findViewById(R.id.priceGraphContainer);

			sponsoredSellerView = (LinearLayout)currentView.findViewById(R.id.sponsoredSellerView);

			oldProductDescriptionView = (LinearLayout)currentView.findViewById(R.id.productDescriptionViewLinear);
			newProductDescriptionView = (LinearLayout)currentView.findViewById(R.id.newProductDescriptionView);
			productDescriptionView = (RelativeLayout)currentView.findViewById(R.id.productDescriptionView);

			// Stays hidden unless updateProductDetails finds a sponsored tag.
			sponsoredSellerView.setVisibility(View.GONE);

			priceView = (TextView) currentView.findViewById(R.id.price); 
			numSellersView = (TextView)currentView.findViewById(R.id.numSellers);
			sellerImageView = (ImageView)currentView.findViewById(R.id.sellerImage);
			priceGraph = (WebView)currentView.findViewById(R.id.priceGraph);
			imageDisclaimer = (TextView)currentView.findViewById(R.id.imageDisclaimer);

			// One adapter instance serves every tab. Switching tabs only changes currentSegment
			// and notifies this adapter.
			childListView.setAdapter(new ProductDataListAdapter());

			
			
			// Without a product there is nothing to show yet, so initialise is skipped here.
			// DataCompletionForDeepLink later runs both initialise and updateProductDetails.
			if(argProduct == null){

				showProgressBar();
				DataFetchUtility.getFullProductDetail(getArguments().getString("ptitleId"), new DataCompletionForDeepLink());

			}

			else{
				
				// A tablet deep link passes a product that is used as-is, with no fetch.
				if(Utility.isTablet() && getArguments().getBoolean("isDeepLink")){
					
					product = argProduct;
                    Utility.saveToRecentProducts(argProduct);
					updateProductDetails();

				}
				else if(Utility.isTablet() && argProduct.getIsOfferOnly())
					product = argProduct;
				else if(product != null && product.getPtitleId().equals(argProduct.getPtitleId())){
					// Same product as the one already held: fetch again only if its seller tags
					// never arrived; otherwise render the held data.
					if(product.getTags() == null){
						showProgressBar();
						DataFetchUtility.getFullProductDetail(product.getPtitleId().toString(), new DataCompletion());

					}
					else
						updateProductDetails();
				}else{
					// New product: its tags are cleared so that the seller tab shows 0 rows until
					// the fetched full detail replaces the product.
					product = argProduct;
					product.setTags(null);

					showProgressBar();
					DataFetchUtility.getFullProductDetail(product.getPtitleId().toString(), new DataCompletion());

				}

                // Fills the header at once from the argument product while the full detail may
                // still be loading.
                initialise();
			}
			
		}else if (currentView.getParent() != null)
			((ViewGroup)currentView.getParent()).removeView(currentView);
		return currentView;
	}
	
	
	
	
	/**
	 * Spinner shown while a full-detail fetch runs. updateProductDetails hides it first thing.
	 */
	private void showProgressBar(){
		currentView.findViewById(R.id.progressBar3).setVisibility(View.VISIBLE);
	}
	private void hideProgressBar(){
		currentView.findViewById(R.id.progressBar3).setVisibility(View.GONE);
	}
	
	
	/**
	 * Called at the end of updateProductDetails, once tags, specs and price points are known. It
	 * sizes the graph after layout, coordinates touch handling between the scroll view and the
	 * inner list, wires the tabs and row clicks, and sets up the price graph.
	 */
	private void initialiseViewParameters(){

		scrollView = (ObservableScrollView) (currentView.findViewById(R.id.scrollview));
        scrollView.setOnScrollChangedCallback(this);
        // View heights are 0 until layout, so sizing waits for the first global layout pass and
        // then removes this listener, which makes it run once.
        currentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(Utility.isTablet()) {
                    // On tablets the description view is fixed at its measured height plus
                    // PADDING_CONSTANT, for example 400 px becomes 430 px.
                    productDescriptionView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, productDescriptionView.getHeight()+PADDING_CONSTANT));

                }
                // The graph container gets the same height as the description view, so swapping
                // one for the other keeps the page height the same.
                if(product.getPricePoints() != null && product.getPricePoints().size() != 0 && product.getNumTags() > 0){
                    priceGraphContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, productDescriptionView.getHeight()+PADDING_CONSTANT));
                }

                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // In landscape the graph is 70% of the description width and centred, for
                    // example 1000 px wide gives a 700 px graph.
                    float widthCalculated = productDescriptionView.getWidth()*0.7f;
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)widthCalculated, productDescriptionView.getHeight()+PADDING_CONSTANT);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    priceGraph.setLayoutParams(params);
                }
                else {
                    priceGraph.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, productDescriptionView.getHeight()+PADDING_CONSTANT));
                }
                adjustListViewLayoutParams();
                currentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        // When the list is scrolled back so that its first row's top is at 0, the outer scroll
        // view is allowed to intercept touches again, so a further downward drag moves the page
        // instead of the list.
        childListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            boolean check;
            int oldTop;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if(firstVisibleItem == 0) {
                    View v = childListView.getChildAt(0);
                    // With no child rows, getChildAt returns null and the offset counts as 0.
                    int offset = (v == null) ? 0 : v.getTop();
                    if (offset == 0) {
                        Log.d("DEBUGGERT","here");
                        scrollView.setShouldInterceptTouchEvent(true);
                    }
                    oldTop = offset;
                }
            }
        });
        // Turns the scroll view's intercept flag into a request on the list's parent: true lets
        // the parent take the gesture, false keeps it in the list. It returns false so the list
        // still handles the touch.
        childListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                Log.d("DEBUGGERT","[Child] should intercept "+scrollView.getShouldInterceptTouchEvent());
                if(scrollView.getShouldInterceptTouchEvent()) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }else
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        // The same flag, checked from the outer scroll view's side. It returns false so the scroll
        // view's own scrolling still runs.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("DEBUGGERT","[Parent] should intercept "+scrollView.getShouldInterceptTouchEvent());
                if(scrollView.getShouldInterceptTouchEvent()) {
                    childListView.getParent().requestDisallowInterceptTouchEvent(true);
                }else
                    childListView.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
		// Each tab handler shows only its own indicator image, switches the segment, refreshes the
		// shared adapter and resizes the list for the new row count.
		currentView.findViewById(R.id.tab1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					currentView.findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
					currentView.findViewById(R.id.imageView2).setVisibility(View.INVISIBLE);
					currentView.findViewById(R.id.imageView3).setVisibility(View.INVISIBLE);
					currentSegment = Segments.SELLER_LIST;
					((ProductDataListAdapter)(childListView.getAdapter())).notifyDataSetChanged();
                    adjustListViewLayoutParams();
				}
			});

		currentView.findViewById(R.id.tab2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentView.findViewById(R.id.imageView1).setVisibility(View.INVISIBLE);
				currentView.findViewById(R.id.imageView2).setVisibility(View.VISIBLE);
				currentView.findViewById(R.id.imageView3).setVisibility(View.INVISIBLE);
				currentSegment = Segments.DESCRIPTION_LIST;
				((ProductDataListAdapter)(childListView.getAdapter())).notifyDataSetChanged();
                adjustListViewLayoutParams();
			}
		});

		currentView.findViewById(R.id.tab3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentView.findViewById(R.id.imageView1).setVisibility(View.INVISIBLE);
				currentView.findViewById(R.id.imageView2).setVisibility(View.INVISIBLE);
				currentView.findViewById(R.id.imageView3).setVisibility(View.VISIBLE);
				currentSegment = Segments.REVIEW_LIST;
				((ProductDataListAdapter)(childListView.getAdapter())).notifyDataSetChanged();
                adjustListViewLayoutParams();
			}
		});

		// Row clicks are wired only once tags exist, because seller positions index directly into
		// product.getTags().
		if(product.getTags() != null){
			childListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if(currentSegment == Segments.SELLER_LIST){
						
						Utility.logGoogleAnalyticsEvent("Zum Shop", "PRODUCT_DETAILS", "TRACKED_CLICK",
								0, SCREEN_NAME);
						Bundle extras = new Bundle();
						// The tag's click path is turned into a URL by URLMap and opened in
						// WebViewActivityNew with a loading message.
						extras.putSerializable("Link", DataFetchUtility.URLMap.getURLFromClickPath(product.getTags().get(position).getClickPath()));
						extras.putSerializable("Message", "Seite wird geladen");
						if(getActivity() != null){
							Intent myIntent = new Intent(getActivity(), WebViewActivityNew.class);
							myIntent.putExtras(extras);
							getActivity().startActivity(myIntent);	
						}
					}
					else if(currentSegment == Segments.REVIEW_LIST){
						
						// Tapping a review expands it. getView sets it back to 3 lines when the
						// row is rebound. The loader row has no description.
						View row = Utility.getViewByPositionFromListView(position, childListView);
						TextView description = (TextView)row.findViewById(R.id.description);
						if(description != null)
							description.setMaxLines(1000);
					}
				}
				
				
			});
		}
		
		
		
		// The graph is set up only when there are price points and at least one seller. Otherwise
		// the history button keeps its layout visibility.
		if(product.getPricePoints() != null && product.getPricePoints().size() != 0 && product.getNumTags() > 0){
			priceHistroyButton.setVisibility(View.VISIBLE);
			// Local JSON string captured by the WebViewClient below and pasted into the script as
			// a literal, so it must be valid JavaScript.
			String priceData = Utility.getPriceGraphJSONForProduct(product);
			priceGraph.loadUrl("file:///android_asset/GraphNew.html");
			priceGraph.getSettings().setJavaScriptEnabled(true);
			// The asset page is loaded first. Once it has finished, the injected script runs
			// drawChart with the price JSON and 9 (see onPageFinished below).

			priceGraph.setVerticalScrollBarEnabled( false );
			priceGraph.setHorizontalScrollBarEnabled( false );
			priceGraph.getSettings().setLoadWithOverviewMode(true);
			priceGraph.getSettings().setUseWideViewPort(true);
			// Exposes this fragment to the page's scripts under the name "android".
			priceGraph.addJavascriptInterface(this, "android");
			priceGraph.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String url) {

					super.onPageFinished(view, url);
					view.loadUrl("javascript:(function(){"
							+
							"drawChart("+priceData+", 9);"

							+"})();");
				}
			});
			// Swaps the description panel for the graph panel. The closePriceHistory handler below
			// swaps them back.
			priceHistroyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					productDescriptionView.setVisibility(View.GONE);
					priceGraphContainer.setVisibility(View.VISIBLE);

					Utility.logGoogleAnalyticsEvent("Viewed price graph of product", "PRODUCT_DETAILS", "CLICK",
							0, SCREEN_NAME);


				}
			});
		}
		
		
		
		// Wired in every case, because the close control belongs to the graph container.
		currentView.findViewById(R.id.closePriceHistory).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				productDescriptionView.setVisibility(View.VISIBLE);
				priceGraphContainer.setVisibility(View.GONE);
				
			}
		});
		
	}


    /**
     * Euclidean length of (a, b); for example hypo(3, 4) is 5.0.
     */
    static float hypo(int a, int b) {
        return (float) Math.sqrt(Math.pow(a, 2) + Math.pow(b, 2));
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    /**
     * scrollPos is the vertical scroll position of ObservableScrollView. Only it is forwarded to
     * the parallax update.
     */
    @Override
    public void onScroll(int l, int scrollPos) {
        int headerScrollRange = mHeader.getHeight() - mToolbar.getHeight();
        updateParallaxEffect(scrollPos);
    }

    /**
     * Moves the header at half the scroll speed. From a stored damped value of 0, a scroll to 100
     * gives dampedScroll 50 and offset -50, so the header moves down 50 inside content that moved
     * up 100, a net 50 px upward on screen.
     */
    private void updateParallaxEffect(int scrollPosition) {
        float damping = 0.5f;
		// Calculate the scroll position in respect to the parallax speed.
		int dampedScroll = (int) (scrollPosition * damping);
		int offset = mLastDampedScroll - dampedScroll;
        mHeader.offsetTopAndBottom(-offset);
		// If the header has gone above its parent's top, its top is reset to half the scroll
		// position and its bottom is set so that the height stays the same.
		if(mHeader.getTop()<0){
			mHeader.setBottom((int) (scrollPosition*0.5) + mHeader.getHeight());
			mHeader.setTop((int) (scrollPosition*0.5));
		}
		Log.d("DEBUGGERT","header top "+mHeader.getTop() + "scrollPostion   "+scrollPosition);

		// Stored so that the next callback applies only the change since this one.
		mLastDampedScroll = dampedScroll;
    }

    /**
     * Fills the header (name, lowest price, seller count, stars, review count, image) from
     * whatever product is held. It does not need tags, so it can run before the full detail
     * arrives.
     */
    private void initialise(){

		TextView productName = (TextView)(currentView.findViewById(R.id.productName));
		ImageView productImage = (ImageView)(currentView.findViewById(R.id.productImage));
		ImageView priceEnhancer = (ImageView)(currentView.findViewById(R.id.priceEnhancer));
		TextView productReview = (TextView)(currentView.findViewById(R.id.numReviews));
		
		productName.setText(product.getName());
		String price = Utility.localisedPrice(product.getLowestPrice());
		Double rating = product.getRating();
		String imageUrl = product.getImageSource();
		Integer numTags=product.getNumTags();
		
		// More than one seller prefixes the lowest price with "ab ".
		if(product.getNumTags()> 1){
			price = "ab " + price;
		}
		//FOR -NEW PRODUCTS
		if(product.getIsNew() && numTags==0){
			
			// A new product with no sellers swaps the regular description block for the
			// new-product block.
			oldProductDescriptionView.setVisibility(View.GONE);
			newProductDescriptionView.setVisibility(View.VISIBLE);
		}
		
		
		priceView.setText(price);

		// size the price enhancer according to the rendered width of the price string
		Rect bounds = new Rect();
		Paint textPaint = priceView.getPaint();
		textPaint.getTextBounds(price,0,price.length(),bounds);
		// The enhancer is as wide as the rendered price text and as tall as twice the average
		// glyph width. For example, 120 px over 6 characters gives 120 by 40.
		priceEnhancer.getLayoutParams().width = bounds.width();
		priceEnhancer.getLayoutParams().height = bounds.width()*2/price.length();
		
		
		numSellersView.setText(numTags+" Preise");
		
		// Each star gets the rating shifted by its position. For example, 3.5 gives 3.5, 2.5, 1.5,
		// 0.5 and -0.5 for stars 1 to 5. A rating of 0 hides the whole rating block.
		if(rating!= 0){
			Utility.setStar((ImageView)(currentView.findViewById(R.id.star1)), rating);
			Utility.setStar((ImageView)(currentView.findViewById(R.id.star2)), rating-1);
			Utility.setStar((ImageView)(currentView.findViewById(R.id.star3)), rating-2);
			Utility.setStar((ImageView)(currentView.findViewById(R.id.star4)), rating-3);
			Utility.setStar((ImageView)(currentView.findViewById(R.id.star5)), rating-4);
		}else{
			currentView.findViewById(R.id.rating).setVisibility(View.INVISIBLE);
		}
		
		// Singular label for exactly one review, plural for more. With 0 reviews the text is left
		// as laid out.
		if(product.getNumReviews() == 1){
			productReview.setText(product.getNumReviews() + " Bewertung");
		}if(product.getNumReviews() > 1){
			productReview.setText(product.getNumReviews() + " Bewertungen");
		}
		
		
		
		
		// An empty URL shows the no-image drawable. Otherwise Picasso loads the image with a
		// loading placeholder, and the load is skipped while the fragment is detached.
		if(!(("").equals(imageUrl))){
			if(getActivity() != null)
            Picasso.with(getActivity())
            .load(imageUrl)
            .placeholder(R.drawable.loading)
            .into(productImage);
		}
		else
			productImage.setImageDrawable(getResources().getDrawable(R.drawable.noimage));
	}
	
	
	/**
	 * Renders everything that needs the full product detail. It hides the spinner, loads the
	 * image, hides tabs without data, shows the single seller's logo, sets row shading, fills the
	 * marketplace and sponsored offers, picks the segment, then calls initialiseViewParameters and
	 * refreshes the list.
	 */
	private void updateProductDetails(){
		hideProgressBar();
		// The mismatch is only logged. Rendering continues, and tab3 is hidden further down
		// because the review list is null.
		if(product.getNumReviews() > 0 && product.getReviews() == null)
			Utility.logUnexpectedBehaviourException("ERROR : Number of reviews is greater than 0 but reviews are null.\n" +
					"Name = "+ product.getName()+"\nPTitleId = "+product.getPtitleId()+"\nProductId = "+product.getProductId());
		String imageUrl = product.getImageSource();
		ImageView productImage = (ImageView)(currentView.findViewById(R.id.productImage));
		if(!(("").equals(imageUrl))){
			// Besides an empty URL, the literal string "null" also shows the no-image drawable.
			if(imageUrl.equalsIgnoreCase("null"))
				productImage.setImageDrawable(getResources().getDrawable(R.drawable.noimage));
			else 	if(getActivity() != null){
                Picasso.with(getActivity())
                        .load(imageUrl)
                        .placeholder(R.drawable.loading)
                        .into(productImage);
            }
		}
		else
			productImage.setImageDrawable(getResources().getDrawable(R.drawable.noimage));
		
		final ImageView sponsoredSellerImage = (ImageView)(currentView.findViewById(R.id.ssIV));
		TextView sponsoredSellerPrice = (TextView)(currentView.findViewById(R.id.sponsoredSellerPrice)); 
		TextView sponsoredSellerShipping = (TextView)(currentView.findViewById(R.id.sponsoredSellerShipping));
		// Sets the header price to full opacity.
		priceView.setAlpha(1);
		
		// Each tab is hidden when its data is missing or empty, so only tabs with content stay
		// tappable.
		if(product.getTags() == null || product.getTags().size() == 0)
			currentView.findViewById(R.id.tab1).setVisibility(View.GONE);
		if(product.getSpecs() == null || product.getSpecs().length() == 0)
			currentView.findViewById(R.id.tab2).setVisibility(View.GONE);
		if(product.getNumReviews() == 0 || product.getReviews() == null)
			currentView.findViewById(R.id.tab3).setVisibility(View.GONE);

		currentView.findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);
		
		final List<Tag> tags = product.getTags();

		// With exactly one seller, the seller's logo replaces the count text when a logo path
		// exists. Otherwise the count view stays visible and shows the seller's name.
		if(product.getNumTags() == 1){
			if(tags != null && tags.get(0) != null && sellerImageView!=null){
				String sellerImage=tags.get(0).getImagePath();
				if(sellerImage != null && sellerImage.length() > 0){
					sellerImageView.setVisibility(View.VISIBLE);
					numSellersView.setVisibility(View.INVISIBLE);
					
					if(getActivity() != null){
                        Picasso.with(getActivity())
                                .load(sellerImage)
                                .placeholder(R.drawable.loading)
                                .into(sellerImageView);

                    }
				}else{
					sellerImageView.setVisibility(View.INVISIBLE);
					numSellersView.setVisibility(View.VISIBLE);
				}
				
				
				// The seller's name replaces the "N Preise" text even when the logo has made this
				// view invisible.
				numSellersView.setText(tags.get(0).getName());
				
			}
			else
				Utility.logUnexpectedBehaviourException("\nERROR : Number of tags=1 but tags is null. \nName = "+
						product.getName()+"\nPTitleId = "+product.getPtitleId()+"\nProductId = "+product.getProductId());
		}
		
		// Sets the row parity that getView shades: an even tag count gives 1 and an odd count
		// gives 0. With 4 tags rows 1 and 3 are shaded, with 3 tags rows 0 and 2, so the last row
		// is shaded either way.
		if(product.getNumTags()>=1 && tags != null){
			if((product.getTags().size())%2==0){
				
				((ProductDataListAdapter)childListView.getAdapter()).colorFlag = 1;
			}
			else
				((ProductDataListAdapter)childListView.getAdapter()).colorFlag = 0;
		}
		
		//marketplaceTags
		if(product.getMarketPlaceClickOut()!=null || product.getImageClickOut()!=null){
			// These views are looked up only when there is a marketplace or image click-out to
			// show.
			sponsoredImageView = (LinearLayout)(currentView.findViewById(R.id.sponsoredImageView));
			sponsoredImageText = (TextView)(currentView.findViewById(R.id.sponsoredImageText));
			sponsoredImageOfSeller = (ImageView)(currentView.findViewById(R.id.sponsoredImageOfSeller));
			sponsoredImageSellersView = (LinearLayout)(currentView.findViewById(R.id.sponsoredImageSellersView));
			sponsoredTextForImage = (TextView)(currentView.findViewById(R.id.imageAnzeige));

			sponsoredImageView.setVisibility(View.VISIBLE);
			String sponsoredText;
			// An image click-out hides the image disclaimer.
			if(product.getImageClickOut()!=null)imageDisclaimer.setVisibility(View.GONE);	
			// The marketplace offer wins over the image click-out for the text, the logo and,
			// below, the link. Only the image click-out case also makes the product image
			// clickable.
			if(product.getMarketPlaceClickOut()!=null){
				String marketPlacePrice = Utility.localisedPrice(product.getMarketPlacePrice());
				String marketPlaceLogoSrc = product.getMarketPlaceSellerLogo();
				String marketPlaceClickOut = product.getMarketPlaceClickOut();
				sponsoredText="...oder ab "+marketPlacePrice;
				
				sponsoredImageText.setText(sponsoredText);
				sponsoredImageOfSeller.setVisibility(View.VISIBLE);
				sponsoredImageSellersView.setVisibility(View.VISIBLE);
				if(getActivity() != null){
                    Picasso.with(getActivity())
                            .load(marketPlaceLogoSrc)
                            .placeholder(R.drawable.loading)
                            .into(sponsoredImageOfSeller);

                }

			}else if(product.getImageClickOut()!=null){
				sponsoredText = product.getImageText();
				sponsoredImageText.setText(sponsoredText);
				sponsoredTextForImage.setVisibility(View.VISIBLE);
			}
			
			
			
			// Same precedence as above: the marketplace click path is used whenever it exists.
			if (product.getMarketPlaceClickOut()!=null){
				clickOutFromImageContainer = product.getMarketPlaceClickOut();
				imageSponsoredOrMerchantPlaceTag="MarketPlace Tagged Image Text";
			}else if(product.getImageClickOut()!=null){
				clickOutFromImageContainer = product.getImageClickOut();
				imageSponsoredOrMerchantPlaceTag="Sponsored Image Text";
			
				/*
				 * Sponsored tagged image
				 */
				
				
				productImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						Bundle extras = new Bundle();
						extras.putSerializable("Link", DataFetchUtility.URLMap.getURLFromClickPath(clickOutFromImageContainer));
						extras.putSerializable("Message", "Seite wird geladen");
						if(getActivity() != null){
							Intent myIntent = new Intent(getActivity(), WebViewActivityNew.class);
							myIntent.putExtras(extras);
							getActivity().startActivity(myIntent);	
						}
						
					}
				});
				
								
			}
			
			
			// The sponsored image container opens whichever click path was chosen above.
			sponsoredImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					Bundle extras = new Bundle();
					extras.putSerializable("Link", DataFetchUtility.URLMap.getURLFromClickPath(clickOutFromImageContainer));
					extras.putSerializable("Message", "Seite wird geladen");
					if(getActivity() != null){
						Intent myIntent = new Intent(getActivity(), WebViewActivityNew.class);
						myIntent.putExtras(extras);
						getActivity().startActivity(myIntent);	
					}

				}
			});
		}
		
		//sponsored Tags
		
		if(product.getSponsoredTag()!=null){
			hasSponsoredTags=true;
			sponsoredSellerView.setVisibility(View.VISIBLE);
			// Final so that the click listener below can capture the tag.
			final Tag sponsoredSellerTag = product.getSponsoredTag();
			sponsoredSellerPrice.setText(Utility.localisedPrice(sponsoredSellerTag.getPrice()));
			sponsoredSellerShipping.setText(sponsoredSellerTag.getShippingText());
			if(sponsoredSellerTag.getImagePath() != null && sponsoredSellerTag.getImagePath().length() > 0){
				sponsoredSellerImage.setVisibility(View.VISIBLE);
				if(getActivity() != null){
                    Picasso.with(getActivity())
                            .load(sponsoredSellerTag.getImagePath())
                            .placeholder(null)
                            .into(sponsoredSellerImage);
                }
			
			}
				
			sponsoredSellerView.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {

	Bundle extras = new Bundle();
	extras.putSerializable("Link", DataFetchUtility.URLMap.getURLFromClickPath(sponsoredSellerTag.getClickPath()));
	extras.putSerializable("Message", "Seite wird geladen");
	if(getActivity() != null){
		Intent myIntent = new Intent(getActivity(), WebViewActivityNew.class);
		myIntent.putExtras(extras);
		getActivity().startActivity(myIntent);	
	}
				}
			});
		}
		
		
		// A product that is not new starts on the seller list, and a new product with no sellers
		// starts on the description. A new product with sellers keeps its current segment.
		if(!product.getIsNew())
			currentSegment = Segments.SELLER_LIST;
		else if(product.getNumTags()==0)
			currentSegment=Segments.DESCRIPTION_LIST;

		// Runs on each call of updateProductDetails, so every call registers a fresh one-shot
		// layout listener and sets the click handlers again.
		initialiseViewParameters();


        ((BaseAdapter)childListView.getAdapter()).notifyDataSetChanged();
    }
    

	@Override
	public void onStart() {
		super.onStart();
	}
	
	
	/**
	 * Re-applies graph sizing and list height on every layout pass for one second, then removes
	 * its listener. Unlike initialiseViewParameters, it uses the description height without
	 * PADDING_CONSTANT. It does nothing before the view exists.
	 */
	public void adjustLayouts(){

		if(currentView != null){
			listener = new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if(product.getPricePoints() != null && product.getPricePoints().size() != 0 && product.getNumTags() > 0){
						priceGraphContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, productDescriptionView.getHeight()));

						if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							float widthCalculated = productDescriptionView.getWidth()*0.7f;
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)widthCalculated, productDescriptionView.getHeight());

							params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
							priceGraph.setLayoutParams(params);
						}
						else {
							priceGraph.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, productDescriptionView.getHeight()));
						}
					}
						
					adjustListViewLayoutParams();
					}
			};
			currentView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
			
			
			// Removes the global layout listener one second after it was added.
			currentView.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Before API 16 only the deprecated removal method exists.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						  //noinspection deprecation
						currentView.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
					} else {
						currentView.getViewTreeObserver().
						removeOnGlobalLayoutListener(listener);
					}
				}
			}, 1000);		
		}
	}
	
	/**
	 * Single adapter for all segments. getCount, getItemViewType and getView each branch on
	 * currentSegment and read product directly.
	 */
	private class ProductDataListAdapter extends BaseAdapter{
		/**
		 * Rows whose position modulo 2 equals this value get the shaded background. It is set in
		 * updateProductDetails.
		 */
		int colorFlag;
		@Override
		public int getCount() {
			// The count is 0 when product or the segment's data is null. The price-graph segment
			// counts one row, and only on tablets.
			int count = 0;
			if(product != null){

				if(Utility.isTablet() && currentSegment == Segments.PRICE_GRAPH)
					count = 1;
				else if(currentSegment == Segments.SELLER_LIST){
					if(product.getTags() != null)
						count = product.getTags().size();
				}
				else if(currentSegment == Segments.DESCRIPTION_LIST){
					if(product.getSpecs() != null)
						count = product.getSpecs().length();	
				}
				else if(currentSegment == Segments.REVIEW_LIST){
					if(product.getReviews() != null){
						// One extra loader row is counted while the reported total of product and
						// variant reviews exceeds the loaded count. For example, 12 + 3 = 15
						// against 10 loaded gives 11 rows, and row 10 is the loader.
						count = product.getNumReviews() + product.getNumVariantReviews() > product.getReviews().size() ?
								product.getReviews().size()+1 : product.getReviews().size();
					}
				}
					
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public int getViewTypeCount() {
			// Matches the type ids 0 to 6 returned by getItemViewType, so a recycled row is only
			// reused as the same layout.
			return 7;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Type ids: 0 seller row, 6 seller tag with id -1, 1 spec row, 2 review row, 3
			// no-reviews text, 4 loader, 5 graph.
			int type = 3;
			if(currentSegment == Segments.SELLER_LIST){
				if(product.getTags().get(position).getTagId() == -1)
					type = 6;
				else
					type=0;
			}
				
			else if(currentSegment == Segments.DESCRIPTION_LIST)
				type = 1;

			else if(currentSegment == Segments.REVIEW_LIST){

				if(product.getNumReviews() == 0)
					type = 3;	
				else{
					// The loader sits at the index equal to the number of loaded reviews, one past
					// the last review.
					if((product.getNumReviews() + product.getNumVariantReviews() > product.getReviews().size())
							&& position == product.getReviews().size())
						type = 4;
					else
						type = 2;
				}
			}

            else if (Utility.isTablet() && currentSegment == Segments.PRICE_GRAPH) {
                if (product.getPricePoints() != null && product.getPricePoints().size() != 0)
                    type = 5;
            } else
                type = super.getItemViewType(position);

			return type;
			
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup viewGroup) {
			
			
			// Because of getItemViewType, a non-null convertView always has the layout this branch
			// expects.
			View view = convertView;

			if(currentSegment == Segments.SELLER_LIST){
				final Tag tag = product.getTags().get(position);
				view = convertView;
				if(view == null){

					if(tag.getTagId() == -1)
						view = inflater.inflate(R.layout.alle_angebote_layout, null);

					else
						view = inflater.inflate(R.layout.row_pattern_onlinepreise, null);

				}

				RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.sellerLayout);


				// Shading is set before the early return below, so rows for tag id -1 also follow
				// the alternating pattern.
				if(position%2==ProductDataListAdapter.this.colorFlag){
					view.setBackgroundColor(Utility.getColorFromAttribute(getActivity(),R.attr.bg_color_6));
				}else
					view.setBackgroundColor(getResources().getColor(android.R.color.transparent));


				// Rows for tag id -1 use their own layout and need no further binding.
				if(tag.getTagId() == -1)
					return view;


				TextView energyEffClsTV = (TextView)view.findViewById(R.id.enrgyEffCls);
				TextView basePriceValTV = (TextView)view.findViewById(R.id.basePrice);

				// Both are reset to GONE first because recycled rows may still show a previous
				// tag's values. An empty string or the literal "null" keeps them hidden.
				energyEffClsTV.setVisibility(View.GONE);
				basePriceValTV.setVisibility(View.GONE);

				String basePriceValue = tag.getBasePrice();
				String energyEfficiency = tag.getEnergyEfficiencyClass();

				if(!("").equals(energyEfficiency)&&!energyEfficiency.equalsIgnoreCase("null")){
					energyEffClsTV.setText(energyEfficiency);
					energyEffClsTV.setVisibility(View.VISIBLE);
				}

				if(!("").equals(basePriceValue)&&!basePriceValue.equalsIgnoreCase("null")){
					basePriceValTV.setText(basePriceValue);
					basePriceValTV.setVisibility(View.VISIBLE);
				}

				final ImageView sellerImage = (ImageView)view.findViewById(R.id.sellerImage);

				if(tag.getImagePath() != null && tag.getImagePath().length() > 0){
					sellerImage.setVisibility(View.VISIBLE);
					if(getActivity() != null){
                        Picasso.with(getActivity())
                                .load(tag.getImagePath())
                                .placeholder(null)
                                .into(sellerImage);
                    }

				}else
				{
					sellerImage.setVisibility(View.INVISIBLE);
				}

				TextView productNameBySeller = ((TextView)view.findViewById(R.id.productNameBySeller));
				productNameBySeller.setText(tag.getTagName());
				
				
				TextView availableNorm = ((TextView)view.findViewById(R.id.availableNorm));
				// mutate gives this row its own drawable state, so setting the badge colour does
				// not recolour the other rows that share the resource.
				GradientDrawable availableNormDrawable=((GradientDrawable)view.findViewById(R.id.availableNormLL).getBackground().mutate());
				availableNorm.setText(tag.getAvailableNorm());
				
				
				TextView shippingNstatic = ((TextView)view.findViewById(R.id.shippingNstatic));
				
				// The stock status id picks the badge colour. Any other id keeps the colour left
				// by the row's previous use.
				if(tag.getStockStatusId()==1)
                    availableNormDrawable.setColor(Color.parseColor("#68DC00"));
				else if(tag.getStockStatusId()==2)
                    availableNormDrawable.setColor(Color.parseColor("#BDF384"));
				else if(tag.getStockStatusId()==3)
                    availableNormDrawable.setColor(Color.parseColor("#999999"));
				else if(tag.getStockStatusId()==0)
                    availableNormDrawable.setColor(Color.parseColor("#F90000"));
				

				shippingNstatic.setText("Versand: "+tag.getShippingText());
				
				TextView priceView = ((TextView)view.findViewById(R.id.price));
				priceView.setText(Utility.localisedPrice(tag.getPrice()));

			}
			else if(currentSegment == Segments.DESCRIPTION_LIST){

				// Logged each time a description row is bound, not once per tab switch.
				Utility.logGoogleAnalyticsEvent("Viewed description of product", "PRODUCT_DETAILS", "CLICK",
						0, SCREEN_NAME);
				view = convertView;
				if(view == null){

					view = inflater.inflate(R.layout.row_pattern_product_specs, null);
				}

				TextView specHeader = ((TextView)view.findViewById(R.id.subSpecHeader));
				TextView subSpecData = ((TextView)view.findViewById(R.id.subSpecData));
				// Entries that are not JSON objects, or are empty, leave the recycled row's
				// previous text in place.
				JSONObject specs = product.getSpecs().optJSONObject(position);
				if(specs != null && specs.length() > 0){
					String specVal = specs.optString("value");
					// A spec with its own value shows name and value. Otherwise its nested "specs"
					// array is rendered as "name :  value" lines, and the text is set after each
					// line is added.
					if(!specVal.equalsIgnoreCase("null") && !specVal.isEmpty()) {
						specHeader.setText(specs.optString("name"));
						subSpecData.setText(specs.optString("value") + "\n");
					}else{
						specHeader.setText(specs.optString("name"));

						JSONArray specArray = specs.optJSONArray("specs");
						String subSpecsData = "";
						for (int j = 0; j < specArray.length(); j++) {
							JSONObject subSpecs = specArray.optJSONObject(j);
							subSpecsData += subSpecs.optString("name") + " :  " + subSpecs.optString("value") + "\n";
							subSpecData.setText(subSpecsData);
						}
					}
				}
			}else if(currentSegment == Segments.REVIEW_LIST){

				Utility.logGoogleAnalyticsEvent("Viewed reviews of product", "PRODUCT_DETAILS", "CLICK",
						0, SCREEN_NAME);
				view = convertView;
				// Creating a fresh loader row starts the next page fetch, unless one is on its way.
				// shouldLoadMoreReviews is then cleared so that rebinding does not fetch again
				// before ReviewCompletion sets it back.
				if(view == null){
					// With no reviews the single row is a plain text item that shows the
					// no-reviews message below.
					if(product.getNumReviews() == 0 || product.getReviews() == null){
						view = inflater.inflate(android.R.layout.simple_list_item_1, null);

					}
					else if(product.getNumReviews() + product.getNumVariantReviews() > product.getReviews().size()
							&& position == product.getReviews().size()){
						view = inflater.inflate(R.layout.progress_bar_layout, null);
						view.findViewById(R.id.progressBar2).setVisibility(View.VISIBLE);
						if(shouldLoadMoreReviews)
							DataFetchUtility.getProductReviewsList(++reviewPageNo, product, new ReviewCompletion(),productVarRevStarted);
                        shouldLoadMoreReviews = false;
						return view;
					}
					else{
						view = inflater.inflate(R.layout.row_pattern_bewertungen, null);
					}
				}

				// A recycled loader row starts the next page fetch too, as long as
				// shouldLoadMoreReviews allows it.
				if(product.getNumReviews() + product.getNumVariantReviews() > product.getReviews().size()
						&& position == product.getReviews().size()){

                    if(shouldLoadMoreReviews) {
                        DataFetchUtility.getProductReviewsList(++reviewPageNo,
                                product, new ReviewCompletion(),productVarRevStarted);
                        shouldLoadMoreReviews = false;
                    }

                    return view;
				}

				if(product.getNumReviews() == 0 || product.getReviews() == null){
					TextView text1 =  ((TextView)view.findViewById(android.R.id.text1));
					text1.setText("Keine Bewertungen vorhanden");
					text1.setTextSize(17);

					text1.setTextColor(
                            Utility.getColorFromAttribute(getActivity(), R.attr.text_color_2));

					return view;
				}

				// Review positions index straight into the loaded list, since the loader row has
				// already returned above.
				Review review = product.getReviews().get(position);
				Double rating = review.getRating();
				TextView reviewTitle = (TextView)view.findViewById(R.id.reviewTitle);
				TextView description = (TextView)view.findViewById(R.id.description);
				description.setMaxLines(3);
				
				TextView authorName = (TextView)view.findViewById(R.id.author);
				
				
                String reviewDisclaimerTxt = review.getReviewDisclaimer();
				TextView reviewDisclaimer = (TextView)view.findViewById(R.id.reviewDisclaimer);
				LinearLayout ratingView = (LinearLayout)(view.findViewById(R.id.rating));
                description.setTextColor(Utility.getColorFromAttribute(getActivity(), R.attr.text_color_4));
				// Entries whose author is "SimilarProduct" show only their description, with other
				// padding and background. Regular reviews show title, stars, author and date, and
				// a disclaimer when one is present.
				if(!review.getAuthor().equalsIgnoreCase("SimilarProduct"))// regular review, not a similar-product entry
				{
					reviewDisclaimer.setVisibility(View.GONE);
					ratingView.setVisibility(View.VISIBLE);
					reviewTitle.setVisibility(View.VISIBLE);
					authorName.setVisibility(View.VISIBLE);
					if(reviewDisclaimerTxt != null && !reviewDisclaimerTxt.isEmpty())
					{
						reviewDisclaimer.setVisibility(View.VISIBLE);
						reviewDisclaimer.setText(reviewDisclaimerTxt);
					}
					reviewTitle.setText(review.getTitle());
					// Formats the review date as day.month.year, for example 05.03.2014.
					DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
					authorName.setText("Author: " + review.getAuthor() + ", " + dateFormat.format(review.getDate()));


					Utility.setStar((ImageView)(view.findViewById(R.id.star1)), rating);
					Utility.setStar((ImageView)(view.findViewById(R.id.star2)), rating-1);
					Utility.setStar((ImageView)(view.findViewById(R.id.star3)), rating-2);
					Utility.setStar((ImageView)(view.findViewById(R.id.star4)), rating-3);
					Utility.setStar((ImageView)(view.findViewById(R.id.star5)), rating-4);
                    view.setBackgroundColor(
                            Utility.getColorFromAttribute(getActivity(), R.attr.bg_color_4));

				}else{
					ratingView.setVisibility(View.GONE);
					reviewTitle.setVisibility(View.GONE);
					reviewDisclaimer.setVisibility(View.GONE);
					authorName.setVisibility(View.GONE);
                    view.setBackgroundColor(
							Utility.getColorFromAttribute(getActivity(), R.attr.bg_color_2));
                    description.setTextColor(Utility.getColorFromAttribute(getActivity(), R.attr.text_color_4));
                    description.setPadding(0, 10, 0, 10);
                }

				description.setText(review.getReview());
			}
			return view;
		}

	}

	/**
	 * Receives one page of reviews. When hasMoreReviews is true the page is appended and paging is
	 * re-armed. When it is false only the flag is cleared and the list refreshed, without
	 * appending this page.
	 */
	private class ReviewCompletion implements ReviewListCompletion{
		@Override
		public void complete(List<Review> reviews, boolean hasMoreReviews,boolean productVarRevStarted) {
			// Stored for the next getProductReviewsList call.
			ProductPageFragmentNew.this.productVarRevStarted = productVarRevStarted;
			ProductDataListAdapter adapter = (ProductDataListAdapter)(childListView.getAdapter());
			if(hasMoreReviews){
				product.getReviews().addAll(reviews);
				
				// Refreshes only while the reviews tab is shown. Otherwise the next tab switch
				// refreshes the adapter.
				if(currentSegment == Segments.REVIEW_LIST)
					adapter.notifyDataSetChanged();
				// Allows the loader row to request the next page when it is bound again.
				shouldLoadMoreReviews=true;
				
			}else{
                shouldLoadMoreReviews = false;
				if(currentSegment == Segments.REVIEW_LIST)
					adapter.notifyDataSetChanged();

			}
		}

		/**
		 * Errors are ignored, so shouldLoadMoreReviews stays false and the loader row does not
		 * fetch again.
		 */
		@Override
		public void error(ERROR_CODES errorCode) {}
	}



    /**
     * Picks the list height. Example: root 1800, tab bar 100, header 600 gives a full height of
     * 1700 and a free height of 1800 - 700 + 30 = 1130. Five rows of 150 make 750 < 1130, so the
     * list gets MATCH_PARENT. Twenty rows make 3000, so the list is fixed at 1700 and scrolls
     * inside itself.
     */
    private void adjustListViewLayoutParams(){
        tabLayout = currentView.findViewById(R.id.tabLayout);
        View rootView = currentView.findViewById(R.id.rootView);
        int calculatedHeightMatchParent = rootView.getHeight() - tabLayout.getHeight();
        int obviousHeight = rootView.getHeight() - (tabLayout.getHeight() + mHeader.getHeight()) + PADDING_CONSTANT;
        int calculatedHeightWrapContent = obviousHeight;
        // Always true here, so only the row-height estimate decides.
        boolean isTabBarHookedToTop = true;
        if(product.getTags() != null) {
            // The first row's height stands for every row, so rows of other heights make the
            // estimate approximate.
            View itemView = Utility.getViewByPositionFromListView(0, childListView);
            calculatedHeightWrapContent = itemView.getHeight() * childListView.getCount();
        }
        Log.e("INTERNAL", "Calculated Height " + calculatedHeightWrapContent + " Obvious Height " + obviousHeight);
        if(isTabBarHookedToTop && calculatedHeightWrapContent < obviousHeight )
            childListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        else
            childListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, calculatedHeightMatchParent));
    }


	/**
	 * Used when the fragment was opened without a product. The header was not filled in
	 * onCreateView, so initialise runs before updateProductDetails. Nothing happens if the
	 * fragment is already detached.
	 */
	private class DataCompletionForDeepLink implements FullProductDetailCompletion {
		@Override
		public void complete(Product product) {
			if(getActivity() != null){
				ProductPageFragmentNew.this.product = product;
                Utility.saveToRecentProducts(product);
                initialise();
				updateProductDetails();
			}
		}

		@Override
		public void error(ERROR_CODES errorCode) {
			
			// On failure the error is logged to analytics, and a dialog is shown only while the
			// fragment is still attached.
			Utility.logGoogleAnalyticsEvent("Product Detail fetch unsuccessful", "ERRORS", "NETWORK_CALL_FAILED",
					0, SCREEN_NAME);
			
			if(getActivity() != null)
				UIUtil.alertDialogBox(errorCode, getActivity());
		}
	}
	/**
	 * Used when a product came with the arguments. initialise already filled the header from it,
	 * so only updateProductDetails runs with the fetched product.
	 */
	private class DataCompletion implements FullProductDetailCompletion{
		@Override
		public void complete(Product product) {
			if(getActivity() != null){
				ProductPageFragmentNew.this.product = product;
				updateProductDetails();
			}
		}

		@Override
		public void error(ERROR_CODES errorCode) {
			
			Utility.logGoogleAnalyticsEvent("Product Detail fetch unsuccessful", "ERRORS", "NETWORK_CALL_FAILED",
					0, SCREEN_NAME);
			
			if(getActivity() != null)
				UIUtil.alertDialogBox(errorCode, getActivity());
		}
	}
}
