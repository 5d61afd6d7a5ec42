/*
 * Shows the category tree in the navigation drawer as one flat list, expanding and collapsing
 * categories and opening the search screen for a chosen leaf. onCreateView asks DataFetchUtility
 * for the categories, and the DataCompletion callback fills the shared myCatList and refreshes the
 * adapter through updateListView. Expanding a category that has no subcategories yet starts
 * another fetch for that category. The adapter flattens myCatList into rows through Utility and
 * shows a progress row while nothing is countable. getView also walks a preselection passed in the
 * "selectedIndex" argument, which onResume reads once a row has been drawn, resetting the row
 * counter at the same time.
 */
package de.evlavik.android.material;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.evlavik.android.R;
import de.evlavik.android.interfaces.CategoryListCompletion;
import de.evlavik.android.models.Category;
import de.evlavik.android.utilities.DataFetchUtility;
import de.evlavik.android.utilities.Utility;
import de.evlavik.android.utilities.enums.ERROR_CODES;

import java.util.ArrayList;
import java.util.List;

public class CategoryListFragmentNew extends Fragment {

	/**
	 * Screen label passed as the last argument of every analytics event logged here.
	 */
	final String SCREEN_NAME = "CATEGORY SCREEN";
	
	ListView listView;
	
	LayoutInflater inflater;
	
	// Navigation Drawer Header Textview
	TextView header;

	// used to check if the view is created already
	boolean onceCreated = false;

	// when user selects a category from category preview screen, by drawing
	// layouts should automatically
	// set for every row in listview
	int selectedIndex = -1;

	/**
	 * The adapter holds this same list object, so appending to it and notifying the adapter is
	 * enough to show new rows.
	 */
	List<Category> myCatList = new ArrayList<Category>();

	// this counter is used specially for selection of category from category
	// screen
	int count = 0;
	
	/**
	 * Set only by the two DataCompletion success callbacks and never cleared; expand/collapse
	 * clicks do nothing until then.
	 */
	boolean dataLoadComplete = false;
	
	/**
	 * An empty argument bundle is set here so getArguments() in onResume is never null. A missing
	 * "selectedIndex" key then reads as -1, no selection.
	 */
	public CategoryListFragmentNew() {
		Bundle bundle = new Bundle();
		setArguments(bundle);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// The base Fragment may return no view, in which case the layout is inflated below.
    	View viewParent = super.onCreateView(inflater, container, savedInstanceState);
    	
    	this.inflater = inflater;
    	
    	if(viewParent == null) 
    		viewParent = inflater.inflate(R.layout.activity_category_list_new, container, false);
    	
    	listView = (ListView)viewParent.findViewById(R.id.categoryList);
    	
    	header = (TextView)viewParent.findViewById(R.id.header);
    	
    	listView.setAdapter(new CategoryListAdapter(myCatList));
    	
    	// Fetches only while the list is empty, so a view recreated for the same fragment instance
    	// reuses the loaded categories instead of appending them a second time.
    	if(myCatList == null || myCatList.size() == 0) {
    		DataFetchUtility.getOnlySubCategoryForCategory(null, new DataCompletion());
    	} 
    	
        return viewParent;
    }
    
    /**
     * Posts the adapter refresh through runOnUiThread so callbacks can call it from any thread; it
     * is skipped when the fragment is detached and getActivity() is null.
     */
    public void updateListView() {
    	if(getActivity() != null) {
    		getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
				}
			});
    	}    	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		updateListView();
		
		// onceCreated is set at the end of getView, so the preselection is read only after at
		// least one real row has been drawn.
		if(onceCreated) {
			
			selectedIndex = getArguments().getInt("selectedIndex", -1);
		}
		
		// this counter is used specially for selection of category from category screen
		count = 0;
	}
	
	
	/**
	 * Both success callbacks drop the result when the fragment is detached; on success they set
	 * dataLoadComplete, which unlocks expand/collapse clicks.
	 */
	private class DataCompletion implements CategoryListCompletion {

		@Override
		public void complete(List<Category> catList) {
			if (getActivity() != null) {
				// update top-level category list
				myCatList.addAll(catList);
				
				updateListView();
				
				dataLoadComplete = true;
			}
		}

		@Override
		public void complete(Category category, List<Category> catList) {
			if (getActivity() != null) {
				// update subcategories of the category clicked.
				category.setSubcategory(catList);
				
				updateListView();
				
				dataLoadComplete = true;
			}
		}

		@Override
		public void error(long category_id, ERROR_CODES errorCode) {
			// The analytics event is logged even when detached; only the alert dialog needs an
			// activity.
			Utility.logGoogleAnalyticsEvent("Subcategory fetch unsuccessful", "ERRORS", "NETWORK_CALL_FAILED", 0L, SCREEN_NAME);
			if (getActivity() != null) {
				UIUtil.alertDialogBox(errorCode, getActivity());
			}
		}
		
	}

	
    /**
     * Flattens the category list into rows; a null item means the progress placeholder row.
     */
    private class CategoryListAdapter extends BaseAdapter {
    	    	
    	List<Category> categoryList;

    	public CategoryListAdapter(List<Category> categoryList) {
			this.categoryList = categoryList;
		}

    	@Override
        public int getCount() {
    		// Sums each category's row count from Utility; a total of zero, as with an empty list,
    		// still reports 1 so the progress row can be shown.
    		int count = 0;
    		for(Category category : categoryList)
    			count += Utility.getRowCountForCategory(category);
        	return (count != 0 ? count : 1);
        }

        @Override
        public Category getItem(int position) {
        	// Walks the categories, subtracting each row count until the position falls inside
        	// one; with counts 3 and 2, position 4 skips the first (4 - 3 = 1) and returns row 1
        	// of the second.
        	for(Category category : categoryList) {
        		int catRowCount = Utility.getRowCountForCategory(category);
        		if(position < catRowCount)
        			return Utility.getCategoryAtPosition(category, position);
        		else
        			position -= catRowCount;
        	}
        	// A position past every category, such as the single placeholder row of an empty list,
        	// gives null.
        	return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
        	// Type 1 is the progress row and type 0 a category row, so a recycled convertView
        	// always matches the kind of row being drawn.
        	return getItem(position) == null ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
            final Category category = getItem(position);
            
            View rowView;
            if (convertView == null) {
            	if(category == null) {
            		// The progress row is built in code rather than inflated, as a centred
            		// ProgressBar inside a LinearLayout.
            		LinearLayout progressbarLayout = new LinearLayout(getActivity());
            		progressbarLayout.setLayoutParams(new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT));
            		progressbarLayout.setGravity(Gravity.CENTER);
            		progressbarLayout.addView(new ProgressBar(getActivity()));
            		return progressbarLayout;
            	}
            	else
        			rowView = inflater.inflate(R.layout.row_pattern_category_level, null);
            }
            else
            	rowView = convertView;
            
            // A recycled type-1 view is the LinearLayout built above, so the cast holds; its
            // content is replaced with a fresh ProgressBar.
            if(category == null) {
            	((LinearLayout)rowView).removeAllViews();
            	((LinearLayout)rowView).addView(new ProgressBar(getActivity()));
            	return rowView;
            }
            
            TextView name = (TextView)rowView.findViewById(R.id.titleText);
            
            ImageView image = (ImageView)rowView.findViewById(R.id.image);
            
            View headerView = rowView.findViewById(R.id.rowheader);
            
            final Category unSelectedCategory;

            /*
             *  LOGIC TO group highlight selected category
             *  consists of selected category in category preview screen, clicked from hamburger menu
             */
            
            Category unSelectedSonstiges = categoryList.get(categoryList.size() - 1);
            
            // While a preselection is pending, each drawn row compares the category at index count
            // with the selected one, by case-insensitive query.
            if(selectedIndex != -1) {
            	Category selectedCategory = categoryList.get(selectedIndex);

            	// unSelectedCategory represent the row which is not highlighted
                unSelectedCategory = categoryList.get(count);

                if(selectedCategory.getQuery().equalsIgnoreCase(unSelectedCategory.getQuery())) {
                	// Expands the selected category only if it is collapsed, fetching its
                	// subcategories when none are attached yet.
                	if(selectedCategory.getIsExpanded() == false) {
                		
                		Utility.logGoogleAnalyticsEvent("Category Used : " + selectedCategory.getName(), "CATEGORIES", "TOGGLE_BUTTON", 0L, SCREEN_NAME);
                		
                		selectedCategory.setIsExpanded(!selectedCategory.getIsExpanded());
                		
                		if(selectedCategory.getSubcategory() == null)
                					DataFetchUtility.getOnlySubCategoryForCategory(selectedCategory, new DataCompletion());
                		
                		updateListView();
                	}
                }
                else {
                	// if previously clicked row is expanded by clicking on (-) icon
                	if(unSelectedCategory.getIsExpanded()) {
                		unSelectedCategory.setIsExpanded(!unSelectedCategory.getIsExpanded());
                		
                		updateListView();
                	}
                	// if the last category (Sonstiges) is expanded
                	if(unSelectedSonstiges.getIsExpanded()) {
                		unSelectedSonstiges.setIsExpanded(!unSelectedSonstiges.getIsExpanded());
                		
                		updateListView();
                	}
                }
            	
            	count ++;
            	// With 4 categories, three drawn rows take count to 3, equal to size - 1, which
            	// ends the preselection walk.
            	if(count == categoryList.size() - 1) {
            		selectedIndex = -1;
            	}
            }

            ((ViewGroup.MarginLayoutParams)headerView.getLayoutParams()).leftMargin = Utility.dpToPixel(category.getLevel() * 40 - 20);
            
            // Requests a new layout pass so the changed margin is applied to a recycled row.
            rowView.forceLayout();
            
            name.setText(category.getName());
		       		 
            // Categories that are not leaves get a tinted minus or plus icon, depending on whether
            // they are expanded.
            if(category.getLeaf() == false) {
            	if(category.getIsExpanded()) {
            		Drawable toggleDrawable = getResources().getDrawable(R.drawable.minus);
	                toggleDrawable.setColorFilter(Utility.getColorFromAttribute(getActivity(), R.attr.bg_color_10), PorterDuff.Mode.SRC_ATOP);
            		image.setImageDrawable(toggleDrawable);
            	} else {
            		Drawable toggleDrawable = getResources().getDrawable(R.drawable.plus);
	                toggleDrawable.setColorFilter(Utility.getColorFromAttribute(getActivity(), R.attr.bg_color_1), PorterDuff.Mode.SRC_ATOP);
            		image.setImageDrawable(toggleDrawable);
            	}
            	
                headerView.setOnClickListener(new View.OnClickListener() {
                	
        			// Keeps the category drawn for this row, since a recycled row view gets a new
        			// listener on every redraw.
        			private final Category data = category;
        			
        			@Override
        			public void onClick(View v) {
        				if(dataLoadComplete == true) {
	        				data.setIsExpanded(!data.getIsExpanded());
	        				
	        				// Subcategories are fetched only the first time a category is toggled;
	        				// after that the attached list is reused.
	        				if(data.getSubcategory() == null)
	    								DataFetchUtility.getOnlySubCategoryForCategory(data, new DataCompletion());
	        				
	        				updateListView();
        				}
        			}
        		});
            } else {
            	// Leaves get no icon; a tap logs the leaf, its parent and grandparent, then opens
            	// the search screen.
            	image.setImageDrawable(null);
            	headerView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Utility.logGoogleAnalyticsEvent("Supersubcategory Used : " + category.getName(), "CATEGORIES", "CLICK", 0L, SCREEN_NAME);
						
						if(category.getParent() != null) {
							Utility.logGoogleAnalyticsEvent("Subcategory Used : " + category.getParent().getName(), "CATEGORIES", "CLICK", 0L, SCREEN_NAME);
							
							if(category.getParent().getParent() != null) 
								Utility.logGoogleAnalyticsEvent("Category Used : " + category.getParent().getParent().getName(), "CATEGORIES", "TOGGLE_BUTTON", 0L, SCREEN_NAME);
						}
						
						Bundle bundle = new Bundle();
						
						bundle.putSerializable("category", category);
						
						if(getActivity() != null) {
							((HomeFragmentCallbackListener)getActivity()).closeNavigationDrawer();
							
							// Tablets get SearchPageTabletActivityNew and phones
							// SearchPageActivityNew, both receiving the category in the extras.
							if (Utility.isTablet()) {
								Intent myIntent = new Intent(getActivity(), SearchPageTabletActivityNew.class);
								myIntent.putExtras(bundle);
								getActivity().startActivity(myIntent);
							} else {
								Intent myIntent = new Intent(getActivity(), SearchPageActivityNew.class);
								myIntent.putExtras(bundle);
								getActivity().startActivity(myIntent);
							}
						}
					}
				});
            }
            // Marks that a real row has been drawn, which lets onResume read the selectedIndex
            // argument.
            onceCreated = true;
            return rowView;
        }
    }
}
