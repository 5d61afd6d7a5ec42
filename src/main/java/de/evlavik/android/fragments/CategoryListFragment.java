/*
 * Shows a category tree as a flat list whose first row always opens the watch list. Top categories
 * are fetched through DataFetchUtility into myCatList, after a placeholder entry at index 0. Each
 * result arrives in DataCompletion, which stores it and asks the adapter to refresh on the UI
 * thread. The adapter flattens the tree by asking Utility how many rows each top category
 * currently takes, so expanding a category (and fetching its subcategories the first time) changes
 * the row count. Leaf rows open the search page for that category. On resume, an index stored in
 * the arguments expands that top category and collapses the others while rows are drawn.
 */
package de.evlavik.android.fragments;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.evlavik.android.MainControllerActivity;
import de.evlavik.android.R;
import de.evlavik.android.interfaces.CategoryListCompletion;
import de.evlavik.android.models.Category;
import de.evlavik.android.utilities.DataFetchUtility;
import de.evlavik.android.utilities.Utility;
import de.evlavik.android.utilities.enums.ERROR_CODES;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CategoryListFragment extends Fragment
{

    TextView header;

    final String SCREEN_NAME = "CATEGORY SCREEN";

    ListView listView;

    LayoutInflater inflater;

    /**
     * Icons for top-level rows, indexed by position in myCatList; entry 0 is used for the
     * watch-list row.
     */
    private int[] catImageArr;

    /**
     * Stays false until getView has run once, so onResume reads the stored selection only when
     * rows have already been drawn.
     */
    private AtomicBoolean onceCreated = new AtomicBoolean(false);

    /**
     * Index into myCatList of the top category to expand on resume; -1 means no pending selection.
     */
    int selectedIndex = -1;

    /**
     * Receives fetch results for the top level (null parent) and for single categories; every path
     * updates the shared myCatList tree and then refreshes the adapter.
     */
    private class DataCompletion implements CategoryListCompletion
    {
        @Override
        public void complete(final List<Category> results)
        {
            // If the fragment is detached when results arrive, they are dropped and
            // dataLoadComplete stays false.
            if (getActivity() == null)
                return;
            myCatList.addAll(results);
            updateListView();
            // Set only after the data is stored, so toggle clicks are accepted only once a load
            // has finished.
            dataLoadComplete.set(true);
        }

        @Override
        public void complete(Category parent, final List<Category> allSubCategories)
        {
            if (getActivity() == null)
                return;
            // Hanging the children on the parent is enough for the adapter to show them, because
            // row counts are computed from the tree on every call.
            parent.setSubcategory(allSubCategories);
            updateListView();
            dataLoadComplete.set(true);
        }

        @Override
        public void error(long categoryId, ERROR_CODES errorCode)
        {
            // The failure is logged before the detach check, so it is recorded even when no dialog
            // can be shown.
            Utility.logGoogleAnalyticsEvent("Subcategory fetch unsuccessful", "ERRORS",
                    "NETWORK_CALL_FAILED", null, "CATEGORY SCREEN",
                    getActivity());
            if (getActivity() == null)
                return;
            ((MainControllerActivity) getActivity()).alertDialogBox(errorCode);
        }
    }

    private List<Category> myCatList = new ArrayList<Category>();

    /**
     * Position in myCatList of the next top category that the selection pass compares; it starts
     * at 1 to skip the placeholder.
     */
    int count = 1;

    private AtomicBoolean dataLoadComplete = new AtomicBoolean(false);

    /**
     * An empty argument bundle is set up front, so getArguments() in onResume returns a bundle
     * unless the caller replaces it.
     */
    public CategoryListFragment()
    {
        super();
        Bundle bundle = new Bundle();
        setArguments(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The base Fragment returns null here, so the layout is inflated below.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        this.inflater = inflater;
        if (view == null)
        {
            view = inflater.inflate(R.layout.activity_category_list, container, false);
        }

        listView = (ListView) view.findViewById(R.id.categoryList);
        header = (TextView) view.findViewById(R.id.header);

        View bannerImg = view.findViewById(R.id.bannerImg);

        // Tapping the banner closes the side menu and returns to the home page.
        bannerImg.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (getActivity() != null)
                {
                    ((MainControllerActivity) getActivity()).toggleHamburgerMenu(false);
                    ((MainControllerActivity) getActivity()).popToHomePage();

                }
            }
        });
        if (getActivity() != null)
        {
            Typeface custom_font = Typeface.createFromAsset(getActivity().getAssets(),
                    getResources().getString(R.string.fontRobotoLight));

            header.setTypeface(custom_font);
        }

        // Placeholder at index 0 that stands for the watch list row; fetched top categories are
        // appended after it. A recreated view keeps the list and its placeholder.
        if (myCatList.isEmpty())
        {
            myCatList.add(new Category("dummy", Long.valueOf(-1), "dummy", false, null));
        }

        listView.setAdapter(new CategoryListAdapter(myCatList));
        // Dividers are turned off on older platform versions.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            listView.setDividerHeight(0);
        }

        catImageArr = new int[] { R.drawable.ic_watchlist_menu_icon, R.drawable.ic_computer, R.drawable.ic_telefon,
                R.drawable.ic_hifi, R.drawable.ic_tv, R.drawable.ic_haushalt, R.drawable.ic_freizeit,
                R.drawable.ic_sonstiges };
        // The top level is fetched only while the list holds just the placeholder, which covers
        // the first creation and any earlier fetch that returned nothing; a null parent requests
        // the top categories.
        if ((myCatList == null) || (myCatList.size() == 1))
        {
            DataFetchUtility.getOnlySubCategoryForCategory(null, new DataCompletion());
        }

        return view;
    }

    /**
     * notifyDataSetChanged is posted to the UI thread so it can be called from the fetch
     * callbacks; nothing happens while the fragment is detached.
     */
    public void updateListView()
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();

                }
            });
        }
    }

    public void scrollToTop()
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    listView.smoothScrollToPosition(0);
                }
            });
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        scrollToTop();
        updateListView();
        // The selection is read only if rows were drawn before; on the very first resume the
        // stored index is ignored.
        if (onceCreated.get())
        {
            Bundle bundle = getArguments();
            // A missing key selects nothing; adding 1 skips the placeholder, so index 0 selects
            // the first real top category.
            int i = bundle.getInt("selectedIndex");
            Log.i(this.getClass().getName(), "Selected Index is: " + i);
            selectedIndex = bundle.containsKey("selectedIndex") ? i + 1 : -1;
        }
        // Restarts the selection pass at the first real top category on every resume.
        count = 1;
    }

    private class CategoryListAdapter extends BaseAdapter
    {

        private List<Category> categoryList;

        public CategoryListAdapter(List<Category> categoryList)
        {
            this.categoryList = categoryList;
        }

        /**
         * Sums the rows of every top category at its current expansion; for example, counts of 1,
         * 3 and 1 give 5. When the sum is 0, 1 is returned so that a loading row appears.
         */
        @Override
        public int getCount()
        {

            int count = 0;
            for (Category topCategory : categoryList)
            {
                count += Utility.getRowCountForCategory(topCategory);
            }
            return (count == 0) ? 1 : count;
        }

        @Override
        public Category getItem(int position)
        {
            // Walks the top categories, subtracting each one's row count until the position falls
            // inside one. With counts 1, 3 and 1, position 3 skips the first (3 becomes 2) and
            // returns row 2 of the second category. A position past the end returns null, which
            // marks the loading row.
            for (Category topCategory : categoryList)
            {
                int rowCount = Utility.getRowCountForCategory(topCategory);

                if (position >= rowCount)
                {
                    position -= rowCount;
                    continue;
                }

                return Utility.getCategoryAtPosition(topCategory, position);

            }
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        /**
         * Null items (loading rows) get their own view type, so recycled views are handed back
         * only to rows of the same kind.
         */
        @Override
        public int getItemViewType(int position)
        {
            return getItem(position) != null ? 0 : 1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Row 0 is always freshly inflated as the watch-list row and ignores convertView;
            // tapping it opens the watch list, closes the menu and resumes the navigation bar
            // fragment.
            if (position == 0)
            {
                View view = inflater.inflate(R.layout.row_pattern_category_level, null);
                TextView titleText;
                ImageView cat_IV, separatorIV;
                titleText = (TextView) view.findViewById(R.id.titleText);
                cat_IV = (ImageView) view.findViewById(R.id.cat_IV);
                separatorIV = (ImageView) view.findViewById(R.id.separatorIV);
                titleText.setText("Merkliste");
                cat_IV.setImageDrawable(getResources().getDrawable(catImageArr[0]));
                cat_IV.setVisibility(View.VISIBLE);
                separatorIV.setVisibility(View.VISIBLE);
                View rowheader = view.findViewById(R.id.rowheader);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) rowheader.getLayoutParams();
                lp.leftMargin = Utility.dpToPixel(10);
                rowheader.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ((MainControllerActivity) getActivity()).insertFragment(WatchListFragment.class, new Bundle());
                        ((MainControllerActivity) getActivity()).toggleHamburgerMenu(false);
                        getFragmentManager()
                                .findFragmentByTag("NAVIGATION_BAR_FRAGMENT").onResume();
                    }
                });
                return view;
            }

            final Category category = getItem(position);
            View view;
            if (convertView == null)
            {
                // Without a view to reuse, a null item gets the loading layout; with one, the
                // reused view is returned unchanged.
                if (category == null)
                    return inflater.inflate(R.layout.load_layout, null);
                view = inflater.inflate(R.layout.row_pattern_category_level, null);
            }
            else
            {
                view = convertView;
            }

            if (category == null)
                return view;

          
            
            TextView titleText;
            ImageView toggleButton;
            ImageView cat_IV, separatorIV;
            titleText = (TextView) view.findViewById(R.id.titleText);
            toggleButton = (ImageView) view.findViewById(R.id.image);
            cat_IV = (ImageView) view.findViewById(R.id.cat_IV);
            separatorIV = (ImageView) view.findViewById(R.id.separatorIV);
            View rowheader = view.findViewById(R.id.rowheader);

            // Each drawn row advances the selection pass by one top category. If that category's
            // query matches the selected one (ignoring case), the selected category is expanded
            // and, if needed, its subcategories are fetched. Otherwise the compared category is
            // collapsed.
            if (selectedIndex != -1)
            {
                Category categorySelected = categoryList.get(selectedIndex);
                Log.i(this.getClass().getName(), "Selected Category is: " + categorySelected.getName());

                Category categoryUnselected = categoryList.get(count);
                Log.i(this.getClass().getName(), "Unselected Category is: " + categoryUnselected.getName());
                if ((categorySelected != null) && (categoryUnselected != null) && (categorySelected.getQuery() != null)
                        && (categorySelected.getQuery().equalsIgnoreCase(categoryUnselected.getQuery())))
                {
                    if (!categorySelected.getIsExpanded())
                    {
                        Utility.logGoogleAnalyticsEvent("Category Used : " + categorySelected.getName(),
                                "CATEGORIES", "TOGGLE_BUTTON", 0l,
                                "CATEGORY SCREEN", getActivity());

                        categorySelected.setIsExpanded(!categorySelected.getIsExpanded());
                        if (categorySelected.getSubcategory() == null)
                        {
                            DataFetchUtility.getOnlySubCategoryForCategory(categorySelected, new DataCompletion());
                        }
                        updateListView();
                    }
                }
                else
                {
                    if (categoryUnselected.getIsExpanded())
                    {
                        categoryUnselected.setIsExpanded(!categoryUnselected.getIsExpanded());
                        updateListView();
                    }

                }
                // When count reaches the list size, every top category has been compared and the
                // selection is cleared, so later redraws skip this block.
                count++;
                if (count == categoryList.size())
                {
                    selectedIndex = -1;
                }
            }
            /* Changing margin of rowheader according to category Level (complete row is indented) */
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) rowheader.getLayoutParams();
            // Indentation grows by 50 dp per level: level 1 gives 10 dp, level 2 gives 60 dp and
            // level 3 gives 110 dp.
            lp.leftMargin = Utility.dpToPixel(category.getLevel() * 50 - 40);
            view.forceLayout();
            titleText.setText(category.getName());
            titleText.setTextColor(Utility.getColorFromAttribute(getActivity(),R.attr.text_color_4));
            titleText.setTypeface(Typeface.SERIF, Typeface.NORMAL);
            // if it is a top level category then it gets an icon
            if (category.getLevel() == 1)
            {
                cat_IV.setVisibility(View.VISIBLE);
                separatorIV.setVisibility(View.VISIBLE);
                // Because the placeholder sits at index 0, the first real top category gets
                // catImageArr[1].
                int index = categoryList.indexOf(category);
                cat_IV.setImageDrawable(getResources().getDrawable(catImageArr[index]));
            }
            else
            {
                cat_IV.setVisibility(View.GONE);
                separatorIV.setVisibility(View.GONE);

            }
            // if it is not a leaf then add a toggle button and style the toggle button
            if (!category.getLeaf())
            {
                if (category.getIsExpanded())
                {
                    Drawable toggleDrawable = getResources().getDrawable(R.drawable.minus);

                    if (category.getLevel() == 1)
                    {
                        titleText.setTextColor(Utility.getColorFromAttribute(getActivity(),R.attr.text_color_9));
                        titleText.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    }
                    else
                    {
                        titleText.setTextColor(Utility.getColorFromAttribute(getActivity(),R.attr.text_color_9));
                    }

                    if (toggleDrawable != null)
                    {
                        toggleDrawable.setColorFilter(Utility.getColorFromAttribute(getActivity(),R.attr.bg_color_11), PorterDuff.Mode.SRC_ATOP);
                    }
                    toggleButton.setImageDrawable(toggleDrawable);
                }
                else
                {
                    Drawable toggleDrawable = getResources().getDrawable(R.drawable.plus);
                    titleText.setTextColor(Utility.getColorFromAttribute(getActivity(),R.attr.text_color_4));
                    titleText.setTypeface(Typeface.SERIF, Typeface.NORMAL);
                    if (toggleDrawable != null)
                    {
                        toggleDrawable.setColorFilter(Utility.getColorFromAttribute(getActivity(),R.attr.bg_color_11), PorterDuff.Mode.SRC_ATOP);
                    }
                    toggleButton.setImageDrawable(toggleDrawable);
                }

                // The listener captures the row's category at bind time, because recycled views
                // get a new listener on every bind.
                rowheader.setOnClickListener(new View.OnClickListener()
                {
                    private final Category data = category;

                    @Override
                    public void onClick(View v)
                    {
                        // Toggles are ignored until the first load has completed. The first time a
                        // category is expanded, its subcategories are fetched. The list refreshes
                        // at once and again when the results arrive.
                        if (dataLoadComplete.get())
                        {
                            // Toggling the expanded/collapsed state
                            data.setIsExpanded(!data.getIsExpanded());

                            if (data.getSubcategory() == null)
                            {
                                DataFetchUtility.getOnlySubCategoryForCategory(data, new DataCompletion());
                            }
                            updateListView();

                        }
                    }
                });
            }
            else
            {
                toggleButton.setImageDrawable(null);
                // A leaf click logs the leaf and up to two ancestors, then opens the phone or
                // tablet search page with the category serialized into the bundle. It also closes
                // the menu and resumes the navigation bar fragment.
                rowheader.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Utility.logGoogleAnalyticsEvent("Supersubcategory Used : " + category.getName(),
                                "CATEGORIES", "CLICK", 0l,
                                "CATEGORY SCREEN", getActivity());
                        if (category.getParent() != null)
                        {
                            Utility.logGoogleAnalyticsEvent("Subcategory Used : " + category.getParent().getName(),
                                    "CATEGORIES", "CLICK", 0l,
                                    "CATEGORY SCREEN", getActivity());
                            if (category.getParent().getParent() != null)
                            {
                                Utility.logGoogleAnalyticsEvent("Category Used : " + category.getParent().getParent().getName(),
                                        "CATEGORIES", "TOGGLE_BUTTON", 0l,
                                        "CATEGORY SCREEN", getActivity());
                            }
                        }
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("category", category);
                        if (getActivity() != null)
                        {
                            if (Utility.isTablet())
                            
                                ((MainControllerActivity) getActivity()).insertFragment(SearchPageFragmentTablet.class,
                                        bundle);
                            else
                                ((MainControllerActivity) getActivity()).insertFragment(SearchPageFragment.class,
                                        bundle);
                            ((MainControllerActivity) getActivity()).toggleHamburgerMenu(false);

                            getFragmentManager().findFragmentByTag("NAVIGATION_BAR_FRAGMENT")
                                    .onResume();
                        }
                    }
                });
            }
            // Marks that rows have been drawn, which enables the selection handling in later
            // onResume calls.
            onceCreated.set(true);
            return view;
        }
    }
}
