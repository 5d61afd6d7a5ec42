/*
 * Shows one product's detail page: a header with name, price, rating, image and sponsored offers,
 * and a tab bar that switches a single ListView between seller offers, specifications and reviews,
 * plus a price history chart. onCreateView inflates the layout once and either fills the header
 * from the "product" argument or fetches the full details through DataFetchUtility. The fetch
 * callbacks store the result in product and call updateProductDetails, which enables tabs, picks
 * the segment and calls initialiseViewParameters to wire listeners and sizing. The adapter reads
 * the shared product and currentSegment fields on every call, and review pages load through
 * reviewPageNo and shouldLoadMoreReviews. Scroll callbacks from the ObservableScrollView drive a
 * parallax header and decide whether the outer scroll view or the inner list receives touches.
 */
package de.evlavik.android.fragments;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import de.evlavik.android.MainControllerActivity;
import de.evlavik.android.R;
import de.evlavik.android.external.SegmentedRadioGroup;
import de.evlavik.android.interfaces.FullProductDetailCompletion;
import de.evlavik.android.interfaces.ReviewListCompletion;
import de.evlavik.android.material.ObservableScrollView;
import de.evlavik.android.material.OnScrollChangedCallback;
import de.evlavik.android.material.UIUtil;
import de.evlavik.android.models.PricePoint;
import de.evlavik.android.models.Product;
import de.evlavik.android.models.Review;
import de.evlavik.android.models.Tag;
import de.evlavik.android.utilities.DataFetchUtility;
import de.evlavik.android.utilities.Utility;
import de.evlavik.android.utilities.enums.ERROR_CODES;

import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnScrollChangedCallback so the ObservableScrollView reports its scroll position to
 * onScroll, which moves the header.
 */
public class ProductPageFragmentFuture extends Fragment implements OnScrollChangedCallback{
	
	/**
	 * One ListView serves every tab. Its adapter decides what rows to produce from currentSegment,
	 * so changing the tab means setting currentSegment and calling notifyDataSetChanged.
	 */
	private ListView childListView;
    /**
     * Starts as the argument product in most branches and is replaced by the fetched product when
     * a full-detail request completes. Every adapter method and layout calculation reads it, so it
     * must be non-null before any of them runs with data.
     */
    Product product;
    /**
     * Selects the rows the adapter builds. It is written in onCreateView, by the tab listener and
     * at the end of updateProductDetails.
     */
    SegmentsFuture currentSegment;
    /**
     * Kept for the fragment's lifetime so a second onCreateView reuses the same view tree and its
     * state instead of inflating again.
     */
    View currentView;
    
    /**
     * Passed as the last argument of every analytics event sent from this screen.
     */
    final String SCREEN_NAME = "PRODUCT DETAIL SCREEN";

	LayoutInflater inflater;
	ObservableScrollView scrollView;
	View priceGraphContainer;
	RelativeLayout productDescriptionView;
	LinearLayout oldProductDescriptionView,newProductDescriptionView;
	ImageView sellerImageView;
	ImageView graphIconImage;
	LinearLayout priceGraph;
	/**
	 * Click path opened by the product image and the sponsored image area. The listeners read this
	 * field when clicked, so they use the value set last in updateProductDetails.
	 */
	String clickOutFromImageContainer = "";
	String imageSponsoredOrMerchantPlaceTag = "";
	LinearLayout sponsoredImageView;
	LinearLayout sponsoredImageSellersView;
	LinearLayout sponsoredSellerView;
	ImageView sponsoredImageOfSeller;
	TextView priceView,numSellersView,sponsoredImageText,imageDisclaimer,sponsoredTextForImage;
	SegmentedRadioGroup tabLayout;
	/**
	 * Number of the last review page requested. It is pre-incremented before each request, so the
	 * first extra request asks for page 2.
	 */
	int reviewPageNo;
	boolean hasSponsoredTags = false;
	/**
	 * Value returned by the last review callback, handed back unchanged to the next review
	 * request.
	 */
	boolean productVarRevStarted;
	/**
	 * Allows one outstanding review-page request at a time: cleared when a request is sent, set
	 * true again only by ReviewCompletion when more reviews remain.
	 */
	boolean shouldLoadMoreReviews;
	/**
	 * Once true it stays true for this instance, so later showProgressBar calls do nothing.
	 */
	boolean isProgressBarDismissed;
	/**
	 * Pixels added to measured heights when sizing the description panel, the graph container and
	 * the list estimate.
	 */
	static final int PADDING_CONSTANT = 30;
    /**
     * Held in a field so the delayed runnable in adjustLayouts can remove the same listener
     * instance it added.
     */
    ViewTreeObserver.OnGlobalLayoutListener listener;
	// Header view moved for the parallax effect
    private View mHeader;
    // The last damped y-scroll position
    private int mLastDampedScroll;

	/**
	 * Page 1 of the reviews counts as loaded with more to load, so the first extra request asks
	 * for page 2.
	 */
	public ProductPageFragmentFuture() {
		reviewPageNo = 1;
		shouldLoadMoreReviews = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated only on the first call; later calls fall through to detaching the
		// kept view from its previous parent.
		if (currentView == null) {
			currentView = inflater.inflate(R.layout.activity_product_page_future, container, false);
			this.inflater = inflater;
			
			// The seller tab is the default until updateProductDetails picks a segment from the
			// loaded data.
			currentSegment = SegmentsFuture.SELLER_LIST;
	
			// getArguments must be non-null here. A missing "product" entry means only the
			// "ptitleId" string is available.
			Product argProduct = (Product) getArguments().getSerializable("product");
			// Recorded as a recent product before any network call, so it is listed even if the
			// fetch fails.
			if (argProduct != null)
				Utility.saveToRecentProducts(argProduct);
	
			mHeader = currentView.findViewById(R.id.fullProductView);
			childListView = (ListView) currentView.findViewById(R.id.listViewChild);
			childListView.setFocusable(false);
			graphIconImage = (ImageView) currentView.findViewById(R.id.graphIconImage);
			priceGraphContainer = currentView.findViewById(R.id.priceGraphContainer);
			tabLayout = (SegmentedRadioGroup) currentView.findViewById(R.id.tabLayout);
			scrollView = (ObservableScrollView) currentView.findViewById(R.id.scrollview);
			sponsoredSellerView = (LinearLayout) currentView.findViewById(R.id.sponsoredSellerView);
			oldProductDescriptionView = (LinearLayout) currentView.findViewById(R.id.productDescriptionViewLinear);
			newProductDescriptionView = (LinearLayout) currentView.findViewById(R.id.newProductDescriptionView);
			productDescriptionView = (RelativeLayout) currentView.findViewById(R.id.productDescriptionView);
			sponsoredSellerView.setVisibility(View.GONE);
			priceView = (TextView) currentView.findViewById(R.id.price);
			numSellersView = (TextView) currentView.findViewById(R.id.numSellers);
			sellerImageView = (ImageView) currentView.findViewById(R.id.sellerImage);
			priceGraph = (LinearLayout) currentView.findViewById(R.id.priceGraph);
			imageDisclaimer = (TextView) currentView.findViewById(R.id.imageDisclaimer);
			// The adapter is set before any data arrives. getCount returns 0 while product is null
			// and the seller list has no rows while tags are null.
			childListView.setAdapter(new ProductDataListAdapter());
	
			// initialise is not called in this branch because the header needs a product;
			// DataCompletionForDeepLink calls it once the fetch returns.
			if (argProduct == null) {
				// Only the product id is known, fetch the full details
				DataFetchUtility.getFullProductDetail(getArguments().getString("ptitleId"), new DataCompletionForDeepLink());
			} else {
				// The tablet deep-link case runs updateProductDetails before initialise, so the
				// tab listener is not yet registered when updateProductDetails checks a tab.
				if (Utility.isTablet() && getArguments().getBoolean("isDeepLink")) {
					// Deep link in tablet mode. Full product details are given.
					product = argProduct;
					Utility.saveToRecentProducts(argProduct);
					updateProductDetails();
				} else if (Utility.isTablet() && argProduct.getIsOfferOnly()) {
					// Offers-only data on tablet, no full fetch
					product = argProduct;
				} else if (product == null || !product.getPtitleId().equals(argProduct.getPtitleId())) {
					// A different product than the one held, or none yet: adopt the argument as a
					// placeholder and fetch its full details.
					product = argProduct;
					// Clearing the tags gives the seller list zero rows until DataCompletion
					// replaces product. It also keeps stale offers from being shown or clicked.
					product.setTags(null);
					if (Utility.isTablet()) {
						// On phones the bar appears later through the delayed runnable posted in
						// onStart.
						showProgressBar();
					}
					DataFetchUtility.getFullProductDetail(product.getPtitleId().toString(), new DataCompletion());
				} else if (product.getTags() == null) {
					// Same product but without tags: fetch the full details again
					if (Utility.isTablet()) {
						showProgressBar();
					}

					// DataCompletion only calls updateProductDetails, because initialise below has
					// already filled the header from the argument product.
					DataFetchUtility.getFullProductDetail(product.getPtitleId().toString(), new DataCompletion());
				} else {
					updateProductDetails();
				}
	
				// Fills the header from whatever product holds now, even when a full fetch is
				// still in flight.
				initialise();
			}
	
		} else {
			// A view can have only one parent, so the reused view must be removed from the old
			// container before it is returned and attached again.
			if(currentView.getParent() != null) {
			    ((ViewGroup)currentView.getParent()).removeView(currentView);
			}
		}

		return currentView;
	}
	
    /**
     * Has no effect once hideProgressBar has run, because that sets isProgressBarDismissed. This keeps
     * the delayed call from onStart from showing the bar after the details have arrived.
     */
    private void showProgressBar() {
		// The bar is looked up on every call, so it follows whatever currentView holds.
		ProgressBar progressBar = (ProgressBar) currentView.findViewById(R.id.progressBar3);
        if ( !isProgressBarDismissed) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Called first thing in updateProductDetails, so the bar disappears as soon as full data is
     * applied.
     */
    private void hideProgressBar() {
		ProgressBar progressBar = (ProgressBar) currentView.findViewById(R.id.progressBar3);
		progressBar.setVisibility(View.GONE);
		isProgressBarDismissed = true;
    }

	/**
	 * Wires layout sizing, nested-scroll touch handling, row clicks and the price graph. It is
	 * called at the end of updateProductDetails, so it sees the final product and tags.
	 */
	private void initialiseViewParameters() {

		scrollView.setOnScrollChangedCallback(this);

		// Heights are only known after layout, so sizing runs in a global layout listener. The
		// listener removes itself after its first call; the removal method was renamed in API 16,
		// hence the version check.
		this.currentView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						
						if (Utility.isTablet()) {
							// On tablets the description panel is fixed to its measured height
							// plus 30 px, e.g. 400 becomes 430.
							productDescriptionView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, productDescriptionView.getHeight() + PADDING_CONSTANT));
						}
						
						if (product.getPricePoints() != null && product.getPricePoints().size() != 0 && product.getNumTags() > 0) {
							// The graph container gets the same height as the description panel so
							// the two can swap places without shifting the content below.
							priceGraphContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, productDescriptionView.getHeight()+ PADDING_CONSTANT));
						}
						
						adjustListViewLayoutParams();
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							currentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						} else {
							currentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
						
					}
			
				});

		// The list gives control back to the outer scroll view only when its first row is visible
		// and flush with its top.
		childListView.setOnScrollListener(new OnScrollListener() {
			boolean check;
			int oldTop;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				if (firstVisibleItem == 0) {
					// A list with no children counts as being at the top.
					int top = ((childListView == null || childListView
							.getChildCount() == 0) ? 0 : childListView
							.getChildAt(0).getTop());

					if (top == 0) {
						scrollView.setShouldInterceptTouchEvent(true);
					}
					oldTop = top;
				}
			}
		});
		// The list's touch listener returns false so the ListView still handles the event itself;
		// it only tells the parent whether it may intercept.
		childListView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent ev) {

				if (scrollView.getShouldInterceptTouchEvent()) {
					v.getParent().requestDisallowInterceptTouchEvent(false);
				} else {
					v.getParent().requestDisallowInterceptTouchEvent(true);
				}
				return false;
			}
		});

		// Mirrors the list's listener from the scroll view's side using the same
		// getShouldInterceptTouchEvent flag.
		scrollView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (scrollView.getShouldInterceptTouchEvent()) {
					childListView.getParent()
							.requestDisallowInterceptTouchEvent(true);
				} else {
					childListView.getParent()
							.requestDisallowInterceptTouchEvent(false);
				}
				return false;

			}
		});
		
		// The row click listener is registered only when tags exist at this point. Row positions
		// index product.getTags() directly, so seller rows must map one to one to tags.
		if (product.getTags() != null) {
			childListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// A seller row opens its click path in a WebViewFragment and logs an analytics
					// event.
					if (currentSegment == SegmentsFuture.SELLER_LIST) {
						Utility.logGoogleAnalyticsEvent("Zum Shop", "PRODUCT_DETAILS",
								"TRACKED_CLICK", 0L, SCREEN_NAME);
						Bundle params = new Bundle();
						params.putSerializable("Link", DataFetchUtility.URLMap.getURLFromClickPath(product.getTags()
										.get(position).getClickPath()));
						params.putSerializable("Message", "Seite wird geladen");
						if (getActivity() != null) {
							((MainControllerActivity) getActivity()).insertFragment(WebViewFragment.class,params);
						}
					} else if (currentSegment == SegmentsFuture.REVIEW_LIST) {
						TextView description = (TextView) Utility.getViewByPositionFromListView(position, childListView).findViewById(R.id.description);
						// Expands the tapped review. getView sets the limit back to 3 lines
						// whenever the row is bound again. The loading row has no description.
						if (description != null)
							description.setMaxLines(1000);
					}
				}
			});
		}

		// Uses the same condition as the layout listener above: at least one price point and at
		// least one tag.
		if (product.getPricePoints() != null && product.getPricePoints().size() != 0 && product.getNumTags() > 0) {
			graphIconImage.setVisibility(View.VISIBLE);
			renderPriceGraph(priceGraph);
			
			// The graph icon swaps the description panel for the graph container;
			// closePriceHistory swaps them back.
			graphIconImage.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					productDescriptionView.setVisibility(View.GONE);
					priceGraphContainer.setVisibility(View.VISIBLE);
					Utility.logGoogleAnalyticsEvent("Viewed price graph of product", "PRODUCT_DETAILS", "CLICK", 0L, SCREEN_NAME);
				}
			});
		}
		currentView.findViewById(R.id.closePriceHistory).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back to Description page
				productDescriptionView.setVisibility(View.VISIBLE);
				priceGraphContainer.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Euclidean length of the vector (a, b), e.g. hypo(3, 4) is 5.0.
	 */
	static float hypo(int a, int b){
        return (float) Math.sqrt(Math.pow(a, 2) + Math.pow(b, 2));
    }


	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Re-runs the graph and list sizing on every layout pass for one second, then removes the
	 * listener. Each call replaces the listener field, and the removal runnable reads the field
	 * when it runs.
	 */
	public void adjustLayouts() {
		if (this.currentView != null) {
			this.listener = new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					if (product.getPricePoints() != null && product.getPricePoints().size() != 0 && product.getNumTags() > 0) {
						// Unlike initialiseViewParameters, no PADDING_CONSTANT is added to the
						// graph height here.
						priceGraphContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, productDescriptionView.getHeight()));
					}
					adjustListViewLayoutParams();
				}
			};

			currentView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
			currentView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						currentView.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
					} else {
						currentView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
					}
				}
			}, 1000);
		}
	}
	
	/**
	 * Gives the list either MATCH_PARENT or a fixed height equal to the space left below the tabs.
	 * Example: root 1000, scroll padding 10+10, tabs 80, header 400 gives a fixed height of 900
	 * and obviousHeight of 1000-20-480+30 = 530. Four seller rows of 100 (400 < 530) get
	 * MATCH_PARENT; six rows (600) get 900.
	 */
	private void adjustListViewLayoutParams() {
		View rootView = currentView.findViewById(R.id.rootView);
		int calculatedHeightMatchParent = rootView.getHeight() - (scrollView.getPaddingTop() + scrollView.getPaddingBottom()) - tabLayout.getHeight();
		int calculatedHeightWrapContent = 0;
		
		int obviousHeight = rootView.getHeight() - (scrollView.getPaddingTop() + scrollView.getPaddingBottom()) - (tabLayout.getHeight() + mHeader.getHeight()) + PADDING_CONSTANT;
		calculatedHeightWrapContent = obviousHeight;
		
		// When tags are null the estimate stays equal to obviousHeight, which takes the
		// fixed-height branch.
		if (product.getTags() != null) {
			if (currentSegment == SegmentsFuture.SELLER_LIST) {
				// Seller rows are taken to share one height, so the first row's height times the
				// row count stands in for the total.
				View itemView = Utility.getViewByPositionFromListView(0, childListView);
				calculatedHeightWrapContent = itemView.getHeight() * childListView.getCount();
			} else {
				// Description and review rows vary in height, so each row's measured height is
				// added.
				for (int i = 0; i < childListView.getCount(); i++) {
					calculatedHeightWrapContent += Utility.getViewByPositionFromListView(i, childListView).getMeasuredHeight();
				}
			}
		}
		
		if (calculatedHeightWrapContent < obviousHeight) {
			childListView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		} else {
			childListView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, calculatedHeightMatchParent));
		}
	}

	/**
	 * Draws the minimum price over time as an AChartEngine time chart and appends it to the given
	 * layout. It does nothing when the fragment is not attached.
	 */
	private void renderPriceGraph(LinearLayout view) {
		
		if (getActivity() != null) {
	        List<PricePoint> pricePointList = product.getPricePoints();
	
	        // Time series of the minimum prices
	        TimeSeries series = new TimeSeries("Preis");
	
	        for (PricePoint pricePoint : pricePointList)  {
	            // x is the price point's date and y its minimum price as a double.
	            series.add(pricePoint.getDate(), pricePoint.getMinPrice().doubleValue());
	        }
	
	        // Creating a dataset to hold each series
	        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	        // Adding the price series to the dataset
	        dataset.addSeries(series);
	
	        // Creating XYSeriesRenderer to customize the price series
	        XYSeriesRenderer priceRenderer = new XYSeriesRenderer();
	        priceRenderer.setColor(Utility.getColorFromAttribute(getActivity(),
						R.attr.bg_color_1));
	        priceRenderer.setPointStyle(PointStyle.CIRCLE);
	        priceRenderer.setFillPoints(true);
	        priceRenderer.setLineWidth(Utility.dpToPixel(2));
	
	        // Creating a XYMultipleSeriesRenderer to customize the whole chart
	        XYMultipleSeriesRenderer multiRenderer = new XYMultipleSeriesRenderer();
	        // Panning and zooming are off in both axes, so the chart neither scrolls nor scales on
	        // touch.
	        multiRenderer.setPanEnabled(false, false);
	        multiRenderer.setZoomEnabled(false, false);
	
	        multiRenderer.setBackgroundColor(Color.TRANSPARENT);
	        // Setting margin color of the graph to transparent
	        multiRenderer.setMarginsColor(Color.argb(0, 1, 1, 1));
	
	        multiRenderer.setYLabelsPadding(Utility.dpToPixel(12));
	        multiRenderer.setXLabelsPadding(Utility.dpToPixel(2));
	
	        multiRenderer.setFitLegend(true);
	        multiRenderer.setLegendTextSize(Utility.dpToPixel(10));
	        multiRenderer.setXLabels(15);
	        // X labels are tilted by -30 degrees so the dates overlap less.
	        multiRenderer.setXLabelsAngle(-30);
	        multiRenderer.setYLabels(8);
	        multiRenderer.setLabelsTextSize(Utility.dpToPixel(9));
	        multiRenderer.setXLabelsColor(Utility.getColorFromAttribute(getActivity(),
							R.attr.bg_color_7));
	        multiRenderer.setYLabelsColor(0,Utility.getColorFromAttribute(getActivity(),
							R.attr.bg_color_7));
	        multiRenderer.addSeriesRenderer(priceRenderer);
	
	        // Creating a Time Chart
	        if (getActivity() != null) {
		        // Axis dates use the "dd-MMM" pattern, the same pattern as the click toast below.
		        final GraphicalView mChart = ChartFactory.getTimeChartView(getActivity(), dataset, multiRenderer, "dd-MMM");
		
		        // Adding the Line Chart to the LinearLayout
		        view.addView(mChart, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		        
				// getCurrentSeriesAndPoint gives the point near the last touch or null, so a tap
				// away from any point shows nothing.
				mChart.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					    Format formatter = new SimpleDateFormat("dd-MMM");
					
					    SeriesSelection seriesSelection = mChart.getCurrentSeriesAndPoint();
					    if(seriesSelection != null) {
					        int seriesIndex = seriesSelection.getSeriesIndex();
					        long x = (long)seriesSelection.getXValue();
					        Date selectedDate = new Date(x);
					        String date = formatter.format(selectedDate);
					        int yVal = (int)seriesSelection.getValue();
					        // Shows the tapped point as "date - price €".
					        Toast.makeText(getActivity(), date + " - " + Utility.localisedPrice(yVal) + " €", Toast.LENGTH_SHORT).show();
					    }
					}
				});
	        }
        }
	}

	/**
	 * Builds rows for the active tab from the fragment's product and currentSegment. It stores
	 * nothing of its own except colorFlag, so every change to those fields needs a
	 * notifyDataSetChanged.
	 */
	private class ProductDataListAdapter extends BaseAdapter {
		/**
		 * 0 or 1. Rows whose index parity equals it get the stripe color; updateProductDetails
		 * sets it.
		 */
		int colorFlag;

		@Override
		public int getCount() {
			// Example: 10 loaded reviews with numReviews 12 and numVariantReviews 3 (15 > 10)
			// gives 11 rows, the last being the loading row. With 15 loaded the count is 15.
			int count = 0;
			if (product != null) {
				// A tablet graph tab has one row.
				if (Utility.isTablet() && currentSegment == SegmentsFuture.PRICE_GRAPH) {
					// Needs 1 item since it's going to show price graph
					count = 1;
				} else if (currentSegment == SegmentsFuture.SELLER_LIST) {
					if (product.getTags() != null) {
						count = product.getTags().size();
					}
				} else if (currentSegment == SegmentsFuture.DESCRIPTION_LIST) {
					if (product.getSpecs() != null) {
						count = product.getSpecs().length();
					}
				} else if (currentSegment == SegmentsFuture.REVIEW_LIST) {
					if (product.getReviews() != null) {
						count = product.getNumReviews() + product.getNumVariantReviews() > product.getReviews().size() ? product.getReviews().size() + 1 : product.getReviews().size();
					}
				}
			}
			return count;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public int getViewTypeCount() {
			// Must exceed the largest type number returned by getItemViewType, which is 6.
			return 7;
		}

		@Override
		public int getItemViewType(int position) {
			// Types: 0 seller offer, 6 tag id -1 row, 1 spec, 2 review, 3 empty, 4 loading row, 5
			// graph. Distinct types make the ListView recycle a row only into a row of the same
			// layout, which getView relies on when it reuses the view.
			int viewType = 3;
			if (currentSegment == SegmentsFuture.SELLER_LIST) {
				// Tag id -1 selects the alle_angebote_layout row in getView.
				viewType = product.getTags().get(position).getTagId() == -1 ? 6 : 0;
			} else if (currentSegment == SegmentsFuture.DESCRIPTION_LIST) {
				viewType = 1;
			} else if (currentSegment == SegmentsFuture.REVIEW_LIST) {
				/*
				 * A loading item follows the loaded reviews while more
				 * reviews are available.
				 */
				if (product.getNumReviews() == 0) {
					// No reviews at all gives the empty type.
					viewType = 3;
				} else if (product.getNumReviews() + product.getNumVariantReviews()> product.getReviews().size() && position == product.getReviews().size()) {
					viewType = 4;
				} else {
					viewType = 2;
				}
			} else if(Utility.isTablet() && currentSegment == SegmentsFuture.PRICE_GRAPH) {
				if (product.getPricePoints() == null || product.getPricePoints().size() == 0) {
					viewType = 3;
				} else {
					viewType = 5;
				}
			} else {
				// BaseAdapter's default gives 0.
				viewType = super.getItemViewType(position);
			}
			return viewType;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// A recycled row already has the right layout because getItemViewType separates the
			// layouts, so it is inflated only when null.
			View finalView = view;
			if (currentSegment == SegmentsFuture.SELLER_LIST) {
				Tag tag = product.getTags().get(i);
				
				if (finalView == null) {
					if (tag.getTagId() == -1) {
						// Inflating with a null root drops the layout parameters of the row's root
						// element; the ListView supplies its own.
						finalView = inflater.inflate(R.layout.alle_angebote_layout, null);
					} else {
						finalView = inflater.inflate(R.layout.row_pattern_onlinepreise, null);
					}
				}
				
				RelativeLayout layout = (RelativeLayout) finalView.findViewById(R.id.sellerLayout);
				
				// Example: with 4 tags colorFlag is 1, so rows 1 and 3 get the stripe and rows 0
				// and 2 become transparent. The background is set in both cases because recycled
				// rows keep their old color.
				if (i % 2 == colorFlag) {
					if (getActivity() != null) {
						finalView.setBackgroundColor(Utility.getColorFromAttribute(getActivity(), R.attr.bg_color_6));
					}
				} else {
					if (getActivity() != null) {
						finalView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
					}
				}
	
				// Tag id -1 rows only take the stripe; none of the seller fields below exist in
				// that layout.
				if (tag.getTagId() == -1) {
					return finalView;
				}
				
				TextView energyEffClsTV = (TextView) finalView.findViewById(R.id.enrgyEffCls);
				TextView basePriceValTV = (TextView) finalView.findViewById(R.id.basePrice);
				
				// Both views are hidden first so a recycled row never shows the previous row's
				// values. An empty string or the text "null" counts as no value.
				energyEffClsTV.setVisibility(View.GONE);
				basePriceValTV.setVisibility(View.GONE);
				
				String basePriceValue = tag.getBasePrice();
				String energyEfficiency = tag.getEnergyEfficiencyClass();
				
				if (!"".equals(energyEfficiency) && !energyEfficiency.equalsIgnoreCase("null")) {
					energyEffClsTV.setText(energyEfficiency);
					energyEffClsTV.setVisibility(View.VISIBLE);
				}
				if (!"".equals(basePriceValue) && !basePriceValue.equalsIgnoreCase("null")) {
					basePriceValTV.setText(basePriceValue);
					basePriceValTV.setVisibility(View.VISIBLE);
				}					
				
				
				ImageView sellerImage = (ImageView) finalView.findViewById(R.id.sellerImage);
				// INVISIBLE rather than GONE keeps the logo's space so rows stay aligned.
				if (tag.getImagePath() != null && tag.getImagePath().length() > 0) {
					sellerImage.setVisibility(View.VISIBLE);
					if (getActivity() != null) {
						Picasso.with(getActivity()).load(tag.getImagePath()).placeholder(null).into(sellerImage);
					}
				} else {
					sellerImage.setVisibility(View.INVISIBLE);
				}
	
				TextView productNameBySeller = (TextView) finalView.findViewById(R.id.productNameBySeller);
				productNameBySeller.setText(tag.getTagName());
	
				TextView availableNorm = (TextView) finalView.findViewById(R.id.availableNorm);
				// The availability badge's background must be a GradientDrawable for this cast to
				// work.
				GradientDrawable availableNormDrawable = (GradientDrawable) finalView.findViewById(R.id.availableNormLL).getBackground();
				availableNorm.setText(tag.getAvailableNorm());
	
				TextView shippingNstatic = (TextView) finalView.findViewById(R.id.shippingNstatic);
	
				// Status ids 0 to 3 each map to a fixed badge color; any other id leaves the color
				// unchanged.
				if (tag.getStockStatusId() == 1) {
					availableNormDrawable.setColor(Color.parseColor("#68DC00"));
				} else if (tag.getStockStatusId() == 2) {
					availableNormDrawable.setColor(Color.parseColor("#BDF384"));					
				} else if (tag.getStockStatusId() == 3) {
					availableNormDrawable.setColor(Color.parseColor("#999999"));					
				} else if (tag.getStockStatusId() == 0) {
					availableNormDrawable.setColor(Color.parseColor("#F90000"));		
				}
	
				shippingNstatic.setText("Versand: " + tag.getShippingText());
	
				TextView priceView = (TextView) finalView.findViewById(R.id.price);
				// Price text comes from Utility.localisedPrice.
				priceView.setText(Utility.localisedPrice(tag.getPrice()));
			} else if (currentSegment == SegmentsFuture.DESCRIPTION_LIST) {
				// The event is sent on every bind of a description row, so scrolling sends it
				// again.
				Utility.logGoogleAnalyticsEvent("Viewed description of product", "PRODUCT_DETAILS", "CLICK", 0L, SCREEN_NAME);

				if (finalView == null) {
					finalView = inflater.inflate(R.layout.row_pattern_product_specs, null);
				}
	
				TextView specHeader = (TextView) finalView.findViewById(R.id.subSpecHeader);
				TextView subSpecData = (TextView) finalView.findViewById(R.id.subSpecData);
	
				// An entry with a usable "value" shows that value. An empty or "null" value means
				// the entry groups a "specs" array, which is joined as "name :  value" lines, e.g.
				// entries Weight/1 kg and Colour/Black give "Weight :  1 kg\nColour :  Black\n".
				JSONObject specs = product.getSpecs().optJSONObject(i);
				if (specs != null && specs.length() > 0) {
					String specVal = specs.optString("value");
					if (specVal.equalsIgnoreCase("null") || specVal.isEmpty()) {
						specHeader.setText(specs.optString("name"));
						JSONArray specArray = specs.optJSONArray("specs");
						String subSpecsData = "";
						for (int j = 0; j < specArray.length(); j++) {
							JSONObject subSpecs = specArray.optJSONObject(j);
							subSpecsData = subSpecsData + subSpecs.optString("name")+ " :  " + subSpecs.optString("value") + "\n";
							subSpecData.setText(subSpecsData);
						}
					} else {
						specHeader.setText(specs.optString("name"));
						subSpecData.setText(specs.optString("value") + "\n");
					}
	
				}
			} else if (currentSegment == SegmentsFuture.REVIEW_LIST) {
				// Sent on every bind of a review row, like the description event.
				Utility.logGoogleAnalyticsEvent("Viewed reviews of product", "PRODUCT_DETAILS", "CLICK", 0L, SCREEN_NAME);
	
				if (finalView == null) {
					// Picks the layout of a new row: a plain text row when there are no reviews,
					// the progress row at index reviews.size() while more exist, otherwise the
					// review layout.
					if (product.getNumReviews() == 0 || product.getReviews() == null) {
						finalView = inflater.inflate(android.R.layout.simple_list_item_1, null);
					} else if (product.getNumReviews() + product.getNumVariantReviews() > product.getReviews().size() && i == product.getReviews().size()) {
						finalView = inflater.inflate(R.layout.progress_bar_layout, null);
						finalView.findViewById(R.id.progressBar2).setVisibility(View.VISIBLE);
						// Inflating the loading row again while a page is on its way sends no request.
						if (shouldLoadMoreReviews)
							DataFetchUtility.getProductReviewsList(++reviewPageNo, product,new ReviewCompletion(), productVarRevStarted);
						shouldLoadMoreReviews = false;
						return finalView;
					} else
						finalView = inflater.inflate(R.layout.row_pattern_bewertungen, null);
				}
	
				// The loading item after the loaded reviews is about to be shown.
				if (product.getNumReviews() + product.getNumVariantReviews() > product.getReviews().size() && i == product.getReviews().size()) {
					// A recycled loading row reaches this branch instead of the one above, so it
					// too requests the next page when allowed.
					if (shouldLoadMoreReviews) {
						DataFetchUtility.getProductReviewsList(++reviewPageNo,product,new ReviewCompletion(), productVarRevStarted);
						shouldLoadMoreReviews = false;
					}
				} else if (product.getNumReviews() == 0 || product.getReviews() == null) {
					// Empty state row built on the platform's simple_list_item_1 layout.
					TextView text1 = (TextView) finalView.findViewById(android.R.id.text1);
					text1.setText("Keine Bewertungen vorhanden");
					text1.setTextSize(17);
					
					if (getActivity() != null) {
						text1.setTextColor(Utility.getColorFromAttribute(getActivity(), R.attr.text_color_2));
					}
				} else {
					// Row i shows the review at index i; the loading row never reaches here
					// because it is handled first.
					Review review = product.getReviews().get(i);
					Double rating = review.getRating();
	
					TextView reviewTitle = (TextView) finalView.findViewById(R.id.reviewTitle);
					TextView description = (TextView) finalView.findViewById(R.id.description);
					// Resetting to 3 lines collapses a row that a click expanded before it was
					// recycled.
					description.setMaxLines(3);
					TextView authorName = (TextView) finalView.findViewById(R.id.author);
					String reviewDisclaimerTxt = review.getReviewDisclaimer();
					TextView reviewDisclaimer = (TextView) finalView.findViewById(R.id.reviewDisclaimer);
					LinearLayout ratingView = (LinearLayout) finalView.findViewById(R.id.rating);
					
					if (getActivity() != null) {
						description.setTextColor(Utility.getColorFromAttribute(getActivity(), R.attr.text_color_4));
					}
					
					// Rows by author "SimilarProduct" show only the text on bg_color_2. Every
					// other row must set the hidden views back to VISIBLE because the two kinds
					// share recycled views.
					if (review.getAuthor().equalsIgnoreCase("SimilarProduct")) {
						ratingView.setVisibility(View.GONE);
						reviewTitle.setVisibility(View.GONE);
						reviewDisclaimer.setVisibility(View.GONE);
						authorName.setVisibility(View.GONE);
						
						if (getActivity() != null) {
							finalView.setBackgroundColor(Utility.getColorFromAttribute(getActivity(), R.attr.bg_color_2));
							description.setTextColor(Utility.getColorFromAttribute(getActivity(), R.attr.text_color_4));
						}
						description.setPadding(0, 10, 0, 10);	
					} else {
						// The disclaimer is hidden first and shown only when its text is
						// non-empty.
						reviewDisclaimer.setVisibility(View.GONE);
						ratingView.setVisibility(View.VISIBLE);
						reviewTitle.setVisibility(View.VISIBLE);
						authorName.setVisibility(View.VISIBLE);
						
						if (reviewDisclaimerTxt != null && !reviewDisclaimerTxt.isEmpty()) {
							reviewDisclaimer.setVisibility(View.VISIBLE);
							reviewDisclaimer.setText(reviewDisclaimerTxt);
						}
						reviewTitle.setText(review.getTitle());
						DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
						// Dates are shown as "dd.MM.yyyy".
						authorName.setText("Author: " + review.getAuthor()+ ", " + dateFormat.format(review.getDate()));

						// Each star receives the rating minus its index, e.g. a rating of 3.5
						// passes 3.5, 2.5, 1.5, 0.5 and -0.5 to stars one to five.
						Utility.setStar((ImageView) finalView.findViewById(R.id.star1), rating);
						Utility.setStar((ImageView) finalView.findViewById(R.id.star2), rating - 1);
						Utility.setStar((ImageView) finalView.findViewById(R.id.star3), rating - 2);
						Utility.setStar((ImageView) finalView.findViewById(R.id.star4), rating - 3);
						Utility.setStar((ImageView) finalView.findViewById(R.id.star5), rating - 4);
	
						if (getActivity() != null) {
							finalView.setBackgroundColor(Utility.getColorFromAttribute(getActivity(), R.attr.bg_color_4));
						}						
					}
					description.setText(review.getReview());
				}
			} 
			
			return finalView;
		}
	}

	/**
	 * Receives one page of reviews requested by the adapter and decides whether further pages may
	 * be requested.
	 */
	private class ReviewCompletion implements ReviewListCompletion {

		@Override
		public void complete(List<Review> reviews, boolean hasMoreReviews, boolean productVarRevStarted) {
			// Stored for the next getProductReviewsList call.
			ProductPageFragmentFuture.this.productVarRevStarted = productVarRevStarted;
			
			ProductDataListAdapter adapter = (ProductDataListAdapter) childListView.getAdapter();
			// With more reviews left, the page is appended and the gate reopens, so binding the
			// loading row again fetches the next page.
			if (hasMoreReviews) {
				product.getReviews().addAll(reviews);
				if (currentSegment == SegmentsFuture.REVIEW_LIST) {
					// Only the visible reviews tab is refreshed; another tab picks up the new
					// reviews when the user switches to it.
					adapter.notifyDataSetChanged();
				}
				shouldLoadMoreReviews = true;
			} else {
				shouldLoadMoreReviews = false;
				if (currentSegment == SegmentsFuture.REVIEW_LIST) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		public void error(ERROR_CODES errorCode) {

		}
	}

	/**
	 * Handles the fetch for a deep link that carried only a product id. initialise must run before
	 * updateProductDetails because onCreateView skipped it in that case.
	 */
	private class DataCompletionForDeepLink implements FullProductDetailCompletion {

		public void complete(Product fetchedProduct) {

			// A result arriving after the fragment has been detached is dropped.
			if (getActivity() != null) {
				product = fetchedProduct;
				Utility.saveToRecentProducts(product);
				initialise();
				updateProductDetails();
			}
		}

		@Override
		public void error(ERROR_CODES errorCode) {

			// The progress bar is not hidden on failure.
			Utility.logGoogleAnalyticsEvent("Product Detail fetch unsuccessful","ERRORS", "NETWORK_CALL_FAILED", 0L, SCREEN_NAME);
			if (getActivity() != null) {
				UIUtil.alertDialogBox(errorCode, getActivity());
			}
		}
	}

	/**
	 * Handles the fetch started with an argument product. initialise already ran in onCreateView,
	 * so only the detail update is needed.
	 */
	private class DataCompletion implements FullProductDetailCompletion {

		public void complete(Product fetchedProduct) {

			if (getActivity() != null) {
				product = fetchedProduct;
				updateProductDetails();
			}
		}

		@Override
		public void error(ERROR_CODES errorCode) {
			Utility.logGoogleAnalyticsEvent("Product Detail fetch unsuccessful","ERRORS", "NETWORK_CALL_FAILED", 0L, SCREEN_NAME);

			if (getActivity() != null) {
				UIUtil.alertDialogBox(errorCode, getActivity());
			}
		}
	}

	/**
	 * Fills the header from product and registers the tab listener. product must be non-null with
	 * a lowest price, rating and tag count.
	 */
	private void initialise() {
		TextView productName = (TextView) currentView.findViewById(R.id.productName);
		
		if (!Utility.isTablet()) {
			// Phones get a fixed padding, which also enters the height calculation in
			// adjustListViewLayoutParams.
			scrollView.setPadding(Utility.dpToPixel(5), Utility.dpToPixel(5), Utility.dpToPixel(5), Utility.dpToPixel(5));
		}
		
		ImageView productImage = (ImageView) currentView.findViewById(R.id.productImage);
		ImageView priceEnhancer = (ImageView) currentView.findViewById(R.id.priceEnhancer);
		TextView productReview = (TextView) currentView.findViewById(R.id.numReviews);
		productName.setText(product.getName());
		String price = Utility.localisedPrice(product.getLowestPrice().doubleValue());
		Double rating = product.getRating();
		String imageUrl = product.getImageSource();
		Integer numTags = product.getNumTags();
		// More than one offer turns "19,99" into "ab 19,99".
		if (product.getNumTags() > 1) {
			price = "ab " + price;
		}
		// A new product with no offers shows the new-product description instead of the usual one.
		if(product.getIsNew() && numTags == 0){
			oldProductDescriptionView.setVisibility(View.GONE);
			newProductDescriptionView.setVisibility(View.VISIBLE);
		}
		
		this.priceView.setText(price);

		// The price decoration is sized from the drawn text: width equals the text's pixel width
		// and height is width*2/length, e.g. 8 characters at 120 px give 30 px (integer division).
		Rect bounds = new Rect();
        Paint textPaint = priceView.getPaint();
        textPaint.getTextBounds(price, 0, price.length(), bounds);
        priceEnhancer.getLayoutParams().width = bounds.width();
        priceEnhancer.getLayoutParams().height = bounds.width()*2/price.length();
		this.numSellersView.setText(numTags + " Preise");

		// A rating of 0 hides the star row with INVISIBLE, keeping its space.
		if (rating != 0) {
			Utility.setStar((ImageView) currentView.findViewById(R.id.star1), rating);
			Utility.setStar((ImageView) currentView.findViewById(R.id.star2), rating - 1);
			Utility.setStar((ImageView) currentView.findViewById(R.id.star3), rating - 2);
			Utility.setStar((ImageView) currentView.findViewById(R.id.star4), rating - 3);
			Utility.setStar((ImageView) currentView.findViewById(R.id.star5), rating - 4);
		} else {
			currentView.findViewById(R.id.rating).setVisibility(View.INVISIBLE);
		}

		// One review gets the singular label, more the plural; with none the layout's own text
		// stays.
		if (product.getNumReviews() == 1) {
			productReview.setText(product.getNumReviews() + " Bewertung");
		}

		if (product.getNumReviews() > 1) {
			productReview.setText(product.getNumReviews() + " Bewertungen");
		}

		// An empty URL shows the noimage drawable. updateProductDetails also treats the text
		// "null" as no image.
		if (!"".equals(imageUrl)) {
			if (getActivity() != null) {
				Picasso.with(getActivity()).load(imageUrl).placeholder(R.drawable.loading).into(productImage);
			}
		} else {
			productImage.setImageDrawable(getResources().getDrawable(R.drawable.noimage));
		}

		// Switching tabs sets currentSegment and rebuilds the rows, then resizes the list once the
		// new rows have been laid out. An unknown id changes no segment but still triggers the
		// resize.
		tabLayout.setOnCheckedChangeListener(new SegmentedRadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				ProductDataListAdapter adapter = (ProductDataListAdapter) childListView.getAdapter();

				if (checkedId == R.id.button_one) {
					currentSegment = SegmentsFuture.SELLER_LIST;
					adapter.notifyDataSetChanged();
				} else if (checkedId == R.id.button_two) {

					currentSegment = SegmentsFuture.DESCRIPTION_LIST;
					adapter.notifyDataSetChanged();
				} else if (checkedId == R.id.button_three) {

					currentSegment = SegmentsFuture.REVIEW_LIST;
					adapter.notifyDataSetChanged();
				}

				// A one-shot listener on the list itself, removed after its first call.
				childListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						adjustListViewLayoutParams();
						
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							childListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						} else {
							childListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					}
				});

			}
		});
	}

	/**
	 * Applies a full product to the screen: image, enabled tabs, selected tab, single-seller logo,
	 * stripe phase, sponsored areas and the segment, then wires listeners and refreshes the list.
	 * initialiseViewParameters comes last so it sees the final tags and price points.
	 */
	private void updateProductDetails() {
		hideProgressBar();
		// The mismatch is only logged; the method carries on.
		if (product.getNumReviews() > 0 && product.getReviews() == null) {
			Utility.logUnexpectedBehaviourException("ERROR : Number of reviews is greater than 0 but reviews are null.\n" +
					"Name = " + product.getName() + "\n" +
					"PTitleId = " + product.getPtitleId() + "\n" +
					"ProductId = " + product.getProductId());
		}
		String imageUrl = product.getImageSource();
		ImageView productImage = (ImageView) currentView.findViewById(R.id.productImage);

		if (!"".equals(imageUrl)) {
			// The text "null" from the data counts as no image.
			if (imageUrl.equalsIgnoreCase("null")) {
				productImage.setImageDrawable(getResources().getDrawable(R.drawable.noimage));
			} else if (getActivity() != null) {
				Picasso.with(getActivity()).load(imageUrl).placeholder(R.drawable.loading).into(productImage);
			}
		} else {
			productImage.setImageDrawable(getResources().getDrawable(R.drawable.noimage));
		}

		final ImageView sponsoredSellerImage = (ImageView) currentView.findViewById(R.id.ssIV);
		TextView sponsoredSellerPrice = (TextView) currentView.findViewById(R.id.sponsoredSellerPrice);
		TextView sponsoredSellerShipping = (TextView) currentView.findViewById(R.id.sponsoredSellerShipping);
		
		// Each tab is enabled only when it has data; tabs without data are left as the layout
		// defines them.
		if (!(product.getTags() == null || product.getTags().size() == 0)) {
			RadioButton onlinePrieseBtn = ((RadioButton) currentView.findViewById(R.id.button_one));
			onlinePrieseBtn.setEnabled(true);
			onlinePrieseBtn.setTextColor(getResources().getColorStateList(R.color.radio_colors));
		}
		if (!(product.getNumReviews() == 0 || product.getReviews() == null)) {
			RadioButton reviewButton = ((RadioButton) currentView.findViewById(R.id.button_three));
			reviewButton.setEnabled(true);
			reviewButton.setTextColor(getResources().getColorStateList(R.color.radio_colors));
		}
		if (!(product.getSpecs() == null || product.getSpecs().length() == 0)) {
			RadioButton productDetailButtn = ((RadioButton) currentView.findViewById(R.id.button_two));
			productDetailButtn.setEnabled(true);
			productDetailButtn.setTextColor(getResources().getColorStateList(R.color.radio_colors));
		}

		// Check which radio button can be checked from the above three
		if (product.getIsNew() && product.getNumTags() == 0) {
			tabLayout.check(R.id.button_two);
		} else {
			tabLayout.check(R.id.button_one);
		}
		currentView.findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);
		
		
		List<Tag> tags = product.getTags();
		// With exactly one offer the seller's logo replaces the price count when a logo URL
		// exists; otherwise the count view shows the tag's name.
		if (product.getNumTags() == 1) {
			if (tags != null && tags.get(0) != null && sellerImageView != null) {
				String sellerImage = tags.get(0).getImagePath();
				if (sellerImage != null && sellerImage.length() > 0) {
					sellerImageView.setVisibility(View.VISIBLE);
					numSellersView.setVisibility(View.INVISIBLE);
					if (getActivity() != null) {
						Picasso.with(getActivity()).load(sellerImage).placeholder(R.drawable.loading).into(sellerImageView);
					}
				} else {
					sellerImageView.setVisibility(View.INVISIBLE);
					numSellersView.setVisibility(View.VISIBLE);
				}
				numSellersView.setText(tags.get(0).getName());
			} else {
				Utility.logUnexpectedBehaviourException("\nERROR : Number of tags=1 but tags is null. \nName = "
						+ product.getName() + "\nPTitleId = "
						+ product.getPtitleId() + "\nProductId = "
						+ product.getProductId());
			}
		}

		if (product.getNumTags() >= 1) {
			// Chooses the stripe phase so the last seller row is always striped; see
			// ProductDataListAdapter.getView.
			if (product.getTags().size() % 2 == 0) {
				((ProductDataListAdapter) childListView.getAdapter()).colorFlag = 1;
			} else {
				((ProductDataListAdapter) childListView.getAdapter()).colorFlag = 0;
			}
		}
		
		// The sponsored image area appears when either click-out is present. The marketplace
		// click-out takes priority for both the text and the click path.
		if (!(product.getMarketPlaceClickOut() == null && product.getImageClickOut() == null)) {
			sponsoredImageView = (LinearLayout) currentView.findViewById(R.id.sponsoredImageView);
			sponsoredImageText = (TextView) currentView.findViewById(R.id.sponsoredImageText);
			sponsoredImageOfSeller = (ImageView) currentView.findViewById(R.id.sponsoredImageOfSeller);
			sponsoredImageSellersView = (LinearLayout) currentView.findViewById(R.id.sponsoredImageSellersView);
			sponsoredTextForImage = (TextView) currentView.findViewById(R.id.imageAnzeige);
			
			sponsoredImageView.setVisibility(View.VISIBLE);
			if(product.getImageClickOut() != null){
				// The image disclaimer is hidden whenever an image click-out exists, even if the
				// marketplace branch fills the area.
				imageDisclaimer.setVisibility(View.GONE);
			}
			
			if(product.getMarketPlaceClickOut() != null){
				String marketPlacePrice = Utility.localisedPrice(product.getMarketPlacePrice());
				String marketPlaceLogoSrc = product.getMarketPlaceSellerLogo();
				String clickPath = product.getMarketPlaceClickOut();
				sponsoredImageText.setText("...oder ab " + marketPlacePrice);
				sponsoredImageOfSeller.setVisibility(View.VISIBLE);
				sponsoredImageSellersView.setVisibility(View.VISIBLE);
				if (getActivity() != null) {
					Picasso.with(getActivity()).load(marketPlaceLogoSrc).placeholder(R.drawable.loading).into(sponsoredImageOfSeller);
				}					
			} else if(product.getImageClickOut() != null){
				sponsoredImageText.setText(product.getImageText());
				sponsoredTextForImage.setVisibility(View.VISIBLE);
			}			
			
			if (product.getMarketPlaceClickOut() != null) {
				clickOutFromImageContainer = product.getMarketPlaceClickOut();
				imageSponsoredOrMerchantPlaceTag = "MarketPlace Tagged Image Text";
			} else if (product.getImageClickOut() != null) {
				clickOutFromImageContainer = product.getImageClickOut();
				imageSponsoredOrMerchantPlaceTag = "Sponsored Image Text";
	
				// The product image itself becomes clickable only in the image click-out case.
				productImage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle params = new Bundle();
						params.putSerializable("Link",DataFetchUtility.URLMap.getURLFromClickPath(clickOutFromImageContainer));
						params.putSerializable("Message", "Seite wird geladen");
						if (getActivity() != null) {
							((MainControllerActivity) getActivity()).insertFragment(WebViewFragment.class, params);
						}
					}
				});
			}
			// Reads clickOutFromImageContainer when clicked, so it opens whichever click path was
			// chosen above.
			sponsoredImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle params = new Bundle();
					params.putSerializable("Link",DataFetchUtility.URLMap.getURLFromClickPath(clickOutFromImageContainer));
					params.putSerializable("Message", "Seite wird geladen");
					if (getActivity() != null) {
						((MainControllerActivity) getActivity()).insertFragment(WebViewFragment.class, params);
					}
				}
			});
		}
		
		// A sponsored tag shows an extra seller row above the list that opens its own click path.
		if (product.getSponsoredTag() != null) {
			hasSponsoredTags = true;
			sponsoredSellerView.setVisibility(View.VISIBLE);
			final Tag sponsoredSellerTag = product.getSponsoredTag();
			
			sponsoredSellerPrice.setText(Utility.localisedPrice(sponsoredSellerTag.getPrice()));
			sponsoredSellerShipping.setText(sponsoredSellerTag.getShippingText());
			if (sponsoredSellerTag.getImagePath() != null && sponsoredSellerTag.getImagePath().length() > 0) {
				sponsoredSellerImage.setVisibility(View.VISIBLE);
				if (getActivity() != null) {
						Picasso.with(getActivity()).load(sponsoredSellerTag.getImagePath()).placeholder(null).into(sponsoredSellerImage);
				}
			}
			sponsoredSellerView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle params = new Bundle();
					params.putSerializable("Link",DataFetchUtility.URLMap.getURLFromClickPath(sponsoredSellerTag.getClickPath()));
					params.putSerializable("Message", "Seite wird geladen");
					if (getActivity() != null) {
						((MainControllerActivity) getActivity()).insertFragment(WebViewFragment.class, params);
					}
				}
			});
		}

		// Runs after the tab check above and overrides it: products that are not new show sellers,
		// new products without offers show the description, and new products with offers keep the
		// current segment.
		if (!product.getIsNew())
			currentSegment = SegmentsFuture.SELLER_LIST;
		else if (product.getNumTags() == 0)
			currentSegment = SegmentsFuture.DESCRIPTION_LIST;
		
		// Registers sizing, touch and click listeners now that product holds its final data.
		initialiseViewParameters();
		((BaseAdapter) childListView.getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * On phones only, marks a transition, hides the navigation bar after 500 ms and shows the
	 * progress bar after 800 ms. The runnables check getActivity because the fragment may be
	 * detached by then.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		if (!Utility.isTablet()) {
			if (getActivity() != null) {
				((MainControllerActivity) getActivity()).setIsTransitioning();
			}
	
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						((MainControllerActivity) getActivity())
								.showNavigationBar(false);
					}
				}
			}, 500);
			
			// Set progress bar to be displayed if screen is not rendered
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Skipped by showProgressBar if hideProgressBar has already run.
					showProgressBar();
				}
			}, 800);
		}
	}

	/**
	 * Only the vertical position is used.
	 */
	@Override
	public void onScroll(int l, int scrollPosition) {
		updateParallaxEffect(scrollPosition);
	}

	/**
	 * Moves the header by half the scroll change, so it trails the content. Example: from a damped
	 * value of 0, scrolling to 100 gives 50, an offset of -50 and a move of +50 px, so against
	 * content that moved up 100 the header appears to move up only 50.
	 */
	private void updateParallaxEffect(int scrollPosition) {
	    // The new top position should be the y scroll position times some damping constant
	    float damping = 0.5f;
	    int dampedScroll = (int) (scrollPosition * damping);

	    // Offset the parallax view as needed
	    int offset = mLastDampedScroll - dampedScroll;
	    mHeader.offsetTopAndBottom(-offset);

	    // Correct the position once the header has moved above the top
	    if (mHeader.getTop() < 0) {
	        handleParallaxViewPositionChange();
	    }

	    // Stored after the correction, so handleParallaxViewPositionChange sees the previous
	    // damped value.
	    mLastDampedScroll = dampedScroll;
	}

	/** Handle the parallax view's position */
	private void handleParallaxViewPositionChange() {
		// Moves the header down by half of the previous damped scroll, e.g. 40 moves it down 20.
		mHeader.offsetTopAndBottom((int)(mLastDampedScroll - (mLastDampedScroll * 0.5f)));
	}
}
