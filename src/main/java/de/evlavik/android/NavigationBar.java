/*
 * Builds and drives the app's top navigation bar: the hamburger, back, home, search and watch-list
 * buttons, plus a SearchView whose suggestions appear in a list that belongs to the hosting
 * MainControllerActivity. Typing fills the shared searchHistoryList. Queries of up to two
 * characters are matched against the local search history. Longer ones go to DataFetchUtility,
 * whose asynchronous answer arrives through SearchSuggestionComplete. SearchSuggestionAdapter
 * renders that list, bolding the longest common substring with the typed text. Submitting a query
 * or tapping a suggestion saves it to history, collapses the bar and asks the activity to insert a
 * search page fragment.
 */
package de.evlavik.android;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.evlavik.android.dispatcher.WatchListChangeDispatcher;
import de.evlavik.android.fragments.SearchPageFragment;
import de.evlavik.android.fragments.SearchPageFragmentTablet;
import de.evlavik.android.fragments.WatchListFragment;
import de.evlavik.android.interfaces.ISearchSuggestionCompletion;
import de.evlavik.android.interfaces.WatchListObserverable;
import de.evlavik.android.models.Category;
import de.evlavik.android.models.WatchList;
import de.evlavik.android.utilities.DataFetchUtility;
import de.evlavik.android.utilities.Utility;
import de.evlavik.android.utilities.enums.ERROR_CODES;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself with WatchListChangeDispatcher once its view exists, so the watch-list icon
 * switches between filled and empty as entries change.
 */
public class NavigationBar extends Fragment implements SearchView.OnQueryTextListener, WatchListObserverable
{
	/**
	 * Flag for open/closed state of the hamburger menu.
	 */
	public boolean hamburgerVisible = false;
	/**
	 * The search view of the navigation bar.
	 */
	public SearchView searchView;
	/**
	 * Variable to hold the last query submitted in the searchView.
	 */
	public String lastSubmittedQuery = "";

	/**
	 * Screen name passed with every analytics event logged from this bar.
	 */
	private final String SCREEN_NAME = "NAVIGATION BAR";

	/**
	 * Set false during onQueryTextSubmit so that text changes fired while the query is reset
	 * cannot overwrite lastSubmittedQuery.
	 */
	protected boolean allowModification = true;

	protected TextView searchHintText;

	private View bannerBar;

	private View barCodeContainer;

	/**
	 * Rows shown by SearchSuggestionAdapter; replaced by history lookups, remote results or a
	 * cleared list, and the adapter reads it directly for count and content.
	 */
	private List<String> searchHistoryList = new ArrayList<String>();

	private ListView searchHistoryTable;

	/**
	 * True when the list holds local history, which gives rows a delete icon and a clear-history
	 * row; false when it holds remote suggestions.
	 */
	private boolean isSearchHistoryPrompt;

	/**
	 * Single callback object reused for every remote suggestion request started by
	 * onQueryTextChange.
	 */
	private SearchSuggestionComplete searchSuggestionCompletion;

	@Override
	public void onResume()
	{
		super.onResume();

		// The menu is treated as closed whenever the fragment resumes, so the next hamburger tap
		// opens it.
		hamburgerVisible = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without a parent; the fragment machinery attaches the returned view.
		View view = inflater.inflate(R.layout.navigation_bar_layout, null);

		ImageView hamburger = (ImageView) view.findViewById(R.id.menuIcon);

		ImageView searchIcon = (ImageView) view.findViewById(R.id.searchIcon);

		ImageView backButton = (ImageView) view.findViewById(R.id.backButton);

		searchView = (SearchView) view.findViewById(R.id.searchBar);

		barCodeContainer = view.findViewById(R.id.barCodeCntnr);

		searchView.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		bannerBar = view.findViewById(R.id.bannerBar);

		searchHintText = (TextView) view.findViewById(R.id.hintText);

		// The suggestion list lives in the activity layout, not in this view, so it is fetched
		// from the activity and given the adapter here.
		if (getActivity() != null)
		{
			searchHistoryTable = (ListView) ((MainControllerActivity) getActivity()).getSearchHistoryTable();

			searchHistoryTable.setAdapter(new SearchSuggestionAdapter());
		}

		// Created before any listener can fire a query, because onQueryTextChange passes it to
		// DataFetchUtility.
		searchSuggestionCompletion = new SearchSuggestionComplete();

		hamburger.setColorFilter(Utility.getColorFromAttribute(getActivity(), R.attr.bg_color_4), PorterDuff.Mode.SRC_ATOP);

		searchIcon.setColorFilter(Utility.getColorFromAttribute(getActivity(), R.attr.bg_color_4), PorterDuff.Mode.SRC_ATOP);

		backButton.setColorFilter(Utility.getColorFromAttribute(getActivity(), R.attr.bg_color_4), PorterDuff.Mode.SRC_ATOP);

		View searchplate = searchView.findViewById(R.id.search_plate);

		EditText searchText = (EditText) searchView.findViewById(R.id.search_src_text);

		ImageView search_icon = (ImageView) searchView.findViewById(R.id.search_mag_icon);

		// Styles the SearchView's internal text field and plate only when both internal views are
		// found by their ids.
		if (searchplate != null && searchText != null)
		{
			searchText.setHint(getResources().getString(R.string.search_bar_placeholder_text));

			searchText.setTextSize(16f);

			if (getActivity() != null)
			{
				searchText.setHintTextColor(Utility.getColorFromAttribute(getActivity(), R.attr.text_color_2));
			}

			searchplate.setBackgroundColor(Color.TRANSPARENT);
		}

		hamburger.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Each tap flips the flag; opening the menu hides the suggestion list first so the
				// two do not overlap.
				hamburgerVisible = !hamburgerVisible;

				if (hamburgerVisible)
				{
					searchHistoryTable.setVisibility(View.GONE);
				}

				if (getActivity() != null)
				{
					((MainControllerActivity) getActivity()).toggleHamburgerMenu(hamburgerVisible);
				}
			}
		});

		searchIcon.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Expanding the SearchView here fires no text change, so the list is emptied
				// explicitly.
				searchView.setIconified(false);

				// works as the logic is such that we will request for search
				// history table for query length less than 3
				searchHistoryList.clear();

				((BaseAdapter) searchHistoryTable.getAdapter()).notifyDataSetChanged();
			}
		});

		backButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (getActivity() != null)
				{
					getActivity().onBackPressed();
				}
			}
		});

		view.findViewById(R.id.homeButton).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// With an empty back stack the home page is already showing, so only an expanded
				// search is reset; otherwise the activity pops to home and the watch-list icon may
				// come back.
				if (getFragmentManager().getBackStackEntryCount() == 0)
				{
					if (searchView.isIconified() == false)
					{
						searchView.setQuery("", false);

						searchView.setIconified(true);
					}
				}
				else
				{
					if (getActivity() != null)
					{
						((MainControllerActivity) getActivity()).popToHomePage();

						showWatchListIcon(true);
					}
				}
			}
		});

		view.findViewById(R.id.watchListIcon).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				((MainControllerActivity) getActivity()).insertFragment(WatchListFragment.class, new Bundle());
			}
		});

		searchView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Restores the last query into the field and reruns onQueryTextChange with it, so
				// the list matches that text right away.
				searchView.setQuery(lastSubmittedQuery, false);

				searchView.setIconified(false);

				searchHistoryList.clear();

				((BaseAdapter) searchHistoryTable.getAdapter()).notifyDataSetChanged();

				onQueryTextChange(lastSubmittedQuery);
			}
		});

		searchView.setQueryHint(getResources().getString(R.string.search_bar_placeholder_text));

		searchView.setOnCloseListener(new SearchView.OnCloseListener()
		{
			@Override
			public boolean onClose()
			{
				TextView hintText = (TextView) getView().findViewById(R.id.hintText);
				hintText.setVisibility(View.VISIBLE);
				// An empty lastSubmittedQuery shows the placeholder in the collapsed hint;
				// otherwise the hint and the field keep the last query.
				if (lastSubmittedQuery.length() == 0)
				{
					hintText.setText(getResources().getString(R.string.search_bar_placeholder_text));
				}
				else
				{
					hintText.setText(lastSubmittedQuery);
					searchView.setQuery(lastSubmittedQuery, false);
				}
				showSearchBar(false);
				// Returning false lets SearchView carry out its own close handling after the hint
				// is set.
				return false;
			}
		});

		// Text changes and submits from the SearchView arrive at onQueryTextChange and
		// onQueryTextSubmit below.
		searchView.setOnQueryTextListener(this);

		searchView.setOnSearchClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Hides the collapsed hint while the field is open, logs the event and shows the
				// suggestion list.
				getView().findViewById(R.id.hintText).setVisibility(View.GONE);
				Utility.logGoogleAnalyticsEvent("Search bar opened", "SEARCHING", "CLICK", null, SCREEN_NAME, getActivity());
				showSearchBar(true);
			}
		});

		// Paired with removeObserver in onDestroy; because registration happens in onCreateView,
		// the observer stays in place while the fragment's view is torn down and rebuilt.
		WatchListChangeDispatcher.getInstance().addObserver(this);

		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Unregisters so the dispatcher stops calling setWatchListIcon on this fragment.
		WatchListChangeDispatcher.getInstance().removeObserver(this);
	}


	/**
	 * Visibility of search icon; the watchlist icon visibility is updated accordingly
	 *
	 * @param showSearchIcon
	 */
	public void showSearchIcon(boolean showSearchIcon)
	{
		// Must run before the next line, because shouldShowWatchListIcon reads the search icon's
		// visibility.
		getView().findViewById(R.id.searchIcon).setVisibility((showSearchIcon) ? View.VISIBLE : View.GONE);
		// The watch-list icon ignores the argument and follows only the width and search-icon
		// rule.
		getView().findViewById(R.id.watchListIcon).setVisibility((shouldShowWatchListIcon()) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Visibility of back icon
	 *
	 * @param showBackIcon
	 */
	public void showBackIcon(boolean showBackIcon)
	{
		getView().findViewById(R.id.backButton).setVisibility((showBackIcon) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Visibility of watch list icon in navigation bar.
	 *
	 * @param showWatchListIcon
	 */
	public void showWatchListIcon(boolean showWatchListIcon)
	{
		// Guards against a call before the view exists or a layout without the watch-list icon.
		if (getView() != null && getView().findViewById(R.id.watchListIcon) != null)
		{
			getView().findViewById(R.id.watchListIcon).setVisibility((showWatchListIcon && shouldShowWatchListIcon()) ? View.VISIBLE : View.GONE);
		}
	}


	public void showSearchBar(boolean show)
	{
		// Shows or hides the suggestion list, then sets the activity cover and slides the banner.
		searchHistoryTable.setVisibility((show) ? View.VISIBLE : View.GONE);
		// With the search icon gone, the cover uses mode 2, and opening stops here without moving
		// the banner.
		if (getView().findViewById(R.id.searchIcon).getVisibility() == View.GONE)
		{
			if (getActivity() != null)
			{
				((MainControllerActivity) getActivity()).toggleCover(show, 2);
			}
			if (show)
			{
				return;
			}
		}
		// The cover mode is 1 when the search icon is visible and 2 when it is not.
		if (getActivity() != null)
		{
			if (getView().findViewById(R.id.searchIcon).getVisibility() == View.VISIBLE)
			{
				((MainControllerActivity) getActivity()).toggleCover(show, 1);
			}
			else
			{
				((MainControllerActivity) getActivity()).toggleCover(show, 2);
			}
		}

		final View view = bannerBar;

		// Height is read once, before the animation starts; it is the distance the banner slides.
		final int bannerHeight = view.getMeasuredHeight();
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

		// A nonzero top margin means the banner is already pushed up, so opening again or closing
		// an unmoved banner returns early.
		boolean isVisible = lp.topMargin != 0;

		if (show == isVisible) return;

		Animation animation = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t)
			{
				ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(view.getLayoutParams());
				// Opening goes from 0 to the full height, closing from the full height back to 0;
				// for a 120-pixel banner at interpolatedTime 0.5 either way gives 60, so the top
				// margin is -60 and the bottom margin 60.
				int topMargin = (int) (((!show) ? 1.0f - interpolatedTime : interpolatedTime) * bannerHeight);

				((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin = -topMargin;

				((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin = topMargin;

				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds()
			{
				return true;
			}
		};

		// Slide lasts 300 ms.
		animation.setDuration(300);

		view.startAnimation(animation);
	}

	/**
	 * Receives remote suggestion results or failures and applies them on the UI thread, because
	 * Android views may only be changed there.
	 */
	private class SearchSuggestionComplete implements ISearchSuggestionCompletion
	{
		@Override
		public void searchSuggestionComplete(final List<String> result, final String highLightString)
		{
			// A callback arriving after the fragment has left its activity is dropped.
			if (getActivity() != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Takes the result only while the query is still longer than 2 characters,
						// so a late remote result does not replace the history list.
						if (searchHistoryTable != null && searchHistoryTable.getAdapter() != null && searchView.getQuery().length() > 2)
						{
							// The adapter reads the list and highlight string directly, so both
							// are set before notifyDataSetChanged.
							searchHistoryList = result;
							((SearchSuggestionAdapter) searchHistoryTable.getAdapter()).highLightedString = highLightString;
							((BaseAdapter) searchHistoryTable.getAdapter()).notifyDataSetChanged();
						}
					}
				});

			}
		}

		@Override
		public void searchSuggestionFail(ERROR_CODES dataFetchError)
		{
			// On failure the list is emptied instead of keeping stale rows.
			if (getActivity() != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (searchHistoryTable != null && searchHistoryTable.getAdapter() != null && searchHistoryList != null)
						{
							searchHistoryList.clear();
							((BaseAdapter) searchHistoryTable.getAdapter()).notifyDataSetChanged();
						}
					}
				});
			}

		}
	}

	@Override
	public boolean onQueryTextSubmit(String query)
	{
		// Stored before allowModification goes false, so this is the value the collapsed bar
		// displays.
		lastSubmittedQuery = query;

		allowModification = false;

		Utility.logGoogleAnalyticsEvent("Search text submitted", "SEARCHING", "SUBMIT", null, SCREEN_NAME, getActivity());

		// Clearing, dropping focus and iconifying collapses the bar; the query is written back
		// afterwards so the field still shows what was searched.
		searchView.setQuery("", false);

		searchView.clearFocus();

		searchView.setIconified(true);

		// Each submitted query is added to history, and later short inputs are matched against it.
		Utility.saveToSearchHistoryTable(query);

		Category cat = new Category("key", 0L, query, true, "search=" + query);

		Bundle bundle = new Bundle();

		bundle.putSerializable("category", cat);

		// This setQuery can fire onQueryTextChange, but allowModification is still false here, so
		// lastSubmittedQuery keeps the submitted text.
		searchView.setQuery(lastSubmittedQuery, false);

		searchHintText.setVisibility(View.VISIBLE);
		if ("".equals(lastSubmittedQuery))
		{
			searchHintText.setText(getResources().getString(R.string.search_bar_placeholder_text));
		}
		else
		{
			searchHintText.setText(lastSubmittedQuery);
		}

		// Text changes may again update lastSubmittedQuery.
		allowModification = true;

		if (getActivity() != null)
		{
			// Tablets get SearchPageFragmentTablet and phones SearchPageFragment; both receive the
			// category bundle built from the query.
			if (Utility.isTablet())
			{
				((MainControllerActivity) getActivity()).insertFragment(SearchPageFragmentTablet.class, bundle);
			}
			else
			{
				((MainControllerActivity) getActivity()).insertFragment(SearchPageFragment.class, bundle);
			}
		}

		return true;
	}


	@Override
	public boolean onQueryTextChange(String newText)
	{
		// Three or more characters start a remote request whose result arrives later through
		// searchSuggestionCompletion; for example "tee" goes remote, "te" stays local.
		if (newText.length() > 2)
		{
			isSearchHistoryPrompt = false;

			DataFetchUtility.getSearchSuggestion(newText, searchSuggestionCompletion, newText);

		}
		else
		{
			// Up to two characters, including empty text, list matching history entries and redraw
			// at once.
			searchHistoryList = Utility.fetchResultsFromSearchHistory(newText);

			if (searchHistoryList.isEmpty() == false)
			{
				// The clear-history row goes last and only when history matched, so an empty
				// result shows an empty list.
				searchHistoryList.add(getResources().getString(R.string.clearHistory));
			}

			((SearchSuggestionAdapter) searchHistoryTable.getAdapter()).highLightedString = newText;

			isSearchHistoryPrompt = true;

			((BaseAdapter) searchHistoryTable.getAdapter()).notifyDataSetChanged();
		}

		// Records typed text as the last query except while onQueryTextSubmit is resetting the
		// field.
		if (allowModification)
		{
			lastSubmittedQuery = newText;
		}

		return true;
	}

	private class SearchSuggestionAdapter extends BaseAdapter
	{
		/**
		 * Text to highlight in each row; set by onQueryTextChange for history and by
		 * SearchSuggestionComplete for remote results.
		 */
		String highLightedString;

		@Override
		public int getCount()
		{
			return searchHistoryList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// Rows are inflated with a fixed height of 40 dp and reused through convertView
			// afterwards.
			if (convertView == null && getActivity() != null)
			{
				convertView = getActivity().getLayoutInflater().inflate(R.layout.search_suggestion_layout, null);

				convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utility.dpToPixel(40)));
			}

			ImageView image = (ImageView) convertView.findViewById(R.id.image);

			ImageView icon = (ImageView) convertView.findViewById(R.id.link_icon);

			Utility.setImageTint(getActivity(), image, R.attr.bg_color_9);

			Utility.setImageTint(getActivity(), icon, R.attr.bg_color_9);

			TextView suggestionText = (TextView) convertView.findViewById(R.id.suggestionText);

			String suggestion = searchHistoryList.get(position);

			suggestionText.setTextColor(Utility.getColorFromAttribute(getActivity(), R.attr.text_color_4));

			image.setVisibility(View.VISIBLE);
			// Prefixed entries get the code icon, no image click action, and text without the
			// first four characters.
			if (suggestion.startsWith("@@@_"))
			{
				image.setImageDrawable(getResources().getDrawable(R.drawable.codeicon));
				image.setOnClickListener(null);
				icon.setVisibility(View.VISIBLE);
				suggestionText.setText(suggestion.substring(4));
			}
			else
			{
				// Among history rows, the one equal to the clear-history string is styled as an
				// action, and all history is deleted when it is tapped.
				if (isSearchHistoryPrompt)
				{
					if (suggestion.equals(getResources().getString(R.string.clearHistory)))
					{
						icon.setVisibility(View.GONE);

						suggestionText.setTextColor(Utility.getColorFromAttribute(getActivity(), R.attr.text_color_9));

						suggestionText.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								Utility.deleteAllFromSearchHistoryTable();
								searchHistoryList.clear();
								notifyDataSetChanged();
							}
						});

						image.setVisibility(View.GONE);
						suggestionText.setText(suggestion);
						// Returns early so the highlight and the search click listener below are
						// not attached to this row.
						return convertView;
					}
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_close));
					icon.setVisibility(View.VISIBLE);
				}
				else
				{
					image.setImageDrawable(getResources().getDrawable(R.drawable.search_icon));

					icon.setVisibility(View.VISIBLE);
				}
				// The image deletes the entry only for history rows; on remote suggestions the
				// listener does nothing.
				image.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (isSearchHistoryPrompt)
						{
							Utility.deleteFromSearchHistoryTable(searchHistoryList.get(position));
							searchHistoryList.remove(position);
							// If only one row remains after a deletion, it is the clear-history
							// row, so the list is emptied; for example two history entries plus
							// that row shrink to one entry plus it, and removing that entry leaves
							// just the row, which is cleared.
							if (searchHistoryList.size() == 1)
							{
								searchHistoryList.clear();
							}
							notifyDataSetChanged();
						}
					}
				});

				// need to change color here based on highlight string

				// apply the longestSubstring in the String

				Spannable span = new SpannableString(suggestion);
				int startIndex = -1;
				// Bolds and colours the longest stretch shared with highLightedString; for "Apple"
				// and "pl" it returns {2, 2}, covering characters 2 and 3.
				int[] subStringIndex = longestSubstring(suggestion, highLightedString);
				startIndex = subStringIndex[0];
				int matchedLength = subStringIndex[1];
				if (startIndex != -1)
				{
					ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(Utility.getColorFromAttribute(getActivity(), R.attr.text_color_9));
					StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
					span.setSpan(boldSpan, startIndex, startIndex + matchedLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					span.setSpan(foregroundSpan, startIndex, startIndex + matchedLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				}

				suggestionText.setText(span);
			}

			suggestionText.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

					// Deleting rows can shrink the list after this listener was bound, so a stale
					// position is ignored.
					if (position >= searchHistoryList.size()) return;

					String searchQuery = searchHistoryList.get(position);

					Utility.logGoogleAnalyticsEvent("Search suggestion click", "SEARCHING", "CLICK", null, SCREEN_NAME, getActivity());

					Utility.saveToSearchHistoryTable(searchQuery);

					// The saved history keeps the prefix, but the search itself uses the text
					// without it.
					if (searchQuery.startsWith("@@@_"))
					{
						searchQuery = searchQuery.substring(4);
					}

					Category cat = new Category("key", 0L, searchQuery, true, "search=" + searchQuery);

					Bundle bundle = new Bundle();

					bundle.putSerializable("category", cat);

					searchView.setQuery("", false);

					searchView.clearFocus();

					searchView.setIconified(true);

					// Same collapse-then-refill order as onQueryTextSubmit, so the collapsed bar
					// shows the chosen suggestion.
					searchView.setQuery(searchQuery, false);

					lastSubmittedQuery = searchQuery;

					if ("".equals(searchQuery))
					{
						searchHintText.setText(getResources().getString(R.string.search_bar_placeholder_text));
					}
					else
					{
						searchHintText.setText(searchQuery);
					}

					// Hides the list and slides the banner back before the search page is
					// inserted.
					showSearchBar(false);

					if (getActivity() != null)
					{
						if (Utility.isTablet())
						{
							((MainControllerActivity) getActivity()).insertFragment(SearchPageFragmentTablet.class, bundle);
						}
						else
						{
							((MainControllerActivity) getActivity()).insertFragment(SearchPageFragment.class, bundle);
						}
					}
				}

			});

			return convertView;
		}
	}

	/**
	 * Longest substring Java Method
	 *
	 * @param string1 - the string from where we need to search
	 * @param string2 - the string to search
	 *
	 * @return an array with the first element as index and second element as the length of longest sub string starting from that index .
	 *         <p>
	 *         If there is no common sub string returns index as -1
	 **/
	public static int[] longestSubstring(String string1, String string2)
	{
		// Holds the longest common run found so far, taken from the lowercased string1.
		StringBuilder sb = new StringBuilder();

		string1 = string1.toLowerCase();
		string2 = string2.toLowerCase();

		int len1 = string1.length();
		int len2 = string2.length();

		// tab[i][j] is the length of the common run ending at string1[i] and string2[j]; the
		// comparison ignores case because both inputs are lowercased.
		int[][] tab = new int[len1][len2];

		int length = 0, old_i = 0;

		for (int i = 0; i < string1.length(); i++)
		{
			for (int j = 0; j < string2.length(); j++)
			{
				if (string1.charAt(i) == string2.charAt(j))
				{
					// A run on the first row or column cannot extend an earlier diagonal, so it
					// starts at 1.
					if ((i == 0) || (j == 0))
					{
						tab[i][j] = 1;
					}
					else
					{
						tab[i][j] = 1 + tab[i - 1][j - 1];
					}

					if (tab[i][j] > length)
					{
						length = tab[i][j];
						// Only a strictly longer run updates the result, so among runs of equal
						// length the first one found wins.
						int start = i - tab[i][j] + 1;

						// If the new best run starts where the old one did, it is the old run plus
						// one character, so that character is appended; otherwise the whole run is
						// copied from string1.
						if (old_i == start)
						{
							sb.append(string1.charAt(i));
						}
						else
						{
							sb = new StringBuilder();
							sb.append(string1.substring(start, i + 1));
							old_i = start;
						}
					}
				}
			}
		}

		// The index comes from indexOf on the lowercased string1, so it is the first place the run
		// occurs; for "Kaffeemaschine" and "MASCH" the result is {6, 5}.
		return new int[] { string1.indexOf(sb.toString()), sb.length() };

	}

	/**
	 * Switches the search bar and bar-code backgrounds between the enlarged style, inset only at
	 * the bottom, and the normal style, inset equally at top and bottom.
	 */
	public void adjustSearchBar(boolean shouldEnlarge)
	{
		if (shouldEnlarge)
		{
			LayerDrawable backgroundSearchBarDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.background_search_bar);

			LayerDrawable backgroundBarCodeDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.bar_code_bg);

			if (backgroundSearchBarDrawable != null && backgroundBarCodeDrawable != null)
			{
				// Insets layer 1, so both drawables need at least two layers; the inner view
				// margins are adjusted to match.
				backgroundSearchBarDrawable.setLayerInset(1, 0, 0, 0, (int) getResources().getDimension(R.dimen.medium));

				backgroundBarCodeDrawable.setLayerInset(1, 0, 0, 0, (int) getResources().getDimension(R.dimen.medium));

				searchView.setBackgroundDrawable(backgroundSearchBarDrawable);

				barCodeContainer.setBackgroundDrawable(backgroundBarCodeDrawable);

				((LinearLayout.LayoutParams) ((LinearLayout) barCodeContainer).getChildAt(0).getLayoutParams()).setMargins(0, (int) getResources().getDimension(R.dimen.miniPlusMinus), 0, 0);

				((RelativeLayout.LayoutParams) searchHintText.getLayoutParams()).setMargins(0, Utility.dpToPixel(8), 0, 0);
			}

			searchView.setPadding(searchView.getPaddingLeft(), searchView.getPaddingTop(), searchView.getPaddingRight(), (int) getResources().getDimension(R.dimen.smallPlus));

			searchView.invalidate();
		}
		else
		{
			LayerDrawable backgroundSearchBarDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.background_search_bar);

			LayerDrawable backgroundBarCodeDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.bar_code_bg);

			if (backgroundSearchBarDrawable != null && backgroundBarCodeDrawable != null)
			{
				// The normal style uses the small dimension at top and bottom; the bottom padding
				// set below is smaller than in the enlarged style.
				backgroundSearchBarDrawable.setLayerInset(1, 0, (int) getResources().getDimension(R.dimen.small), 0, (int) getResources().getDimension(R.dimen.small));

				backgroundBarCodeDrawable.setLayerInset(1, 0, (int) getResources().getDimension(R.dimen.small), 0, (int) getResources().getDimension(R.dimen.small));

				searchView.setBackgroundDrawable(backgroundSearchBarDrawable);

				barCodeContainer.setBackgroundDrawable(backgroundBarCodeDrawable);

				((LinearLayout.LayoutParams) ((LinearLayout) barCodeContainer).getChildAt(0).getLayoutParams()).setMargins(0, (int) getResources().getDimension(R.dimen.smallPlus), 0, 0);

				((RelativeLayout.LayoutParams) searchHintText.getLayoutParams()).setMargins(0, Utility.dpToPixel(12), 0, 0);
			}

			searchView.setPadding(searchView.getPaddingLeft(), searchView.getPaddingTop(), searchView.getPaddingRight(), (int) getResources().getDimension(R.dimen.miniPlusMinus));

		}
	}

	/**
	 * Shows the filled icon when the watch list holds products and the empty one otherwise.
	 */
	public void setWatchListIcon()
	{
		ImageView watchListIcon = (ImageView) getView().findViewById(R.id.watchListIcon);

		WatchList list = WatchList.getInstance(getContext());

		if (list.hasWatchedProducts())
		{
			watchListIcon.setImageDrawable(getResources().getDrawable(R.drawable.watchlist_topbar_icon_filled, null));
		}
		else
		{
			watchListIcon.setImageDrawable(getResources().getDrawable(R.drawable.watchlist_topbar_icon, null));
		}
	}

	/**
	 * Decides whether the watch-list icon may show alongside the search icon.
	 */
	private boolean shouldShowWatchListIcon()
	{
		float width = Utility.getDpWidth(getActivity());

		Log.i(getClass().getName(), "dpWidth: " + width);

		// Screens at least 480 dp wide always have room for the icon.
		if (width >= 480)
		{
			return true;
		}
		else
		{
			View searchIcon = getView().findViewById(R.id.searchIcon);

			if (searchIcon == null) return true;


			// On narrower screens the icon shows only when the search icon is not visible; for
			// example at 360 dp with the search icon visible the result is false.
			return searchIcon.getVisibility() != View.VISIBLE;
		}
	}

	@Override
	public void watchListEntryRemoved(Long id)
	{
		setWatchListIcon();
	}

	@Override
	public void watchListEntryAdded(Long id)
	{
		setWatchListIcon();
	}

	@Override
	public void watchListEntriesChanged()
	{
		setWatchListIcon();
	}

	/**
	 * Target-price events do not change the icon, so these callbacks do nothing.
	 */
	@Override
	public void targetPriceChanged(Long id)
	{

	}

	@Override
	public void targetPriceDeleted(Long id)
	{

	}
}
