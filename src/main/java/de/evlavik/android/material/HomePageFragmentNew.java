/*
 * Builds a home screen with four horizontal strips: an auto-scrolling carousel of hero products, a
 * paged list of popular products, popular categories, and recently viewed products with per-item
 * removal. There are also footer links to web pages and to the store listing. onStart asks
 * DataFetchUtility for data, and the completion handlers fill the fragment's own lists in place.
 * The adapters hold those same list objects, so notifyDataSetChanged is all they need to redraw.
 * isActive, set in onStart and cleared in onStop, lets completions drop results that arrive while
 * the fragment is stopped. onCreateView must run before onStart, because onStart reads the views
 * and adapters it creates.
 */
package de.evlavik.android.material;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;

import de.evlavik.android.R;
import de.evlavik.android.external.HorizontalListView;
import de.evlavik.android.interfaces.HeroProductListCompletion;
import de.evlavik.android.interfaces.PopularProductListCompletion;
import de.evlavik.android.models.Category;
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

public class HomePageFragmentNew extends Fragment {

	/**
	 * Saved from onCreateView and reused by every adapter and indicator builder, so nothing may
	 * inflate through it before onCreateView has run.
	 */
	LayoutInflater inflater;
	final String SCREEN_NAME = "HOME PAGE SCREEN";

	HorizontalListView heroProductListView;
	HorizontalListView popularProductListView;
	HorizontalListView popularCategories;
	HorizontalListView lastSeenProducts;
	View lastSeenLayout;

	/**
	 * Shared with HeroProductAdapter as the same object; HeroProductsCompletion clears and refills
	 * it rather than assigning a new list, which keeps the adapter pointing at live data.
	 */
	List<Product> heroProductList = new ArrayList<Product>();
	/**
	 * Shared the same way with PopularProductAdapter, which holds this exact object; pages are
	 * appended to it in place.
	 */
	List<Product> popularProductList  = new ArrayList<Product>();
	/**
	 * Reassigned in onStart; LastSeenProductAdapter reads this field on each call rather than
	 * keeping its own reference, so it sees the new list after reassignment.
	 */
	List<Product> lastSeenProductList;
	/**
	 * Last page number received; every request asks for popularPageIndex + 1, so starting at 0
	 * makes the first request page 1.
	 */
	int popularPageIndex = 0 ;
	/**
	 * Set to false once a page comes back empty; PopularProductAdapter then drops its footer row,
	 * which stops further fetches.
	 */
	boolean hasMorePopularProducts = true;
	/**
	 * Guards against a second request while one is waiting; set before each request and cleared in
	 * both completion callbacks.
	 */
	boolean isFetchingPopularProducts = false;
	/**
	 * Total result count reported by the server; the footer compares the list size with it to
	 * decide whether more pages exist.
	 */
	long numPopularProducts;
	/**
	 * Holds the currently scheduled auto-scroll task so the indicator manager can cancel it and
	 * schedule a new one.
	 */
	TimerTask heroProductAutoScrollTimerTask;
	/**
	 * One Timer thread runs every auto-scroll task; tasks are replaced, never reused, because a
	 * cancelled or finished TimerTask cannot be scheduled again.
	 */
	Timer heroProductAutoScrollTimer = new Timer();
	/**
	 * Checked by the completion handlers; while false, fetched data and errors are ignored.
	 */
	boolean isActive = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView;
		
		// The tablet and phone layouts must both declare every id looked up below.
		if (Utility.isTablet()){
			rootView = inflater.inflate(R.layout.activity_home_page_tablet, container, false);
		}else{
			rootView = inflater.inflate(R.layout.activity_home_page, container, false);
		}

		// Records a screen view each time the view is created, not once per fragment instance.
		Utility.getAnalyticsTracker().setScreenName(SCREEN_NAME);
		Utility.getAnalyticsTracker().send(new HitBuilders.AppViewBuilder().build());

		this.inflater = inflater;

		heroProductListView = (HorizontalListView) rootView.findViewById(R.id.heroProductList);
		heroProductListView.setAdapter(new HeroProductAdapter(heroProductList));

		popularProductListView = (HorizontalListView) rootView.findViewById(R.id.popularProductsInPriceComparison);
		popularProductListView.setAdapter(new PopularProductAdapter(popularProductList));

		// Loaded before the adapter is set, because LastSeenProductAdapter.getCount reads this
		// field and would fail if it were null.
		lastSeenProductList = Utility.getRecentProducts();
		lastSeenProducts = (HorizontalListView) rootView.findViewById(R.id.lastSeen);
		lastSeenProducts.setAdapter(new LastSeenProductAdapter());
		setClickListenerOnClearAllLastSeen(rootView.findViewById(R.id.clearAllLastSeenTV));


		heroProductListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter repeats the list 100 times to fake an endless carousel, so the
				// position is folded back. With 3 products, position 7 gives 7 % 3 = 1.
				int clickedPosition = position % heroProductList.size();

				Utility.logGoogleAnalyticsEvent("Hero Product Clicked : "+ heroProductList.get(clickedPosition).getName(),
						"HERO_PRODUCTS", "CLICK", 0l, SCREEN_NAME);

				Bundle extras = new Bundle();
				if (Utility.isTablet()){
					extras.putSerializable("category", new Category("cat", 0l, "Top Produkte", true, ""));
					// On tablets the whole list and the selected index are passed so the next
					// screen can page through them; phones get only the single product.
					extras.putSerializable("productList", (Serializable) heroProductList);
					extras.putInt("currentSelection", clickedPosition);
					extras.putBoolean("isProductPage", true);

					if (getActivity() != null){
						Intent myIntent = new Intent(getActivity(), SearchPageTabletActivityNew.class);
						myIntent.putExtras(extras);
						getActivity().startActivity(myIntent);				}

				}else{
					extras.putSerializable("product", heroProductList.get(clickedPosition));
					if (getActivity() != null){
						Intent myIntent = new Intent(getActivity(), ProductPageActivityNew.class);
						myIntent.putExtras(extras);
						getActivity().startActivity(myIntent);				}
				}
			}
		});
		// Keeps the dot indicators in step with the scroll position and restarts the auto-scroll
		// delay on each layout pass.
		heroProductListView.mLayoutListener = new HeroProductIndicatorManager((LinearLayout) rootView.findViewById(R.id.heroProductIndicator));

		lastSeenLayout = rootView.findViewById(R.id.lastSeenLayout);
		// An empty history hides the whole section; onStart shows it again once products exist.
		if (lastSeenProductList.size() == 0)
			lastSeenLayout.setVisibility(View.GONE);
		else
			lastSeenLayout.setVisibility(View.VISIBLE);

		heroProductListView.setPagination(true);

		popularProductListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position equal to the list size is the load-more footer; clicks on it do
				// nothing.
				if (position != popularProductList.size()){

					Utility.logGoogleAnalyticsEvent("Popular Product Clicked : "+ popularProductList.get(position).getName(),"POPULAR_PRODUCTS",
							"CLICK", 0l, SCREEN_NAME);

					Bundle extras = new Bundle();

					if (Utility.isTablet()){
						extras.putSerializable("category", new Category("cat", 0l, "Beliebte Produkte", true, ""));
						extras.putSerializable("productList", (Serializable) popularProductList);
						extras.putInt("currentSelection", position);
						extras.putBoolean("isProductPage", true);

						if (getActivity() != null){
							Intent myIntent = new Intent(getActivity(), SearchPageTabletActivityNew.class);
							myIntent.putExtras(extras);
							getActivity().startActivity(myIntent);				}

					}
					else{
						extras.putSerializable("product", popularProductList.get(position));
						if (getActivity() != null){
							Intent myIntent = new Intent(getActivity(), ProductPageActivityNew.class);
							myIntent.putExtras(extras);
							getActivity().startActivity(myIntent);				}
						
					}
				}
			}
		});
		// Fades the edge cover views in and out as this strip scrolls; see SideCoverFade.
		popularProductListView.mLayoutListener = new SideCoverFade(
				rootView.findViewById(R.id.popularProductsLayoutLeftCover),
				rootView.findViewById(R.id.popularProductsLayoutRightCover));

		// Both the category adapter and the click listener below walk this map in its own
		// iteration order, so position N means the same entry in both only while that order stays
		// stable.
		final Map<String,Category> popularCategoriesMap = Utility.getPopularCategoryMap();
		popularCategories = (HorizontalListView) rootView.findViewById(R.id.popularCategories);
		
		// An adapter is set only if none exists yet.
		if (popularCategories.getAdapter() == null){
			popularCategories.setAdapter(new PopularCategoryAdapter(popularCategoriesMap));
		}
		
		if (Utility.isTablet()){
			// Tablets size the category strip from the screen width, which is only known reliably
			// once the view is about to draw.
			popularCategories.getViewTreeObserver().addOnPreDrawListener(
					new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							// Remove after the first run so it doesn't fire forever
							popularCategories.getViewTreeObserver().removeOnPreDrawListener(this);
							float minViewHt ;
							minViewHt = Utility.dpToPixel(192);
							DisplayMetrics deviceDisplayMetrics = new DisplayMetrics();
							getActivity().getWindowManager().getDefaultDisplay().getMetrics(deviceDisplayMetrics);
							// Converts pixel width to dp by dividing by densityDpi / 160. For
							// example, 1600 px at 320 dpi gives 1600 / 2 = 800 dp.
							int screenWidthDp = (int) (deviceDisplayMetrics.widthPixels / (deviceDisplayMetrics.densityDpi/(float) DisplayMetrics.DENSITY_DEFAULT));
							// The height is the larger of 192 dp and the screen width minus both
							// side margins, divided by 5.308311, both passed through dpToPixel.
							// With 800 dp and 16 dp margins, 768 / 5.308311 ≈ 144.7, so 192 wins;
							// at 1280 dp, 1248 / 5.308311 ≈ 235.1 wins.
							if ( minViewHt <  Utility.dpToPixel(screenWidthDp - (int) (getResources().getDimension(R.dimen.home_page_margin) / getResources().getDisplayMetrics().density)* 2)/5.308311f )
								minViewHt = Utility.dpToPixel(screenWidthDp - (int) (getResources().getDimension(R.dimen.home_page_margin) / getResources().getDisplayMetrics().density)* 2)/5.308311f;

							popularCategories.getLayoutParams().height = (int)minViewHt;
							popularCategories.requestLayout();   
							// Returning false skips this one frame, so the strip is next drawn
							// after requestLayout has applied the new height.
							return false;
						}
					});
		}
		
		popularCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Stays 0 if position is past the end of the map, so category 0 is selected in
				// that case.
				int clickedPosition = 0;
				Bundle extras = new Bundle();
				// Finds the position-th entry by walking the map in the same order
				// PopularCategoryAdapter uses to pick images.
				Iterator<Map.Entry<String,Category>> entries = popularCategoriesMap.entrySet().iterator();
				int count = 0;
				while (entries.hasNext()) {
					Map.Entry<String,Category> entry = entries.next();
					if(count == position) {
						clickedPosition = position;
						extras.putSerializable("category", entry.getValue());
						break;
					}
					count++;
				}

				// The host activity must implement HomeFragmentCallbackListener, and a fragment
				// tagged CATEGORY_FRAGMENT with non-null arguments must already exist. Calling
				// onResume directly makes that fragment read the new selectedIndex.
				if (getActivity() != null)
				{
					((HomeFragmentCallbackListener)getActivity()).openNavigationDrawer();
					Fragment fragment = getFragmentManager().findFragmentByTag("CATEGORY_FRAGMENT");
					fragment.getArguments().putInt("selectedIndex", clickedPosition);
					fragment.onResume();
				}
			}
		});
		popularCategories.mLayoutListener = new SideCoverFade(
				rootView.findViewById(R.id.popularCategoriesLayoutLeftCover),
				rootView.findViewById(R.id.popularCategoriesLayoutRightCover));

		// Lets the strip report taps on a row's close button with the close view as the clicked
		// view, which the listener below checks by id.
		lastSeenProducts.setItemViewHasCloseButton(true);
		lastSeenProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// For the last remaining item the whole section collapses, and the list and
				// storage are cleared directly; otherwise animateItemRemoval deletes the item and
				// slides the rest into its place.
				if (view.getId() == R.id.close){
					if (lastSeenProductList.size() == 1){
						animateLstSnLyoutToInvisibility();
						Utility.deleteFromRecentProducts(lastSeenProductList.get(position));
						lastSeenProductList.remove(position);
						((LastSeenProductAdapter)lastSeenProducts.getAdapter()).notifyDataSetChanged();
					}else{
						animateItemRemoval(position);
					}
					Toast.makeText(getActivity(), "Produkt entfernt", Toast.LENGTH_SHORT).show();

				}else{
					// Any tap outside the close button opens the product, in the same way as the
					// hero and popular strips.
					Utility.logGoogleAnalyticsEvent("Viewed last scene product ", "LAST_SCREEN_PRODUCTS", "CLICK", 0l, SCREEN_NAME);
								
					Bundle extras = new Bundle();
					
					if (Utility.isTablet()){
						extras.putSerializable("category", new Category("cat", 0l, "Letzte Produkte", true, ""));
						extras.putSerializable("productList", (Serializable) lastSeenProductList);
						extras.putInt("currentSelection", position);
						extras.putBoolean("isProductPage", true);

						if (getActivity() != null){
							Intent myIntent = new Intent(getActivity(), SearchPageTabletActivityNew.class);
							myIntent.putExtras(extras);
							getActivity().startActivity(myIntent);				}

					}
					else{
						extras.putSerializable("product", lastSeenProductList.get(position));
						if (getActivity() != null){
							Intent myIntent = new Intent(getActivity(), ProductPageActivityNew.class);
							myIntent.putExtras(extras);
							getActivity().startActivity(myIntent);				}
					}
				}
			}
		});
		lastSeenProducts.mLayoutListener = new SideCoverFade(
				rootView.findViewById(R.id.lastSeenLayoutLeftCover),
				rootView.findViewById(R.id.lastSeenLayoutRightCover));
		
		View datenschutzTV = rootView.findViewById(R.id.datenschutz);
		// The three footer links all open WebViewActivityNew with the page address under Link and
		// a loading text under Message.
		datenschutzTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Utility.logGoogleAnalyticsEvent("Datenschutz", "EXTRA_LINKS", "CLICK", 0l, SCREEN_NAME);

				Bundle extras = new Bundle();
				extras.putSerializable("Link", "http://static.content-host.example/imagefiles/mobileApp/staticContent/Datenschutz.html");
				extras.putSerializable("Message", "Seite wird geladen");

				if (getActivity() != null){
					Intent myIntent = new Intent(getActivity(), WebViewActivityNew.class);
					myIntent.putExtras(extras);
					getActivity().startActivity(myIntent);				}
			}
		});
		
		View nutzungsbedingungenTV = rootView.findViewById(R.id.nutzungsbedingungen);
		nutzungsbedingungenTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Utility.logGoogleAnalyticsEvent("Nutzungsbedingungen", "EXTRA_LINKS", "CLICK", 0l, SCREEN_NAME);

				Bundle extras = new Bundle();
				extras.putSerializable("Link", "http://static.content-host.example/imagefiles/mobileApp/staticContent/Nutzungsbedingungen.html");
				extras.putSerializable("Message", "Seite wird geladen");

				if (getActivity() != null){
					Intent myIntent = new Intent(getActivity(), WebViewActivityNew.class);
					myIntent.putExtras(extras);
					getActivity().startActivity(myIntent);				}
			}
		});
		
		View uberunsTV = rootView.findViewById(R.id.uberuns);
		uberunsTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Utility.logGoogleAnalyticsEvent("Uberuns/Impressum", "EXTRA_LINKS", "CLICK", 0l, SCREEN_NAME);

				Bundle extras = new Bundle();
				extras.putSerializable("Link", "http://static.content-host.example/imagefiles/mobileApp/staticContent/Uberuns.html");
				extras.putSerializable("Message", "Seite wird geladen");

				if (getActivity() != null){
					Intent myIntent = new Intent(getActivity(), WebViewActivityNew.class);
					myIntent.putExtras(extras);
					getActivity().startActivity(myIntent);
				}
			}
		});
		
		View appBewertenTV = rootView.findViewById(R.id.appbewerten);
		appBewertenTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Utility.logGoogleAnalyticsEvent("App Rating", "EXTRA_LINKS", "CLICK", 0l, SCREEN_NAME);

				final String appPackageName = "de.evlavik.android"; // getPackageName() from Context or Activity object
				// Tries the Play Store app first; if no activity can handle that URI, the same
				// listing opens in a browser instead.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
				}
			}
		});

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onStart (){
		super.onStart();

		// Set before any fetch starts, so a reply that arrives at once is not dropped.
		isActive = true;
		// Reloaded on every start so products viewed on other screens show up when the user comes
		// back.
		lastSeenProductList = Utility.getRecentProducts();
		if (lastSeenProductList.size() > 0){
			// Height is reset to WRAP_CONTENT because animateLstSnLyoutToInvisibility leaves it
			// fixed at 0. An empty history does not hide the section here; that is done in
			// onCreateView and by the removal paths.
			lastSeenLayout.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			lastSeenLayout.setVisibility(View.VISIBLE);
			((BaseAdapter)lastSeenProducts.getAdapter()).notifyDataSetChanged();
		}
		
		// Hero products are requested only while the list is empty, so returning to the screen
		// reuses what was already loaded.
		if (heroProductList.size() == 0)
			DataFetchUtility.getHeroProducts(new HeroProductsCompletion());
		
		if (Utility.isTablet()){
			// Set on every start, and only on tablets.
			heroProductListView.perItemDivisionCount = 2;
		}
		
		// When heroes were loaded before this start, no completion will hide the spinner, so it is
		// hidden here.
		if (heroProductList != null && heroProductList.size() > 0)
			getView().findViewById(R.id.progressBar).setVisibility(View.GONE);

		if (popularProductList.size() == 0) {
			// The flag is set before the request so that a footer rendered meanwhile does not
			// start a duplicate fetch for the same page.
			isFetchingPopularProducts = true;
			DataFetchUtility.getPopularProducts(popularPageIndex + 1, new PopularProductsCompletion());
		}
	}

	@Override
	public void onStop(){
		super.onStop();
		// Results that complete after this point are discarded by the completion handlers.
		isActive = false;
	}


	/*
	 * Update view
	 */
	public void updateHeroProductListView() {
		// Called only after heroProductList has been refilled. Appends one indicator dot per
		// product, with the first marked as checked, and starts the first auto-scroll 6000 ms
		// later.
		getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
		((BaseAdapter)heroProductListView.getAdapter()).notifyDataSetChanged();
		LinearLayout heroProductIndicator = (LinearLayout) getView().findViewById(R.id.heroProductIndicator);
		for (int i = 0; i < heroProductList.size(); i++) {
			View v = inflater.inflate(R.layout.indicator_circle, null);
			if (i == 0) {
				v.findViewById(R.id.circle).setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_checked));
			}
			heroProductIndicator.addView(v);
		}
		heroProductAutoScrollTimerTask = new HeroProductAutoScroll();
		heroProductAutoScrollTimer.schedule(heroProductAutoScrollTimerTask, 6000);
	}

	/**
	 * The adapter already holds popularProductList, so notifying it is enough for appended pages
	 * to appear.
	 */
	public void updatePopularProductListView() {
		((BaseAdapter)popularProductListView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Runs on each carousel layout. It keeps exactly one dot per product, marks the dot of the
	 * centred item, and pushes the auto-scroll back by 6 s.
	 */
	public class HeroProductIndicatorManager implements HorizontalListView.OnLayoutListener {
		private final LinearLayout container;

		public HeroProductIndicatorManager(LinearLayout container) {
			this.container = container;
		}

		@Override
		public void layoutWithValue(HorizontalListView hlv, int xScroll, int xMax) {
			// With no products there is nothing to index, and the modulo below would divide by
			// zero.
			if (heroProductList.size() == 0)
				return;
			// Each call cancels the pending scroll and schedules a fresh one, so auto-scroll fires
			// only 6 s after the last layout.
			heroProductAutoScrollTimerTask.cancel();
			heroProductAutoScrollTimerTask = new HeroProductAutoScroll();
			heroProductAutoScrollTimer.schedule(heroProductAutoScrollTimerTask, 6000);
			// make sure there is one indicator per hero product.
			if (container.getChildCount() != heroProductList.size()) {
				container.removeAllViews();
				for (int i = 0; i < heroProductList.size(); i++) {
					View v = inflater.inflate(R.layout.indicator_circle, null);
					container.addView(v);
				}
			}
			// need to find out which of the children is the predominant one.
			int which = hlv.getAbsoluteChildIndexAtPosition(hlv.getWidth() / 2 + xScroll);
			// Adding the size before the modulo keeps the result in 0..size-1 for slightly
			// negative indexes. With 4 products, 9 gives 13 % 4 = 1, and -1 gives 3 % 4 = 3.
			int realIndicatorIndex = (which + heroProductList.size()) % heroProductList.size();

			for (int i = 0; i < heroProductList.size(); i++) {
				View v = container.getChildAt(i);
				v.findViewById(R.id.circle).setBackgroundDrawable(
						getResources().getDrawable(
								i == realIndicatorIndex ? R.drawable.circle_checked : R.drawable.circle_unchecked
								)
						);
			}
		}
	}

	/**
	 * Runs on the Timer thread, so the fling is posted to the UI thread. Each run schedules the
	 * next one, and the chain stops when the fragment has no activity.
	 */
	public class HeroProductAutoScroll extends TimerTask {

		@Override
		public void run() {
			if (getActivity() != null)
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Simulates a fling with x velocity -1 and no motion events to advance the
						// carousel.
						heroProductListView.onFling(null, null, -1, 0);
						heroProductAutoScrollTimerTask = new HeroProductAutoScroll();
						heroProductAutoScrollTimer.schedule(heroProductAutoScrollTimerTask, 6000);
					}
				});
		}

	}

	/*
	 * Adapters
	 */
	private class HeroProductAdapter extends BaseAdapter {

		/**
		 * The same list object as the fragment's heroProductList, so refills done by the
		 * completion are visible here.
		 */
		List<Product> heroProductList;

		HeroProductAdapter(List<Product> productList) {
			this.heroProductList = productList;
		}

		@Override
		public int getCount() {
			// 100 copies of the list make the carousel look endless; 5 products report 500 rows,
			// and an empty list reports 0.
			return 100 * heroProductList.size();
		}

		@Override
		public Object getItem(int i) {
			// Folds the virtual position back into the real list, using the same modulo as
			// getView.
			return heroProductList.get(i % heroProductList.size());
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			View root;

			// A new row is inflated on every call and the recycled view is ignored.
			if (Utility.isTablet())
				root = inflater.inflate(R.layout.row_pattern_hero_products_tablet, null, false);
			else
				root = inflater.inflate(R.layout.row_pattern_hero_products, null, false);

			Product heroProduct = heroProductList.get(i % heroProductList.size());
			ImageView prodImage = (ImageView) root.findViewById(R.id.productImage);
			TextView priceView = (TextView) root.findViewById(R.id.price);
			TextView productName = (TextView) root.findViewById(R.id.productName);
			// Phones show the plain price; tablets show this "ab "-prefixed form, which is also
			// measured below.
			String prefixedPrice = "ab " + Utility.localisedPrice(heroProduct.getLowestPrice());
			priceView.setText(Utility.localisedPrice(heroProduct.getLowestPrice()));
			if (Utility.isTablet()){
				ImageView priceEnhancer = (ImageView) root.findViewById(R.id.priceEnhancer);
				Double rating = heroProduct.getRating();
				// A rating of 0 hides the stars but keeps their space. Each star gets the rating
				// minus its index; for 3.5, star1 gets 3.5, star4 gets 0.5 and star5 gets -0.5.
				if (rating != 0){
					root.findViewById(R.id.rating).setVisibility(View.VISIBLE);
					Utility.setStar((ImageView) root.findViewById(R.id.star1), rating);
					Utility.setStar((ImageView) root.findViewById(R.id.star2), rating-1);
					Utility.setStar((ImageView) root.findViewById(R.id.star3), rating-2);
					Utility.setStar((ImageView) root.findViewById(R.id.star4), rating-3);
					Utility.setStar((ImageView) root.findViewById(R.id.star5), rating-4);
				}else
					root.findViewById(R.id.rating).setVisibility(View.INVISIBLE);
				
				Rect bounds = new Rect();
				Paint textPaint = priceView.getPaint();
				// Sizes the decoration from the prefixed text's pixel bounds. Text 120 px wide
				// with 10 characters gives width 120 and height 2 * 120 / 10 = 24.
				textPaint.getTextBounds(prefixedPrice, 0, prefixedPrice.length(), bounds);	  
				priceEnhancer.getLayoutParams().width = bounds.width();
				priceEnhancer.getLayoutParams().height = 2*bounds.width()/prefixedPrice.length();
				
				TextView description = (TextView) root.findViewById(R.id.description);
				description.setText(heroProduct.getDescriptionText());
				priceView.setText(prefixedPrice);
				
			}
			productName.setText(heroProduct.getName());
			TextView numTags = (TextView) root.findViewById(R.id.numSellers);
			numTags.setText(heroProduct.getNumTags() + " Verkäufer");

			String imageUrl = heroProduct.getImageSource();
			// An empty address or the literal text null shows the no-image drawable; otherwise
			// Picasso loads the image behind a loading placeholder, but only while an activity is
			// attached.
			if (!"".equals(imageUrl)) {
				if (imageUrl.equalsIgnoreCase(("null")))
					prodImage.setImageDrawable(getResources().getDrawable(R.drawable.noimage));
				else if (getActivity() != null) {
					Picasso.with(getActivity()).load(heroProduct.getImageSource())
					.placeholder(R.drawable.loading)
					.into(prodImage);
				}
			} else {
				prodImage.setImageDrawable(getResources().getDrawable(R.drawable.noimage));
			}

			return root;
		}
	}

	private class PopularProductAdapter extends BaseAdapter {

		/**
		 * The fragment's popularProductList itself, so appended pages and hasMorePopularProducts
		 * changes are read live.
		 */
		List<Product> popularProductList;

		public PopularProductAdapter(List<Product> popularProductList) {
			this.popularProductList = popularProductList;
		}

		@Override
		public int getCount() {
			if(popularProductList == null || popularProductList.size() == 0)
				return hasMorePopularProducts ? 1 : 0;
			// The extra row past the data is the load-more footer. When the list is empty the
			// count is 1, so only the footer shows and rendering it starts the first page fetch;
			// after an empty page the count is 0.
			return popularProductList.size() + (hasMorePopularProducts ? 1 : 0);
		}

		@Override
		public Object getItem(int i) {
			// Valid only for data rows; the footer position equals the size and is out of range
			// for this list.
			return  popularProductList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override 
		public int getViewTypeCount() {
			// Footer rows are type 0 and product rows type 1, so the list does not hand a footer
			// view to a product row for reuse.
			return 2;
		}

		@Override 
		public int getItemViewType(int position) {
			// The last row (position == count - 1) should always be the load more row, otherwise it counts as a row for data.
			return position == popularProductList.size() ? 0 : 1;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Position == size is the footer. Rendering it is what requests the next page: a fetch
			// for popularPageIndex + 1 is started unless one is still waiting for its reply.
			if (i == popularProductList.size()) {
				// The no-more layout shows once the list holds as many items as the server
				// reported. With a total of 40 and two pages of 20, the sizes match.
				if(popularProductList.size() == numPopularProducts && numPopularProducts != 0){
					view = inflater.inflate(R.layout.no_load_layout, null);
				}
				else{
					view = inflater.inflate(R.layout.load_layout, null);
					if (!isFetchingPopularProducts) {
						isFetchingPopularProducts = true;
						DataFetchUtility.getPopularProducts(popularPageIndex + 1, new PopularProductsCompletion());
					}
				}

			}else{

				int resourceLayout = R.layout.row_pattern_popular_products;
				if (Utility.isTablet())
					resourceLayout = R.layout.row_pattern_popular_products_tablet;
				
				
				// Product rows reuse the recycled view when one is given.
				if (view == null){
					view = inflater.inflate(resourceLayout, null);
				}

				TextView priceTv = (TextView) view.findViewById(R.id.price);
				// A recycled view without a price field is not a product row, so a fresh one is
				// inflated.
				if (priceTv == null){
					view = inflater.inflate(resourceLayout, null);
					priceTv = (TextView) view.findViewById(R.id.price);
				}

				Product popularProduct = popularProductList.get(i);
				ImageView prodImage = (ImageView) view.findViewById(R.id.prodImage);
				TextView productNameTv = (TextView) view.findViewById(R.id.productName);

				productNameTv.setText(popularProduct.getName());
				if (Utility.isTablet()){
					TextView description = (TextView) view.findViewById(R.id.description);
					description.setText(popularProduct.getDescriptionText());
				}
				priceTv.setText(Utility.localisedPrice(popularProduct.getLowestPrice()));

				Double rating = popularProduct.getRating();
				// Uses the same star scheme as the hero rows: each star gets the rating minus its
				// index, and a rating of 0 hides the block.
				if (rating != 0){
					view.findViewById(R.id.rating).setVisibility(View.VISIBLE);
					Utility.setStar((ImageView) view.findViewById(R.id.star1), rating);
					Utility.setStar((ImageView) view.findViewById(R.id.star2), rating-1);
					Utility.setStar((ImageView) view.findViewById(R.id.star3), rating-2);
					Utility.setStar((ImageView) view.findViewById(R.id.star4), rating-3);
					Utility.setStar((ImageView) view.findViewById(R.id.star5), rating-4);
				}else
					view.findViewById(R.id.rating).setVisibility(View.INVISIBLE);

				String imageUrl = popularProduct.getImageSource();
				// Uses the same image rules as the hero rows: an empty address or null shows the
				// no-image drawable, otherwise Picasso loads it.
				if (!"".equals(imageUrl)) {

					if (imageUrl.equalsIgnoreCase(("null")))
						prodImage.setImageDrawable(getResources().getDrawable(R.drawable.noimage));
					else if (getActivity() != null) {
						Picasso.with(getActivity()).load(popularProduct.getImageSource())
						.placeholder(R.drawable.loading)
						.into(prodImage);
					}
				} else {
					prodImage.setImageDrawable(getResources().getDrawable(R.drawable.noimage));
				}
			}
			
			return view;
		}

	}

	/**
	 * Reads the fragment's lastSeenProductList field on each call, so reassignment in onStart and
	 * removals in the click handler take effect after notifyDataSetChanged.
	 */
	private class LastSeenProductAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return lastSeenProductList.size();
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {
			// Rows are inflated only when no recycled view is given; each call then sets only the
			// image.
			if (view == null) {
				if (Utility.isTablet())
					view = inflater.inflate(R.layout.row_pattern_last_seen_products_tablet, null);
				else
					view = inflater.inflate(R.layout.row_pattern_last_seen_products, null);
			}

			Product lastSeenProduct = lastSeenProductList.get(i);
			ImageView prodImage = (ImageView) view.findViewById(R.id.productImage);
			String imageUrl = lastSeenProduct.getImageSource();

			// Uses the same image rules as the other strips: an empty address or null shows
			// no-image, otherwise Picasso loads it.
			if (!"".equals(imageUrl)) {
				if (imageUrl.equalsIgnoreCase(("null")))
					prodImage.setImageDrawable(getResources().getDrawable(R.drawable.noimage));
				else if (getActivity() != null) {
					Picasso.with(getActivity()).load(imageUrl)
					.placeholder(R.drawable.loading)
					.into(prodImage);
				}
			} else {
				prodImage.setImageDrawable(getResources().getDrawable(R.drawable.noimage));
			}
			return view;
		}
	}

	/**
	 * Shows one image per map entry, chosen by the key's position in the map's iteration order.
	 */
	private class PopularCategoryAdapter extends BaseAdapter{

		Map<String,Category> popularCategoriesMap;
		public PopularCategoryAdapter(Map<String,Category> popularCategoriesMap) {
			this.popularCategoriesMap = popularCategoriesMap;
		}

		@Override
		public int getCount() {
			return popularCategoriesMap.size();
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
		public View getView(int position, View view, ViewGroup viewGroup) {
			// Tablet sizing is done once per inflated row; recycled rows keep the size they were
			// given.
			if (view == null) {
				
				if (Utility.isTablet()){
					view = inflater.inflate(R.layout.row_pattern_popular_category_tablet, null);

					DisplayMetrics deviceDisplayMetrics = new DisplayMetrics();
					if (getActivity() != null)
						getActivity().getWindowManager().getDefaultDisplay().getMetrics(deviceDisplayMetrics);
					
					float minViewHt ;
					minViewHt = Utility.dpToPixel(180);
					int screenWidthDp = (int) (deviceDisplayMetrics.widthPixels / (deviceDisplayMetrics.densityDpi/(float) DisplayMetrics.DENSITY_DEFAULT));
					// Uses the same rule as the strip height, with a 180 dp minimum and 5.634146
					// as the divisor.
					if ( minViewHt <  Utility.dpToPixel(screenWidthDp - (int) (getResources().getDimension(R.dimen.home_page_margin) / getResources().getDisplayMetrics().density)* 2)/5.634146f )
						minViewHt = Utility.dpToPixel(screenWidthDp - (int) (getResources().getDimension(R.dimen.home_page_margin) / getResources().getDisplayMetrics().density)* 2)/5.634146f;

					View constainerView = view.findViewById(R.id.container);
					constainerView.getLayoutParams().height = (int)minViewHt;
					// Keeps a 330:375 width-to-height ratio, so a height of 200 px gives a width
					// of 176 px.
					constainerView.getLayoutParams().width = (int)(minViewHt*330/375); 
					
				}else
					view = inflater.inflate(R.layout.row_pattern_popular_category, null);
			}

			String categoryImageName = "";
			// Walks the keys to the position-th one, the same walk the click listener uses, and
			// uses that key as the drawable name.
			Set<String> categoryKeys = popularCategoriesMap.keySet();
			int i = 0;
			for (String key: categoryKeys){
				if(i == position) {
					categoryImageName = key;
					break;
				}
				i++ ;
			}

			// On tablets, a key K resolves to the drawable named K_tablet.
			if (Utility.isTablet()) categoryImageName = categoryImageName + "_tablet";
			
			ImageView categoryImage = (ImageView) view.findViewById(R.id.categoryImage);
			if (getActivity() != null){
				// Each key must match a drawable in the app package; otherwise getIdentifier
				// returns 0 and no drawable can be loaded.
				int categoryImageDrawableId = getResources().getIdentifier(categoryImageName, "drawable", getActivity().getPackageName());
				categoryImage.setImageDrawable(getResources().getDrawable(categoryImageDrawableId));
			}

			return view;

		}

	}


	/*
	 * Fetch completion handlers
	 */

	private class HeroProductsCompletion implements HeroProductListCompletion {

		@Override
		public void complete(List<Product> heroProductList) {
			if (isActive){
				HomePageFragmentNew.this.heroProductList.clear();
				HomePageFragmentNew.this.heroProductList.addAll(heroProductList);
				updateHeroProductListView();
			}
		}

		@Override
		public void error(ERROR_CODES code) {
			if (isActive){
				Utility.logGoogleAnalyticsEvent(
						"Hero Products fetch unsuccessful", "ERRORS",
						"NETWORK_CALL_FAILED", 0l, SCREEN_NAME);
				if (getActivity() != null)
					UIUtil.alertDialogBox(code, getActivity());
			}
		}
	}

	private class PopularProductsCompletion implements PopularProductListCompletion {

		@Override
		public void complete(List<Product> products, long totalResultsCount, int currentPage) {
			// Cleared before the isActive check, so a reply that arrives while stopped still lets
			// a later footer render ask again.
			isFetchingPopularProducts = false;
			if (isActive){
				
				if (products.size() == 0){
					// An empty page ends paging: getCount drops the footer, so no further requests
					// are made.
					hasMorePopularProducts = false;
				}

				popularPageIndex = currentPage;
				numPopularProducts = totalResultsCount;

				// Page 1 replaces whatever the list held; later pages are appended.
				if (currentPage == 1){
					popularProductList.clear();
				}

				popularProductList.addAll(products);
				updatePopularProductListView();
			}
		}

		@Override
		public void error(ERROR_CODES code) {
			// Clearing the flag lets the next footer render retry the same page number, because
			// popularPageIndex did not change.
			isFetchingPopularProducts = false;
			if (isActive){
				Utility.logGoogleAnalyticsEvent(
						"Popular product fetch unsuccessful", "ERRORS",
						"NETWORK_CALL_FAILED", 0l, SCREEN_NAME);
				if (getActivity() != null)
					UIUtil.alertDialogBox(code, getActivity());
			}
		}
	}

	/**
	 * Fades two cover views at the strip's edges according to scroll distance. Either view may be
	 * null and is then skipped.
	 */
	public class SideCoverFade implements HorizontalListView.OnLayoutListener {
		private View leftViewToFade;
		private View rightViewToFade;

		public SideCoverFade(View leftViewToFade, View rightViewToFade) {
			this.leftViewToFade = leftViewToFade;
			this.rightViewToFade = rightViewToFade;
		}

		@Override
		public void layoutWithValue(HorizontalListView hlv, int xScroll, int xMax) {
			float viewWidth;
			if (leftViewToFade != null){
				viewWidth = leftViewToFade.getMeasuredWidth();
				// An unmeasured left cover returns before the right one is updated as well.
				if (viewWidth <= 0)
					return;
				else if (xScroll > viewWidth)
					leftViewToFade.setAlpha(1f);
				else
					leftViewToFade.setAlpha(xScroll / viewWidth);
			}
			if (rightViewToFade != null){
				viewWidth = rightViewToFade.getMeasuredWidth();
				if (viewWidth <= 0)
					return;
				else if (xScroll < xMax - viewWidth)
					rightViewToFade.setAlpha(1f);
				else
					rightViewToFade.setAlpha((xMax - xScroll) / viewWidth);
			}
		}
	}

	/**
	 * Repeats the tablet pre-draw sizing but takes the width from newConfig.screenWidthDp, so the
	 * caller must pass the configuration after the change. Unlike onCreateView, it applies on any
	 * device.
	 */
	public void rotationReLayout (Configuration newConfig){
		float minViewHt ;
		minViewHt = Utility.dpToPixel(192);
		if ( minViewHt <  Utility.dpToPixel(newConfig.screenWidthDp - (int) (getResources().getDimension(R.dimen.home_page_margin) / getResources().getDisplayMetrics().density)* 2)/5.308311f )
			minViewHt = Utility.dpToPixel(newConfig.screenWidthDp - (int) (getResources().getDimension(R.dimen.home_page_margin) / getResources().getDisplayMetrics().density)* 2)/5.308311f;

		popularCategories.getLayoutParams().height = (int)minViewHt;
		popularCategories.requestLayout(); 
	}

	public void setClickListenerOnClearAllLastSeen(View clearAllLastSeenTV) {
		// The listener is attached only if an activity is present when this is called from
		// onCreateView.
		if (getActivity() != null)
			clearAllLastSeenTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
					alertDialog.setCanceledOnTouchOutside(true);
					alertDialog.setMessage("Zuletzt gesehene löschen?");
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ja", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The section collapses first, then storage and the list are emptied,
							// and the adapter is told.
							animateLstSnLyoutToInvisibility();
							Utility.deleteAllFromRecentProducts();
							lastSeenProductList.clear();
							((LastSeenProductAdapter)lastSeenProducts.getAdapter()).notifyDataSetChanged();
						}
					});

					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Nein", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					alertDialog.show();
				}
			});
	}

	/**
	 * Hides the content at once while still keeping its space, then shrinks the height from its
	 * current value to 0 over 250 ms on tablets or 150 ms on phones. It finishes as GONE with
	 * height 0, which onStart undoes.
	 */
	public void animateLstSnLyoutToInvisibility(){
		lastSeenLayout.setVisibility(View.INVISIBLE);
		final ViewGroup.LayoutParams lp = lastSeenLayout.getLayoutParams();
		final int originalHeight = lastSeenLayout.getHeight();

		ValueAnimator anim = ValueAnimator.ofInt(originalHeight, 0);
		anim.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Sets the height to exactly 0 at the end in case the last update frame did not,
				// then removes the section from layout.
				lp.height = 0;
				lastSeenLayout.setLayoutParams(lp);
				lastSeenLayout.setVisibility(View.GONE);
			}

			@SuppressLint("NewApi")
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@SuppressLint("NewApi")
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				// Update Height
				lp.height = (Integer) valueAnimator.getAnimatedValue();
				lastSeenLayout.setLayoutParams(lp);
			}
		});

		if (Utility.isTablet())
			anim.setDuration(250);
		else
			anim.setDuration(150);
		anim.start();
	}

	private void animateItemRemoval(final int pos) {
		// Storage and the list are updated before the animation, so the adapter already shows the
		// shortened list on the next draw.
		Utility.deleteFromRecentProducts(lastSeenProductList.get(pos));
		lastSeenProductList.remove(pos);
		((LastSeenProductAdapter)lastSeenProducts.getAdapter()).notifyDataSetChanged();

		final ViewTreeObserver observer =lastSeenProducts.getViewTreeObserver();
		// Runs on the next pre-draw, after the removal has been laid out. Children from pos onward
		// start one width to the right and slide back to 0 over 300 ms.
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				// Removed first so it runs only once; returning true lets this frame draw.
				observer.removeOnPreDrawListener(this);
				for (int i=0; i<lastSeenProducts.getChildCount(); i++) {
					View child = lastSeenProducts.getChildAt(i);
					if (i >= pos) {
						child.setTranslationX(child.getWidth());
						child.animate().setDuration(300).translationX(0.0f);
					}
				}
				return true;
			}
		});
	}

	public void showToastWithText (String text){
		if (getActivity() != null){
			// A local inflater from the activity is used here, hiding the field. Nothing is shown
			// when no activity is attached.
			LayoutInflater inflater = getActivity().getLayoutInflater();
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.custom_toast_layout, null);
			TextView textView = (TextView) layout.findViewById(R.id.textView);
			textView.setText(text);

			Toast toast = new Toast(getActivity());
			toast.setView(layout);
			toast.show();
		}
	}
}
