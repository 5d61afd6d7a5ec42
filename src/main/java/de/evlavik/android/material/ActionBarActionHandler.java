/*
 * Wires a toolbar SearchView, a suggestion popup and a home button for the activity that builds
 * it. Typing drives onQueryTextChange: text of up to two characters lists local search history,
 * and longer text asks DataFetchUtility for remote suggestions, whose callback class fills the
 * same list the inner adapter renders. Submitting, or tapping a row, stores the query in history
 * and starts the phone or tablet search page with a Category in the extras. The static
 * lastSubmittedQuery is shared by every instance, so a handler built in a new activity shows the
 * last query in its collapsed SearchView.
 */
package de.evlavik.android.material;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.evlavik.android.R;
import de.evlavik.android.interfaces.ISearchSuggestionCompletion;
import de.evlavik.android.utilities.DataFetchUtility;
import de.evlavik.android.utilities.Utility;
import de.evlavik.android.utilities.enums.ERROR_CODES;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ActionBarActionHandler implements SearchView.OnQueryTextListener {

    /**
     * Store the query entered in the search textbox
     */
    private static String lastSubmittedQuery;
    private SearchView searchView;
    private AppCompatActivity context;
    /**
     * Popup root that holds the suggestion ListView; it is set only when configure gets a non-null
     * SearchView and popup, and showPopup and outSideClick read it.
     */
    private View searchLayout;
    private SearchSuggestionComplete srchSugComplete = new SearchSuggestionComplete();
    private SearchSuggestionAdapter srchSugAdapter = new SearchSuggestionAdapter();
    /**
     * Rows the adapter shows; history lookups and suggestion callbacks replace the whole list, and
     * the delete handlers in getView change it in place.
     */
    private List<String> searchHistoryList = new ArrayList<>();
    /**
     * True while the rows come from local history, which turns on the delete icons and the
     * clear-all row; it is set to false as soon as a remote suggestion fetch starts.
     */
    private boolean isSearchHistoryPrompt;

    /**
     * Screen label passed to the analytics event logged when a suggestion row is clicked.
     */
    final String SCREEN_NAME = "NAVIGATION BAR";

    public ActionBarActionHandler(AppCompatActivity context, View popupView,
                                  android.support.v7.widget.SearchView searchView, View home) {
        // The context must be stored before configure runs, because the home click listener and
        // the adapter's inflation read this field.
        this.context = context;
        configure(searchView, popupView, home);
    }

    /**
     * Configure components of ActionBar
     */
    public void configure(android.support.v7.widget.SearchView searchView, View popupView, View home) {
        // A null SearchView or popup skips all search wiring, so a caller can pass nulls to get
        // only the home button behaviour, as the barcode scanner activity does.
        if (searchView != null && popupView != null) {

            // Initialing Objects
            this.searchView = searchView;

            EditText searchTextView = (EditText) searchView
                    .findViewById(R.id.search_src_text);

            try {
                // Reflection writes 0 into TextView's private cursor drawable resource field of
                // the search text box; any failure, such as a missing field or denied access, is
                // only printed, so the rest of configure still runs.
                Field mCursorDrawableRes = TextView.class
                        .getDeclaredField("mCursorDrawableRes");
                mCursorDrawableRes.setAccessible(true);
                mCursorDrawableRes.set(searchTextView, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This must run after searchView is assigned above. It restores the query shared from
            // an earlier handler, so "milk" submitted in one activity shows as the collapsed text
            // in the next.
            iconifySavingText(lastSubmittedQuery);

            this.searchView.setQueryHint("Search");
            this.searchView.setOnQueryTextListener(this);
            this.searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopup(true);
                }
            });
            this.searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    showPopup(false);
                    // Returning false lets SearchView go on with its default close handling after
                    // the popup is hidden.
                    return false;
                }
            });
            this.searchLayout = popupView;
            ((ListView) searchLayout.findViewById(R.id.search_sugg_list_view))
                    .setAdapter(srchSugAdapter);

            // A tap on the popup background outside the list hides the popup and collapses the
            // SearchView, keeping whatever text was typed.
            popupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    outSideClick();
                }
            });
        }

        if (home != null) {
            home.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, MainControllerActivityNew.class);
                    // With CLEAR_TOP, if the main controller activity is already in the task, the
                    // activities above it are finished and it comes to the front instead of being
                    // stacked again.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }
            });

        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Collapsing first stores the submitted text in the shared static field, so the collapsed
        // view keeps showing it.
        iconifySavingText(query);
        Utility.saveToSearchHistoryTable(query);
        // The query goes into the Category both as plain text and as a "search=" string, for
        // example "tv" becomes "search=tv".
        de.evlavik.android.models.Category category = new de.evlavik.android.models.Category("key", 0L, query, true, "search=" + query);

        final Bundle categoryData = new Bundle();
        categoryData.putSerializable("category", category);
        // Tablets get the tablet search page and every other device gets the phone page; both
        // receive the same "category" extra.
        if (Utility.isTablet()) {
            Intent myIntent = new Intent(context, SearchPageTabletActivityNew.class);
            myIntent.putExtras(categoryData);
            context.startActivity(myIntent);
        } else {
            Intent myIntent = new Intent(context, SearchPageActivityNew.class);
            myIntent.putExtras(categoryData);
            context.startActivity(myIntent);
        }

        // Returning true tells SearchView that the submit was handled here.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Three or more characters use remote suggestions, and shorter text uses history: "ab"
        // lists matching history, while "abc" starts a fetch. The list is left unchanged until the
        // fetch callback arrives.
        if (newText.length() > 2) {
            isSearchHistoryPrompt = false;
            // newText is passed twice, once as the query and once to be handed back to the
            // callback as the highlight string, so each result is highlighted against the text
            // that requested it.
            DataFetchUtility.getSearchSuggestion(newText, srchSugComplete,
                    newText);
        } else {
            searchHistoryList = Utility
                    .fetchResultsFromSearchHistory(newText);
            // The clear-all row is added only when there is some history, and getView recognises
            // it by this exact text.
            if (!searchHistoryList.isEmpty()) {
                searchHistoryList.add("Suchverlauf löschen");
            }
            // Unlike the remote path, this path refreshes the adapter at once, on the calling
            // thread.
            srchSugAdapter.highLightedString = newText;
            isSearchHistoryPrompt = true;
            srchSugAdapter.notifyDataSetChanged();
        }
        return true;
    }

    /**
     * Find longest common substring of string1 and string2 (case-insensitive).
     * Return index of the longest substring in string1 and its length.
     *
     * @param a string 1
     * @param b string 2
     * @return index and Substring length
     */
    public static int[] longestSubstring(String a, String b) {
        // sb holds the current best run, copied from the lowercased a, so the later indexOf
        // searches in the same lowercased string.
        StringBuilder sb = new StringBuilder();
        int[] dim = new int[2];
        a = a.toLowerCase();
        b = b.toLowerCase();
        dim[0] = a.length();
        dim[1] = b.length();
        // num[i][j] is the length of the common run ending at a[i] and b[j]. If a or b is empty,
        // the table has no cells, the loops do nothing and the result is {0, 0}. The table uses
        // memory proportional to both lengths multiplied.
        int[][] num = new int[dim[0]][dim[1]];
        int maxlen = 0;
        int lastSubsBegin = 0;

        for (int i = 0; i < a.length(); i++) {
            for (int j = 0; j < b.length(); j++) {
                if (a.charAt(i) == b.charAt(j)) {
                    // In the first row or column there is no diagonal cell before this one, so a
                    // match starts a run of 1.
                    if ((i == 0) || (j == 0)) {
                        num[i][j] = 1;
                    } else {
                        num[i][j] = 1 + num[i - 1][j - 1];
                    }

                    // maxlen grows by at most one at a time, because num[i][j] is at most one more
                    // than a cell filled earlier.
                    if (num[i][j] > maxlen) {
                        maxlen = num[i][j];
                        // generate substring from str1 => i
                        int thisSubsBegin = i - num[i][j] + 1;
                        // The same start as the previous best means the run has just grown by this
                        // character; a different start replaces sb with the new run.
                        if (lastSubsBegin == thisSubsBegin) {
                            sb.append(a.charAt(i));
                        } else {
                            lastSubsBegin = thisSubsBegin;
                            sb = new StringBuilder();
                            sb.append(a.substring(lastSubsBegin, i + 1));
                        }
                    }
                }
            }
        }
        // Example: a "Apple", b "pl". 'p' at i=1 gives sb "p". Then 'l' at i=3 extends the
        // diagonal to 2 with start 2, so sb becomes "pl". indexOf("pl") in "apple" is 2, and the
        // result is {2, 2}.
        return new int[]{a.indexOf(sb.toString()), sb.length()};
    }

    /**
     * Show/Hide Popup
     *
     * @param show boolean to determine display or hide
     */
    public void showPopup(boolean show) {
        if (show)
            searchLayout.setVisibility(View.VISIBLE);
        else
            searchLayout.setVisibility(View.GONE);
    }

    /**
     * OutSide click to hide popup.
     */
    public void outSideClick() {
        searchLayout.setVisibility(View.GONE);
        // The SearchView collapses with whatever is typed, so unsubmitted text also becomes the
        // shared last query.
        iconifySavingText(searchView.getQuery().toString());
    }

    /**
     * IconifySavingText.
     *
     * @param text set query
     */
    private void iconifySavingText(String text) {
        lastSubmittedQuery = text;
        // The query is emptied before setIconified(true), because SearchView's close handling
        // clears non-empty text instead of collapsing the view.
        searchView.setQuery("", false);
        searchView.setIconified(true);
        // Passing false only sets the text without submitting, so onQueryTextSubmit is not entered
        // again.
        searchView.setQuery(lastSubmittedQuery, false);
    }

    /**
     * Receives the result of the asynchronous suggestion fetch started in onQueryTextChange.
     */
    private class SearchSuggestionComplete implements
            ISearchSuggestionCompletion {

        /**
         * On Search Compete
         */
        @Override
        public void searchSuggestionComplete(List<String> list,
                                             final String highLightString) {
            // The list is swapped on the thread that calls back, while the adapter refresh is
            // posted to the UI thread.
            searchHistoryList = list;
            context.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The echoed text becomes the highlight string for every row in this result.
                    srchSugAdapter.highLightedString = highLightString;
                    srchSugAdapter.notifyDataSetChanged();

                }
            });

        }

        /**
         * On Search Fail
         */
        @Override
        public void searchSuggestionFail(ERROR_CODES error_code) {

            context.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // On failure the rows are emptied, so the list shows nothing rather than rows
                    // left over from earlier.
                    searchHistoryList.clear();
                    srchSugAdapter.notifyDataSetChanged();
                }
            });

        }

    }

    /**
     * Renders searchHistoryList rows in one of three styles: scanned codes, history rows with
     * delete icons, or remote suggestions with a search icon.
     */
    private class SearchSuggestionAdapter extends BaseAdapter {

        String highLightedString;

        @Override
        public int getCount() {
            return searchHistoryList.size();
        }

        @Override
        public Object getItem(int position) {
            // Items and ids are not exposed; getView and the click handlers read searchHistoryList
            // by position directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                            final ViewGroup parent) {
            View view = convertView;
            // Recycled rows are reused as they are, so every listener and icon below is set again
            // on each bind.
            if (view == null) {
                if (context != null) {
                    view = context
                            .getLayoutInflater()
                            .inflate(R.layout.search_suggestion_layout, null);
                    // Fixes each new row at 40 dp high and the full width of the list.
                    view.setLayoutParams(new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, Utility.dpToPixel(40)));
                }
            }

            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            TextView suggestionText = (TextView) view
                    .findViewById(R.id.suggestionText);
            final String query = searchHistoryList.get(position);

            suggestionText.setTextColor(Utility
                    .getColorFromAttribute(context, R.attr.text_color_1));

            // find suggestion list or result text.
            imageView.setVisibility(View.VISIBLE);
            // "@@@_" marks entries saved by the barcode scanner's processResult; those rows show
            // the code icon and no highlight.
            if (query.startsWith("@@@_")) {
                imageView.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.codeicon));
                // Code rows have no delete action, and a recycled view may still carry one from an
                // earlier row, so the listener is cleared.
                imageView.setOnClickListener(null);
                // 4 is the length of the "@@@_" marker, so "@@@_4006" is shown as "4006".
                suggestionText.setText(query
                        .substring(4));
            } else {

                // Set current search clear option or search icon.
                if (isSearchHistoryPrompt) {
                    // The appended clear-all row gets its own colour and a click that wipes the
                    // whole history table and the list.
                    if (query.equals("Suchverlauf löschen")) {
                        suggestionText.setTextColor(Utility
                                .getColorFromAttribute(context,
                                        R.attr.text_color_4));

                        suggestionText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Utility.deleteAllFromSearchHistoryTable();
                                searchHistoryList.clear();
                                notifyDataSetChanged();
                            }
                        });
                        imageView.setVisibility(View.GONE);
                        suggestionText.setText(query);
                        // The early return keeps the generic click below from being attached,
                        // which would otherwise start a search for this row's text.
                        return view;
                    } else {
                        // In history mode the icon is a close mark that deletes just this row.
                        imageView.setImageDrawable(context
                                .getResources().getDrawable(
                                        R.drawable.ic_close));
                    }
                } else {
                    // Remote suggestions show a search icon, and their image click does nothing
                    // because isSearchHistoryPrompt is false.
                    imageView.setImageDrawable(context.getResources()
                            .getDrawable(R.drawable.search_icon));

                }

                // Remove item from search history list
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isSearchHistoryPrompt) {
                            Utility.deleteFromSearchHistoryTable(searchHistoryList.get(position));
                            searchHistoryList.remove(position);
                            // A size of 1 means only the clear-all row is left, so it is dropped
                            // too. Example: ["ab", "abc", clear-all] loses one row and then
                            // another, leaves only clear-all, and is emptied.
                            if (searchHistoryList.size() == 1) {
                                searchHistoryList.clear();
                            }
                            notifyDataSetChanged();
                        }
                    }
                });

                // Highlight longest substring match.
                Spannable span = new SpannableString(query);

                // For example, the query "Apple" with highlight "pl" gives {2, 2}, so characters 2
                // to 3 are coloured.
                int[] subStringIndex = longestSubstring(query, highLightedString);
                int index = subStringIndex[0];
                int length = subStringIndex[1];
                // This guards against -1 from indexOf, in which case the row is shown without
                // colour.
                if (index != -1) {
                    span.setSpan(new ForegroundColorSpan(Utility
                                    .getColorFromAttribute(context,
                                            R.attr.text_color_7)), index, index + length,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
                suggestionText.setText(span);
            }

            // Set listener on text item.
            suggestionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The check is needed because deletes may shrink the list after this row was
                    // bound, which would leave position out of range.
                    if (position < searchHistoryList.size()) {
                        String query = searchHistoryList.get(position);
                        Utility.logGoogleAnalyticsEvent("Search suggestion click", "SEARCHING", "CLICK", 0, SCREEN_NAME);
                        // The history entry keeps any "@@@_" marker, so a re-used code still shows
                        // as a code row; the search itself uses the stripped text.
                        Utility.saveToSearchHistoryTable(query);
                        if (query.startsWith("@@@_")) {
                            query = query
                                    .substring(4);
                        }
                        de.evlavik.android.models.Category category = new de.evlavik.android.models.Category("key", 0L, query, true, "search=" + query);

                        final Bundle categoryData = new Bundle();
                        categoryData.putSerializable("category", category);
                        // The SearchView collapses with the chosen text before the search page
                        // starts, matching the submit path.
                        iconifySavingText(query);

                        if (Utility.isTablet()) {

                            Intent myIntent = new Intent(context, SearchPageTabletActivityNew.class);
                            myIntent.putExtras(categoryData);
                            context.startActivity(myIntent);

                        } else {

                            Intent myIntent = new Intent(context, SearchPageActivityNew.class);
                            myIntent.putExtras(categoryData);
                            context.startActivity(myIntent);
                        }
                    }
                }
            });
            return view;
        }
    }
}
