/*
 * Shows a paged product list for a category passed in the fragment arguments, with a filter and
 * sort panel that slides in over the list. Product pages come from
 * DataFetchUtility.getProductsForCategory, and the inner DataCompletion callback writes the
 * results into state shared with the adapters: myProductList, nlas, numProducts, pageIndex and
 * isFutherFetchingEnabled. RecyclerViewAdapterList draws products plus a footer row, and binding
 * that footer requests the next page. The panel has three parts: a horizontal row of filter groups
 * (NlaAdapter), a sublist of one group's items or the sort options (NlaSubListAdapter), and a
 * dimming cover that closes both when tapped. Switching between grid and list fades the list out,
 * swaps its layout manager and fades it back in.
 */
package de.evlavik.android.material;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.evlavik.android.R;
import de.evlavik.android.external.HorizontalListView;
import de.evlavik.android.interfaces.ProductListCompletion;
import de.evlavik.android.models.Category;
import de.evlavik.android.models.Nla;
import de.evlavik.android.models.NlaItem;
import de.evlavik.android.models.Product;
import de.evlavik.android.models.Tag;
import de.evlavik.android.utilities.DataFetchUtility;
import de.evlavik.android.utilities.Utility;
import de.evlavik.android.utilities.enums.ERROR_CODES;

import java.util.ArrayList;
import java.util.List;

public class SearchPageFragmentNew extends Fragment {
	final String SCREEN_NAME = "SEARCH PRODUCT PHONE SCREEN";

    View fragmentView;

    /**
     * Shared by reference with RecyclerViewAdapterList, so clearing or appending here changes what
     * the adapter shows once it is notified.
     */
    List<Product> myProductList = new ArrayList<Product>();
	Category category;
	boolean isofferOnly = false;
	/**
	 * Page index last reported by DataCompletion; the footer asks for pageIndex + 1.
	 */
	int pageIndex = 1;

	RecyclerView listView;
	RecyclerViewAdapterList productListAdapter;
	GridLayoutManager gridLayoutManager;
	LinearLayoutManager linearLayoutManager;

    HorizontalListView nlaListView;
	LinearLayout nlaListViewContainer;
	RelativeLayout buttons;
	ImageView cover;
	LayoutInflater inflater;
	ListView nlaNameSubList;
	RelativeLayout nlaItemListContainer;
	/**
	 * The same list object is handed to NlaAdapter, so DataCompletion refills the group row by
	 * changing this list rather than replacing it.
	 */
	List<Nla> nlas = new ArrayList<Nla>();
	/**
	 * Total match count reported by the server; it decides whether the footer row exists and what
	 * the header text says, and 0 means a search is still running.
	 */
	long numProducts;

    /**
     * Kept apart from nlas and added to the filter list only when a request is built.
     */
    Nla sortNla;
	Boolean isGridView = false;
	boolean isToggleComplete = true;
	Boolean isScrolling = false;
	Boolean isNlaListViewContainerVisible = false;
	Boolean isNlaItemListContainerVisible = false;
    View footer;
	/**
	 * Cleared when the footer starts a page request and set again by DataCompletion, so one page
	 * is requested at a time.
	 */
	boolean isFutherFetchingEnabled = true;


    /**
     * The inflated view is cached in fragmentView, so a later call skips all setup and only
     * detaches the view from its old parent before returning it again.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		if (fragmentView == null) {
			fragmentView = inflater.inflate (R.layout.activity_search_page, container, false);
			this.inflater = inflater;

            // The fragment needs a "category" argument; its name is also used in the header text
            // and in error logging.
            category = (Category) getArguments ().getSerializable ("category");

			nlaItemListContainer = (RelativeLayout) fragmentView.findViewById (R.id.nlaItemListContainer);

            sortNla = Utility.getSortNla ();

			nlaListViewContainer = (LinearLayout) fragmentView.findViewById (R.id.nlaListViewContainer);

			// Starts both panel parts in their hidden state; each call returns at once if the
			// margin already shows the panel hidden.
			showNlaCollection (false, 100);
			showNlaItemList (false, 100, 0);

			nlaNameSubList = (ListView) fragmentView.findViewById (R.id.nlaNameSubList);
			// Starts with no Nla, so the sublist has 0 rows until a group or the sort button sets
			// one.
			nlaNameSubList.setAdapter (new NlaSubListAdapter (null));

			buttons = (RelativeLayout) fragmentView.findViewById (R.id.buttons);

			cover = (ImageView) fragmentView.findViewById (R.id.cover);
			cover.setVisibility (View.INVISIBLE);
			cover.setOnClickListener (new View.OnClickListener ()
			{
				public void onClick (View view)
				{
					// Tapping the dim layer closes the whole panel: group row, item list and the
					// cover itself.
					showNlaCollection (false, 300);
					showNlaItemList (false, 300, 1);
					showCover (false, 300);
				}
			});

			nlaListView = (HorizontalListView) fragmentView.findViewById (R.id.nlaListView);
			nlaListView.setAdapter (new NlaAdapter (nlas));

			// First request for page 1 with no filters; the reply arrives in
			// DataCompletion.complete.
			DataFetchUtility.getProductsForCategory (category, pageIndex, null, new DataCompletion ());

			listView = (RecyclerView) fragmentView.findViewById (R.id.productList);
			listView.setHasFixedSize (true);

			productListAdapter = new RecyclerViewAdapterList (category, myProductList);
			if (getActivity () != null)
				gridLayoutManager = new GridLayoutManager (getActivity (), 2);

			// A grid row has 2 spans: each product takes 1 of them and the footer takes both, so
			// the loading row stretches across the full width.
			gridLayoutManager.setSpanSizeLookup (new GridLayoutManager.SpanSizeLookup ()
			{
				@Override
				public int getSpanSize (int position)
				{
					switch (productListAdapter.getItemViewType (position))
					{
						case RecyclerViewAdapterList.TYPE_ITEM:
							return 1;
						case RecyclerViewAdapterList.TYPE_FOOTER:
							return 2;
						default:
							// Not reached, because getItemViewType only returns TYPE_ITEM or
							// TYPE_FOOTER.
							return -1;
					}
				}
			});

			if (getActivity () != null)
				linearLayoutManager = new LinearLayoutManager (getActivity ());

			// List mode is the starting layout, matching isGridView being false.
			listView.setLayoutManager (linearLayoutManager);
			listView.setAdapter (productListAdapter);

			nlaListView.setOnItemClickListener (new AdapterView.OnItemClickListener ()
			{
				@Override
				public void onItemClick (AdapterView<?> adapterView, View view, int position, long id)
				{
					Nla clickedNla = nlas.get (position);

					NlaSubListAdapter nlaSubListAdapter = (NlaSubListAdapter) nlaNameSubList.getAdapter ();

					// Tapping a group opens the item list for it; if the list is open, tapping the
					// same group closes it and tapping another group only switches the shown Nla.
					if (!isNlaItemListContainerVisible) {
						nlaSubListAdapter.setNla (clickedNla);
						showNlaItemList (true, 300, 2);
					} else {
						Nla oldNla = nlaSubListAdapter.getNla ();
						if (oldNla == null || clickedNla.getName ().equals (oldNla.getName ()))
							showNlaItemList (false, 300, 2);
						else nlaSubListAdapter.setNla (clickedNla);
					}

					((BaseAdapter) nlaListView.getAdapter ()).notifyDataSetChanged ();

					// Sizes the sublist to the screen: available height is the screen height minus
					// dpToPixel(235). For example, with a 1920 px screen, dpToPixel(235) = 705 and
					// dpToPixel(35) = 105, 1215 / 105 = 11 rows fit, so up to 11 items wrap their
					// content and 12 or more get a fixed height of 1215 px and scroll.
					if (getActivity () != null) {
						Display display = getActivity ().getWindowManager ().getDefaultDisplay ();
						Point size = new Point ();
						display.getSize (size);
						int height = size.y;

						int nlaItemHeight = 35;
						int heightAvailable = height - Utility.dpToPixel (235);
						if (clickedNla.getItems ().size () <= heightAvailable / Utility.dpToPixel (nlaItemHeight))
							nlaNameSubList.getLayoutParams ().height = ViewGroup.LayoutParams.WRAP_CONTENT;
						else
							nlaNameSubList.getLayoutParams ().height = heightAvailable;
					}

					// Scrolls back to the top because the same ListView is reused for every group.
					nlaNameSubList.smoothScrollToPosition (0);
					nlaSubListAdapter.notifyDataSetChanged ();
				}
			});
			updateMenuButtons ();

			// Runs once before the first draw: the listener removes itself, then shows the
			// progress bar while no products are loaded.
			listView.getViewTreeObserver ().addOnPreDrawListener (new ViewTreeObserver.OnPreDrawListener ()
			{
				@Override
				public boolean onPreDraw ()
				{
					listView.getViewTreeObserver ().removeOnPreDrawListener (this);
					setProperLayout ();
					return true;
				}
			});
		}
		else
		{


			// A view that still has a parent cannot be returned again from onCreateView, so it is
			// detached first.
			if (fragmentView.getParent () != null)
				((ViewGroup) fragmentView.getParent ()).removeView (fragmentView);

		}
		return fragmentView;
	}

	/**
	 * Called on create, after each completed fetch and after applying filters, so icons and the
	 * header always follow the current numProducts and isofferOnly; each call sets new click
	 * listeners on the same views, replacing the previous ones.
	 */
	void updateMenuButtons ()
	{

		final ImageView gridOrListIcon = (ImageView) fragmentView.findViewById (R.id.gridOrListIcon);
		final Drawable gridmenuicon = getResources ().getDrawable (R.drawable.gridmenuicon);
		final Drawable listmenuicon = getResources ().getDrawable (R.drawable.listviewicon);

		final Button zuruck = (Button) fragmentView.findViewById (R.id.zuruck);
		final Button anwenden = (Button) fragmentView.findViewById (R.id.anwenden);

		gridOrListIcon.setImageDrawable (isGridView ? listmenuicon : gridmenuicon);

		final ImageView sortIconImage = (ImageView) fragmentView.findViewById (R.id.sortIconImage);
		final Drawable sorticon = getResources ().getDrawable (R.drawable.sorticon);
		sortIconImage.setImageDrawable (sorticon);

		final ImageView filteredFilledImage = (ImageView) fragmentView.findViewById (R.id.filteredFilledImage);
		final Drawable filtericon = getResources ().getDrawable (R.drawable.filterfilled);
		filteredFilledImage.setImageDrawable (filtericon);

		final TextView numResults = (TextView) fragmentView.findViewById (R.id.numResults);


		updateVerfeinern ();


		// In offer-only mode the header shows the count and the filter icon is greyed and made
		// unclickable; otherwise a count of 0 shows a "searching" text, for example "Suche nach
		// \"Kaffee\"...", and a count of 42 shows "\"Kaffee\" (42 Ergebnisse)".
		if (isofferOnly)
		{
            numResults.setText ("\"" + category.getName() + "\" (" + numProducts + " " + "Ergebnisse" + ")");
			gridmenuicon.setColorFilter (Utility.getColorFromAttribute (getActivity (), R.attr.bg_color_4), PorterDuff.Mode.SRC_ATOP);
			sorticon.setColorFilter (Utility.getColorFromAttribute (getActivity (), R.attr.bg_color_4), PorterDuff.Mode.SRC_ATOP);
			filteredFilledImage.setClickable (false);
			filteredFilledImage.setEnabled (false);
			filtericon.setColorFilter (Utility.getColorFromAttribute (getActivity (), R.attr.bg_color_3), PorterDuff.Mode.SRC_ATOP);
			listmenuicon.setColorFilter (Utility.getColorFromAttribute (getActivity (), R.attr.bg_color_4), PorterDuff.Mode.SRC_ATOP);
		}
		else
		{
			if (numProducts == 0)
			{
                numResults.setText ("Suche nach \"" + category.getName () + "\"...");
				gridmenuicon.setColorFilter (Utility.getColorFromAttribute (getActivity (), R.attr.bg_color_3), PorterDuff.Mode.SRC_ATOP);
				listmenuicon.setColorFilter (Utility.getColorFromAttribute (getActivity (), R.attr.bg_color_3), PorterDuff.Mode.SRC_ATOP);
				sorticon.setColorFilter (Utility.getColorFromAttribute (getActivity (), R.attr.bg_color_3), PorterDuff.Mode.SRC_ATOP);
				filtericon.setColorFilter (Utility.getColorFromAttribute (getActivity (), R.attr.bg_color_3), PorterDuff.Mode.SRC_ATOP);
			}
			else
			{
				numResults.setText ("\"" + category.getName () + "\" (" +
						 numProducts + " " + "Ergebnisse" + ")");
				gridmenuicon.setColorFilter (Utility.getColorFromAttribute (getActivity (), R.attr.bg_color_4), PorterDuff.Mode.SRC_ATOP);
				sorticon.setColorFilter (Utility.getColorFromAttribute (getActivity (), R.attr.bg_color_4), PorterDuff.Mode.SRC_ATOP);
				filtericon.setColorFilter (Utility.getColorFromAttribute (getActivity (), R.attr.bg_color_4), PorterDuff.Mode.SRC_ATOP);
				listmenuicon.setColorFilter (Utility.getColorFromAttribute (getActivity (), R.attr.bg_color_4), PorterDuff.Mode.SRC_ATOP);
			}
		}

		gridOrListIcon.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View view)
			{

				Utility.logGoogleAnalyticsEvent("Toggled to list or grid", "PRODUCT_SEARCH", "TOGGLE_BUTTON",
						0, SCREEN_NAME);
				// The toggle only works when products are loaded and isScrolling is false; it
				// closes the panel before switching.
				if (myProductList.size() != 0 && !isScrolling) {
					showNlaCollection (false, 300);
					showCover (false, 300);
					showNlaItemList (false, 300, 1);
					// isGridView is flipped before toggleGridListView, which reads it to choose
					// the new layout manager.
					isGridView = isGridView ? false : true;
					toggleGridListView ();

					gridOrListIcon.setImageDrawable (isGridView ? listmenuicon : gridmenuicon);
				}
			}
		});

		filteredFilledImage.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View view)
			{
				Utility.logGoogleAnalyticsEvent("Filter used", "PRODUCT_SEARCH", "CLICK",
						0, SCREEN_NAME);
				// Filter clicks with an empty list are ignored; otherwise the group row and the
				// cover open or close together and the item list is closed.
				if (myProductList.size() != 0 ) {
					isNlaListViewContainerVisible = !isNlaListViewContainerVisible;
	
					if (isNlaListViewContainerVisible)
					{
						showNlaCollection (true, 300);
						showNlaItemList (false, 300, 2);
						showCover (true, 300);
					}
					else
					{
						showNlaCollection (false, 300);
						showCover (false, 300);
						showNlaItemList (false, 300, 2);
					}
	
					((BaseAdapter) nlaListView.getAdapter ()).notifyDataSetChanged ();
				}
			}
		});

		sortIconImage.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View view)
			{
				Utility.logGoogleAnalyticsEvent("Sort used", "PRODUCT_SEARCH", "CLICK",
						0, SCREEN_NAME);
				if (myProductList.size() != 0 ) {
					NlaSubListAdapter nlaSubListAdapter = (NlaSubListAdapter) nlaNameSubList.getAdapter ();

					// Resets any fixed height a filter group set, since the sort options use the
					// height of their content.
					nlaNameSubList.getLayoutParams ().height = ViewGroup.LayoutParams.WRAP_CONTENT;

					showNlaCollection (false, 300);

					// Same toggle rule as for filter groups: a closed list opens with the sort
					// options, the open sort list closes, and an open filter list switches over to
					// the sort options.
					if (!isNlaItemListContainerVisible)
					{
						nlaSubListAdapter.setNla (sortNla);
						showCover (true, 300);
						showNlaItemList (true, 300, 1);
						
					}
					else
					{
						Nla oldNla = nlaSubListAdapter.getNla ();
						if (oldNla == null || sortNla.getName ().equals (oldNla.getName ()))
						{
							showNlaItemList (false, 300, 1);
							showCover (false, 300);
						}
						else
						{
						
							showNlaItemList (true, 300, 1);
							showCover (true, 300);
							nlaSubListAdapter.setNla(sortNla);
						}
	
					}

					((BaseAdapter) nlaListView.getAdapter ()).notifyDataSetChanged ();
					nlaSubListAdapter.notifyDataSetChanged ();
				}

			}
		});

		// Closes the panel without fetching; selections already made on the Nla objects stay as
		// they are, and the group row is redrawn to show their marks.
		zuruck.setOnClickListener (new View.OnClickListener ()
		{
			public void onClick (View v)
			{
				showNlaCollection (false, 300);
					showCover (false, 300);
				showNlaItemList (false, 300, 2);

				updateVerfeinern ();

			}
		});

		anwenden.setOnClickListener (new View.OnClickListener ()
		{
			public void onClick (View v)
			{
				Utility.logGoogleAnalyticsEvent("Filter/Sort applied ", "PRODUCT_SEARCH", "CLICK",
						0, SCREEN_NAME);
				showNlaCollection (false, 300);
					showCover (false, 300);
				showNlaItemList (false, 300, 2);

				// The filter groups and the sort option are copied into a new list before nlas is
				// cleared below, so the request still carries them.
				List<Nla> searchNla = new ArrayList<Nla> ();
				searchNla.addAll (nlas);
				searchNla.add (sortNla);

				fragmentView.findViewById (R.id.progressBar).setVisibility (View.VISIBLE);


				// Emptying the products and setting the count to 0 puts the screen into its
				// searching state: the progress bar, the "Suche nach" header and an adapter with 0
				// rows.
				myProductList.clear ();
				nlas.clear ();
				numProducts = 0;


				updateMenuButtons ();

				updateListView ();
				updateVerfeinern ();
				// Always asks for page 1, so DataCompletion replaces the list and the filter
				// groups instead of appending to them.
				DataFetchUtility.getProductsForCategory (category, 1, searchNla, new DataCompletion ());
			}
		});
	}



	/**
	 * Shows or hides the progress bar for the current list, then redraws the product rows.
	 */
	public void updateListView ()
	{
		setProperLayout ();
		productListAdapter.notifyDataSetChanged ();
	}

	/**
	 * Redraws the filter group row so the selection marks and the highlight follow the current Nla
	 * state; it does nothing if no adapter is set yet.
	 */
	public void updateVerfeinern ()
	{
		BaseAdapter nlaListAdapter = (BaseAdapter) nlaListView.getAdapter ();

		if (nlaListAdapter != null)
			nlaListAdapter.notifyDataSetChanged ();
	}


	/**
	 * Fades the cover between alpha 0 and 0.8; alpha 0 counts as hidden, so a call that asks for
	 * the current state returns without animating.
	 */
	public void showCover (final boolean show, long duration)
	{
		final View cover = fragmentView.findViewById (R.id.cover);
		boolean isVisible = cover.getAlpha () != 0;

		if (show == isVisible) return;

		// The view must be visible before it fades in; when fading out it is set to GONE on the
		// last frame.
		if(show)cover.setVisibility (View.VISIBLE);

        Animation anim = new Animation ()
		{
			@Override
			protected void applyTransformation (float interpolatedTime, Transformation t)
			{
				if (interpolatedTime == 1 && !show)
				{
					cover.setVisibility (View.GONE);
				}

				// For example, at interpolated time 0.25 the alpha is 0.2 while showing and 0.6
				// while hiding, and a hide ends at exactly 0, which the next visibility check
				// relies on.
				cover.setAlpha (0.8f * (show ? interpolatedTime : (1 - interpolatedTime)));
			}

			@Override
			public boolean willChangeBounds ()
			{
				return true;
			}
		};

        anim.setDuration (duration);
        cover.startAnimation (anim);
	}

	/**
	 * Slides the group row by animating its top margin between 0 (hidden) and its measured height
	 * (shown); a nonzero margin counts as visible.
	 */
	public void showNlaCollection (final boolean show, long duration)
	{
		final View nlaCollection = nlaListViewContainer;

        final int initialHeight = nlaCollection.getMeasuredHeight ();

		boolean isVisible = ((RelativeLayout.MarginLayoutParams)nlaCollection.getLayoutParams ()).topMargin != 0;

        if (show == isVisible) return;

		// The flag is set when the animation starts, not when it ends.
		isNlaListViewContainerVisible = show;

		Animation anim = new Animation ()
		{
			@Override
			protected void applyTransformation (float interpolatedTime, Transformation t)
			{
				(( RelativeLayout.MarginLayoutParams)nlaCollection.getLayoutParams ()).topMargin = (int) (initialHeight * (show ? interpolatedTime : (1 - interpolatedTime)));
				nlaCollection.requestLayout ();
			}

			@Override
			public boolean willChangeBounds ()
			{
				return true;
			}
		};

        anim.setDuration (duration);
        nlaCollection.startAnimation (anim);
	}

	/**
	 * Slides the item list by its top margin: shown, it sits step row-heights down (one row-height
	 * is the group row's measured height); hidden, the margin is its own negative height. With a
	 * row height of 100, a list height of 400 and step 2, showing moves the margin from -400 to
	 * 200 and hiding moves it from 200 to -400; with step 0 a hide starts from 0.
	 */
	public void showNlaItemList (final boolean show, long duration, final int step)
	{
        final View nlaItemList = nlaItemListContainer;
        final int unitBlockHeight = nlaListViewContainer.getMeasuredHeight ();
        final int initialHeight = nlaItemList.getMeasuredHeight ();

	// Any margin of 0 or less counts as hidden, which includes the negative resting margin.
	boolean isVisible = ((RelativeLayout.MarginLayoutParams)nlaItemList.getLayoutParams ()).topMargin > 0;
        // a visible list is always re-animated, a hidden one only when it has to be shown
        if (show == isVisible && !isVisible) return;

		isNlaItemListContainerVisible = show;

		Animation anim = new Animation ()
		{
			@Override
			protected void applyTransformation (float interpolatedTime, Transformation t)
			{
				( (RelativeLayout.MarginLayoutParams) nlaItemList.getLayoutParams ()).topMargin = (int) (((unitBlockHeight * step) + initialHeight) * (show ? interpolatedTime : (1 - interpolatedTime))) - initialHeight;
				nlaItemList.requestLayout ();
			}

			@Override
			public boolean willChangeBounds ()
			{
				return true;
			}
		};

        anim.setDuration (duration);
        nlaItemList.startAnimation (anim);
	}

	/**
	 * Shows the full-screen progress bar only while no products are loaded.
	 */
	public void setProperLayout ()
	{
		fragmentView.findViewById (R.id.progressBar).setVisibility (myProductList == null || myProductList.size () == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * With true, it also swaps layout managers to match isGridView and keeps the first visible
	 * product in view; with false, it does nothing.
	 */
	public void setProperLayout ( boolean toggledView)
	{

		if (toggledView)
		{
			fragmentView.findViewById (R.id.progressBar).setVisibility (myProductList == null || myProductList.size () == 0 ? View.VISIBLE : View.GONE);

			// A list with width 0 has not been laid out yet, so the swap is skipped.
			if (listView.getWidth () == 0) return;

			// The position is read from the manager that is attached now: when isGridView has just
			// become true, that is the linear one.
			int position;
			if (isGridView) {
				position = linearLayoutManager.findFirstVisibleItemPosition();
				listView.setLayoutManager (gridLayoutManager);
			}
			else {
				position = gridLayoutManager.findFirstVisibleItemPosition ();
				listView.setLayoutManager (linearLayoutManager);
			}

			// Setting the adapter again makes the RecyclerView drop its old rows, so
			// onCreateViewHolder inflates new ones with the grid or list layout.
			listView.setAdapter (productListAdapter);
			listView.scrollToPosition (position);

		}
	}

	/**
	 * Fades the list to alpha 0 in 100 ms, swaps the layout in onAnimationEnd, then fades it back
	 * to 1 in 100 ms, so the swap happens while the list is invisible.
	 */
	public void toggleGridListView ()
	{
		final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat (listView, "alpha", 0.f);
		alphaAnimator.setDuration (100);
		final ObjectAnimator alphaAnimatorReverse = ObjectAnimator.ofFloat (listView, "alpha", 1.f);
		alphaAnimatorReverse.setDuration (100);
		alphaAnimator.addListener (new Animator.AnimatorListener ()
		{
			@Override
			public void onAnimationStart (Animator animation)
			{
			}               //not used

			@Override
			public void onAnimationEnd (Animator animation)
			{
				setProperLayout (true);
				alphaAnimatorReverse.start ();
			}

			@Override
			public void onAnimationCancel (Animator animation)
			{
			}         //not used

			@Override
			public void onAnimationRepeat (Animator animation)
			{
			}          //not used
		});
		alphaAnimator.start ();
	}

	/**
	 * Fills the horizontal filter group row from the fragment's shared nlas list.
	 */
	private class NlaAdapter extends BaseAdapter {
		List<Nla> nlas;

		public NlaAdapter(List<Nla> nlas) {
			this.nlas = nlas;
		}

		@Override
		public int getCount() {
			return nlas.size();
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
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null)
				view = inflater.inflate(R.layout.nla_item_cell, null);

			Nla nla = nlas.get(position);

			TextView nlaName = (TextView) view.findViewById(R.id.nlaName);
			nlaName.setText(nla.getName());

			// The tick mark shows for any group whose selected item index is not 0.
			view.findViewById(R.id.nlaSelectedMark).setVisibility(nla.getSelectedItemIndex() == 0 ? View.GONE : View.VISIBLE);

			// The group shown in the open item list is highlighted, matched by name against the
			// sublist's Nla.
			if (isNlaItemListContainerVisible && nla.getName().equals(((NlaSubListAdapter) nlaNameSubList.getAdapter()).getNla().getName()))
				nlaName.setBackgroundDrawable((getActivity().getResources().getDrawable(R.drawable.nla_selection_bg)));
			else nlaName.setBackgroundColor(Utility.getColorFromAttribute(getActivity(), R.attr.bg_color_4));

			return view;
		}
	}

	/**
	 * Lists the items of one Nla, either a filter group or the sort option, and changes the
	 * selection when a row is tapped.
	 */
	private class NlaSubListAdapter extends BaseAdapter
	{
		Nla nla;

		NlaSubListAdapter (Nla nla)
		{
			this.nla = nla;
		}

		public Nla getNla ()
		{ return nla; }

		public void setNla (Nla nla)
		{ this.nla = nla; }

		@Override
		public int getCount ()
		{
			// With no Nla set, the list has 0 rows and getView is not called.
			return nla == null ? 0 : nla.getItems ().size ();
		}

		@Override
		public Object getItem (int position)
		{
			return null;
		}

		@Override
		public long getItemId (int position)
		{
			return 0;
		}

		@Override
		public View getView (int position, View view, ViewGroup parent)
		{
			if (view == null) view = inflater.inflate (R.layout.row_pattern_nla_item_sublist_new, null);

			CheckedTextView nlaSubCategoryName = (CheckedTextView) view.findViewById (R.id.nlaSubCategoryName);

			final NlaItem nlaItem = nla.getItems ().get (position);

			nlaSubCategoryName.setText (nlaItem.getName ());

			// A selected item gets a different background and a check mark, so a recycled row is
			// always repainted for its own item.
			if (nlaItem.getSelected ())
			{
				nlaSubCategoryName.setBackgroundColor (Utility.getColorFromAttribute (getActivity (), R.attr.bg_color_8));
			}
			else
			{
				nlaSubCategoryName.setBackgroundColor (Utility.getColorFromAttribute (getActivity (), R.attr.bg_color_4));
			}

			nlaSubCategoryName.setChecked (nlaItem.getSelected ());

			// Selection is stored on the Nla through selectItem; nothing is fetched until the
			// apply button is pressed.
			view.setOnClickListener (new View.OnClickListener ()
			{
				@Override
				public void onClick (View view)
				{
					((BaseAdapter) nlaNameSubList.getAdapter ()).notifyDataSetChanged ();

					nla.selectItem (nlaItem);

					// Refreshes the group row so its tick mark follows the new selection.
					updateVerfeinern ();
				}
			});

			return view;
		}
	}


	// custom listAdapters


	public class RecyclerViewAdapterList extends RecyclerView.Adapter<ViewHolder> {


		/**
		 * The footer type is 0 and products are 1; the span lookup in onCreateView and
		 * onCreateViewHolder both switch on these values.
		 */
		public static final int TYPE_ITEM = 1;
		public static final int TYPE_FOOTER = 0;

		List<Product> productList;
		Category category;

		public RecyclerViewAdapterList(Category category, List<Product> prodList) {
			super();
			productList = prodList;
			this.category = category;
		}


		/**
		 * Product rows use the grid or list layout depending on isGridView when the row is
		 * created, so changing the mode needs the rows rebuilt; the footer gets a full-width
		 * progress layout.
		 */
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			View view;
			ViewHolder holder;
			if (viewType == TYPE_ITEM) {

				if (isGridView)
					view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_layout, null);
				else
					view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_layout, null);
				holder = new ItemHolder(view);
			} else {
				view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.progress_bar_layout, null);
				view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				holder = new MoreLoader(view);
			}
			return holder;
		}

		@Override
		public int getItemViewType(int position) {
			return isPositionFooter(position) ? TYPE_FOOTER : TYPE_ITEM;
		}

		/**
		 * The footer is the row just after the last product.
		 */
		private boolean isPositionFooter(int position) {
			return position == productList.size();
		}

		/**
		 * No rows while empty; otherwise a footer row is added only while fewer products are
		 * loaded than numProducts. For example, 20 loaded out of 57 gives 21 rows with the footer
		 * at position 20, and 57 loaded out of 57 gives 57 rows.
		 */
		@Override
		public int getItemCount() {
			return productList.size() == 0 ? 0 : (productList.size() < numProducts ? productList.size() + 1 : productList.size());
		}

		@Override
		public void onBindViewHolder(ViewHolder superHolder, int position) {
			ItemHolder holder = null;

			if (superHolder instanceof ItemHolder)
				holder = (ItemHolder) superHolder;
			else if (superHolder instanceof MoreLoader) {
				MoreLoader moreLoader = (MoreLoader) superHolder;

				// Binding the footer is what loads the next page; it starts a request only while
				// more products exist and no other request is running.
				if (productList.size() < numProducts && isFutherFetchingEnabled) {

					// The sort option travels with the filter groups in the request, and
					// DataCompletion removes it from nlas again.
					if (!nlas.contains(sortNla))
						nlas.add(sortNla);

					moreLoader.progressBar.setVisibility(View.VISIBLE);

					DataFetchUtility.getProductsForCategory(category, pageIndex + 1, nlas, new DataCompletion());
					// Bound again before the answer arrives, the footer asks for nothing more.
					isFutherFetchingEnabled = false;
				}

				return;
			}

			// The rest applies to product rows only; the footer case has already returned.
			final Product product = productList.get(position);
			boolean isProductNew = product.getIsNew();

			Integer numTags = product.getNumTags();
			Double rating = product.getRating();
			String imageUrl = product.getImageSource();

			Integer numReviews = product.getNumReviews();


			String productName = product.getName();

			String price = Utility.localisedPrice(product.getLowestPrice());

			// These four views start hidden on every bind, because a recycled holder may still
			// show another product's values, and they are shown again below only where they apply.
			holder.shippingInfo.setVisibility(View.INVISIBLE);
			holder.enrgyEffClsOrBasePrice.setVisibility(View.INVISIBLE);
			holder.productReview.setVisibility(View.INVISIBLE);
			holder.rating.setVisibility(View.INVISIBLE);


			// More than one tag shows "ab" before the price and a "N Preise" count, exactly 1
			// shows that tag's details, and 0 or less shows "0 Preise".
			if (numTags > 1) {
				price = "ab " + price;
				holder.numSellersView.setText(numTags + " " + "Preise");
				holder.numSellersView.setVisibility(View.VISIBLE);
				holder.sellerImage.setVisibility(View.INVISIBLE);

			} else if (numTags == 1) {

				holder.shippingInfo.setVisibility(View.VISIBLE);

				if(product.getTags()==null)
					Utility.logUnexpectedBehaviourException("\nERROR : Number of tags=1 but tags is null. " +
							"\nName = "+product.getName() +
							"\nPTitleId = "+ product.getPtitleId() +
							"\nProductId = "+product.getProductId());
				else {
					// The last tag in the list provides base price, energy class, shipping and
					// seller image.
					Tag tag = product.getTags().get(product.getTags().size() - 1);

					String basePriceValue = tag.getBasePrice();
                    String energyEfficiency = tag.getEnergyEfficiencyClass();
                    String energyEffOrBasePricString ="";

                    // Empty strings and the text "null" count as missing; with both values present
                    // the result has two lines, for example "A++" then "Grundpreis : 2,50".
                    if (!"".equals(energyEfficiency) && !energyEfficiency.equalsIgnoreCase("null")) {
                    	energyEffOrBasePricString += energyEfficiency;
                    }
                    if(!"".equals(basePriceValue) && !basePriceValue.equalsIgnoreCase("null") ){
                        if(energyEffOrBasePricString.length() == 0 )
                        	energyEffOrBasePricString +=  "Grundpreis : "  + basePriceValue;
                        else
                        	energyEffOrBasePricString += "\nGrundpreis : " + basePriceValue;
                    }
                    if(energyEffOrBasePricString.length() > 0)
                    {
                    	TextView tv = (TextView) holder.enrgyEffClsOrBasePrice.findViewById(R.id.enrgyEffClsOrBasePrice);
                        tv.setVisibility(View.VISIBLE);
                        tv.setText(energyEffOrBasePricString);
                    }
					holder.shippingInfo.setText("Versand: " + tag.getShippingText());

					if (tag.getImagePath() != null && tag.getImagePath().length() > 0) {
						holder.numSellersView.setVisibility(View.INVISIBLE);
						holder.sellerImage.setVisibility(View.VISIBLE);
						if (getActivity() != null)
							Picasso.with(getActivity()).load(tag.getImagePath()).placeholder(R.drawable.loading).into(holder.sellerImage);
					} else {
						holder.numSellersView.setVisibility(View.VISIBLE);
						holder.sellerImage.setVisibility(View.INVISIBLE);
						holder.numSellersView.setText(tag.getName());

					}
				}
			} else {
				holder.numSellersView.setVisibility(View.VISIBLE);
				holder.sellerImage.setVisibility(View.INVISIBLE);
				holder.numSellersView.setText("0 " + "Preise");
			}

			// New products show "Neuheit!" instead of a price of 0 or less, and their name gets a
			// red superscript "NEU" marker made with Html.fromHtml.
			if (isProductNew) {
				if (product.getLowestPrice() > 0.0) {
					holder.priceView.setText(price);
				}
				else
				{
					holder.priceView.setText("Neuheit!");

				}
				productName += "  <sup><small><font color=#ff0000>" + "NEU" + "</font></small></sup>";
				holder.nameView.setText(Html.fromHtml(productName));
			} else {
				holder.priceView.setText(price);
				holder.nameView.setText(productName);
			}

			// Each star gets the rating minus its index, so 3.5 gives 3.5, 2.5, 1.5, 0.5 and -0.5
			// to stars 1 to 5, and Utility.setStar draws each one.
			if (rating != 0)
			{
					holder.rating.setVisibility (View.VISIBLE);
				Utility.setStar (holder.star1, rating);
				Utility.setStar (holder.star2, rating - 1);
				Utility.setStar (holder.star3, rating - 2);
				Utility.setStar (holder.star4, rating - 3);
				Utility.setStar (holder.star5, rating - 4);
			}

			// An empty URL or the text "null" shows the noimage drawable; any other value is
			// loaded by Picasso with the loading placeholder.
			if (!"".equals(imageUrl))
			{
				if(imageUrl.equalsIgnoreCase ("null")){
					holder.productImage.setImageDrawable (getResources ().getDrawable (R.drawable.noimage));
				}
				else {
					if (getActivity () != null)
						Picasso.with (getActivity ()).load (imageUrl).placeholder (R.drawable.loading).into (holder.productImage);
				}
			}
			else
			{
				holder.productImage.setImageDrawable (getResources ().getDrawable (R.drawable.noimage));
			}


			// Review counts are shown only in list mode; in grid mode the view stays hidden from
			// the reset above.
			if (!isGridView)
				if (numReviews == 1)
				{
						holder.productReview.setVisibility (View.VISIBLE);
					holder.productReview.setText (numReviews + " " + "Bewertung");
				}
				else if(numReviews> 1){
						holder.productReview.setText (numReviews + " " + "Bewertungen");
						holder.productReview.setVisibility (View.VISIBLE);
					}
				else
				{
					holder.productReview.setText("");
				}

			holder.view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int numTags = product.getNumTags();
					Utility.logGoogleAnalyticsEvent("Products viewed", "PRODUCT_DETAILS", "CLICK",
							0, SCREEN_NAME);
					// A product with a tag count of 1 (or below 0) opens the last tag's click URL
					// in WebViewActivityNew; any other count opens ProductPageActivityNew with the
					// product.
					if (numTags <= 1 && numTags != 0)
					{
						// open a url directly
						Utility.logGoogleAnalyticsEvent("Single Tag Zum", "PRODUCT_SEARCH", "TRACKED_CLICK",
								0, SCREEN_NAME);
						Bundle params = new Bundle();

						// If the tags are null, nothing opens.
						if (product.getTags() != null) {
							params.putSerializable("Link", DataFetchUtility.URLMap.getURLFromClickPath(product.getTags().get(product.getTags().size() - 1).getClickPath()));
							params.putSerializable("Message", "Seite wird geladen");

							if (getActivity() != null) {
								Intent myIntent = new Intent(getActivity(), WebViewActivityNew.class);
								myIntent.putExtras(params);
								getActivity().startActivity(myIntent);
							}
						}
					}
					else
					{
						Bundle params = new Bundle();
						params.putSerializable("product", product);

						if(getActivity() != null) {
							Intent myIntent = new Intent(getActivity(), ProductPageActivityNew.class);
							myIntent.putExtras(params);
							getActivity().startActivity(myIntent);

						}
					}
				}
			});
		}
	}

	/**
	 * Common holder type, so the adapter can return item rows and the footer from one method.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public ViewHolder(View itemView) {
			super(itemView);
		}
	}

	/**
	 * Holds the footer row, which must be a LinearLayout containing progressBar2.
	 */
	public static class MoreLoader extends ViewHolder {
		LinearLayout view;
		View progressBar;

		public MoreLoader(View itemView) {
			super(itemView);
			view = (LinearLayout) itemView;
			progressBar = view.findViewById(R.id.progressBar2);
		}
	}

	/**
	 * Caches the product row's subviews once per holder so each bind avoids new findViewById
	 * lookups.
	 */
	public static class ItemHolder extends ViewHolder {
		// define views of the UI
		public View view;
		public TextView priceView;
		TextView enrgyEffClsOrBasePrice;
		TextView nameView;
		TextView productReview;
		LinearLayout rating;
		ImageView star1;
		ImageView star2;
		ImageView star3;
		ImageView star4;
		ImageView star5;
		TextView shippingInfo;
		ImageView productImage;
		ImageView sellerImage;
		TextView numSellersView;

                public ItemHolder(View v)
		{
            super(v);

			view = v;

			priceView = (TextView) view.findViewById(R.id.price);
			shippingInfo = (TextView) view.findViewById(R.id.shippingInfo);
			enrgyEffClsOrBasePrice = (TextView)view.findViewById(R.id.enrgyEffClsOrBasePrice);

			numSellersView = (TextView) view.findViewById(R.id.numSellers);

			productImage = (ImageView) view.findViewById(R.id.productImage);

			sellerImage = (ImageView) view.findViewById(R.id.sellerImage);
			nameView = (TextView) view.findViewById(R.id.productName);
			productReview = (TextView) view.findViewById(R.id.productReview);
			rating = (LinearLayout) view.findViewById(R.id.rating);
			star1 = (ImageView) view.findViewById(R.id.star1);
			star2 = (ImageView) view.findViewById(R.id.star2);
			star3 = (ImageView) view.findViewById(R.id.star3);
			star4 = (ImageView) view.findViewById(R.id.star4);
			star5 = (ImageView) view.findViewById(R.id.star5);
		}

	}


	/**
	 * Receives each page result and each failure from DataFetchUtility, for both the first load,
	 * the footer and the apply button.
	 */
	private class DataCompletion implements ProductListCompletion {
		@Override public void complete(List<Product> products,
									   long numProducts,
									   List<Nla> nlaOptions,
									   Nla currentNla,
									   int pageIndex,
									   boolean isofferOnly, boolean searchDisclaimer)
		{
			// A reply for a fragment that is no longer attached to an activity is dropped
			// entirely.
			if (getActivity () != null) {
				SearchPageFragmentNew.this.pageIndex = pageIndex;
				SearchPageFragmentNew.this.numProducts = numProducts;
				SearchPageFragmentNew.this.isofferOnly = isofferOnly;

				isFutherFetchingEnabled = true;

				// Page 1 replaces the products and the filter groups with the server's options;
				// later pages keep both and only append products.
				if (pageIndex == 1) {
					myProductList.clear();
					nlas.clear();
					SearchPageFragmentNew.this.nlas.addAll(nlaOptions);
				}

				// Takes back the sort option the footer added to nlas, so it does not appear as a
				// filter group.
				SearchPageFragmentNew.this.nlas.remove(sortNla);

				// Products are appended after the index and count are stored, so getItemCount sees
				// the new total when the list is refreshed.
				myProductList.addAll(products);

				updateListView();

				updateMenuButtons();
			}
		}

		/**
		 * The logged event includes the category's name and query; the alert dialog is shown only
		 * while an activity is attached.
		 */
		@Override
			public void error(ERROR_CODES errorCode) {
				// A failed page may be asked for again.
				isFutherFetchingEnabled = true;
				Utility.logGoogleAnalyticsEvent("Search Result Unsucessful. Search key used : \nName="+ category.getName() + "\nQuery=" + category.getQuery(), "ERRORS",
						"CLICK",0, SCREEN_NAME);
				if (SearchPageFragmentNew.this.getActivity() != null)
				UIUtil.alertDialogBox(errorCode, SearchPageFragmentNew.this.getActivity
						());
		}
	}
}
