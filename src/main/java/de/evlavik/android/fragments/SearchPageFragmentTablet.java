/*
 * Shows a category's search results on a tablet, either as a full-width grid or as a list beside a
 * product detail pane, with paging, a sliding header and a filter-and-sort sheet. onCreateView
 * either requests page 1 for the category through DataFetchUtility or, when a product list is
 * passed in the arguments, opens one product (fetching it first for a deep link). Each response
 * ends in DataCompletion, which fills myProductList, nlas, numProducts and showDisclaimer, then
 * refreshes the menu and RecyclerViewAdapterList. The adapter's loader row requests the next page
 * when it is bound. The isGridView flag is read by the adapter, the layout code and the click
 * handlers, and setPortraitLandscapeLayout must run after each change to it so that the layout
 * manager, pane weights and view holders match the mode.
 */
package de.evlavik.android.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.evlavik.android.MainControllerActivity;
import de.evlavik.android.R;
import de.evlavik.android.interfaces.FullProductDetailCompletion;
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

public class SearchPageFragmentTablet extends Fragment {
    /**
     * Passed with every analytics event logged by this page.
     */
    private final String SCREEN_NAME ="SEARCH PRODUCT TABLET SCREEN";
    /**
     * Set from each response; read only by updateMenuButtons to pick the branch for the
     * result-count text.
     */
    private  boolean isofferOnly = false;
    /**
     * Index into myProductList of the product open in the detail pane; -1 until one is chosen,
     * which setPortraitLandscapeLayout treats as no selection.
     */
    private  int currentSelection = -1;
    /**
     * True for the full-width grid, false for the list beside the detail pane. The adapter reads
     * it for row types, positions and layouts, so change it only together with a call to
     * setPortraitLandscapeLayout, directly or through toggleGridListView.
     */
    Boolean isGridView = true;
    private  Category category;
    /**
     * Products loaded so far. The adapter holds this same list, so it is changed in place with
     * clear and addAll rather than replaced.
     */
    List<Product> myProductList = new ArrayList<>();
    /**
     * Total matches reported by the last response; while myProductList.size() is below it, the
     * adapter keeps a loader row that fetches the next page.
     */
    private  long numProducts;
    /**
     * Filter groups from the last page-1 response; during paging, sortNla is appended for the
     * duration of the request so the next-page call carries the sort.
     */
    List<Nla> nlas = new ArrayList<>();
    /**
     * Last page number reported by DataCompletion; the loader row asks for pageIndex + 1.
     */
    private  int pageIndex = 1;
    /**
     * True only when the page opened as a search; updateMenuButtons uses it to decide whether the
     * filter icon gets a listener or is hidden.
     */
    private  Boolean isSearchEnabled = false;
    Nla sortNla;
    private  FrameLayout productFragment;
    private  RecyclerViewAdapterList productListAdapter;
    private  RecyclerView recyclerView;
    View fragmentView;
    private  ProductPageFragment productPageFragment;
    /**
     * Allows one next-page request at a time: it is cleared when the loader row starts a fetch and
     * set again in DataCompletion.complete.
     */
    private  boolean isFurtherFetchingEnabled = true;
    private  GridLayoutManager gridLayoutManager;
    private  LinearLayoutManager linearLayoutManager;
    /**
     * Grid columns, computed as the screen width in dp divided by 270 and truncated.
     */
    private  int spanCount;
    private  View progressBar;
    private  ImageView cover;
    private  View listViewContainer;
    private  View listGridContainer;
    /**
     * Working copies built by setFilterAndSortData; the sheet's radio groups and chips change
     * these, and viewResults sends them.
     */
    private  List<Nla> tempNlaList;
    private  Nla tempSortNla;
    /**
     * Filter or sort header whose option panel is open, kept so its highlight can be reset when
     * another header is tapped.
     */
    private View prevExpandedView;
    private float mHeaderStartY;
    private LayoutInflater inflater;
    /**
     * Set from each response. When true, the grid has a disclaimer row at position 1, and the
     * separate disclaimer view is shown in list mode.
     */
    private boolean showDisclaimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and kept in fragmentView. On a later call the same view is
        // detached from its old parent and returned, because a view that still has a parent cannot
        // be added to a new container.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.activity_search_page_tablet, container, false);
            this.inflater = inflater;
            listGridContainer = fragmentView.findViewById(R.id.listGridContainer);
            // Arguments read by this page are category, productList, ptitleId and, in
            // showSelectedProduct, currentSelection.
            category = (Category) getArguments().getSerializable("category");
            productFragment = (FrameLayout) fragmentView.findViewById(R.id.productPageFragment);
            listViewContainer = fragmentView.findViewById(R.id.listViewContainer);
            // The RecyclerView must be found and set up here before the next call attaches the
            // sliding-header scroll listener to it.
            initialiseRecyclerView();
            initialiseRecyclerViewWithStickyHeader();
            initialiseFilterBottomSheet();
            intialiseSearchDisclaimer((TextView)fragmentView.findViewById(R.id.searchDisclaimerTV));
            progressBar = fragmentView.findViewById(R.id.progressBar);
            cover = (ImageView) fragmentView.findViewById(R.id.cover);
            List<Product> productList = (List<Product>) getArguments().getSerializable("productList");

            // A passed product list means one product is shown in list mode. With a ptitleId, the
            // full product is fetched first and shown by DataCompletionForDeepLink; otherwise the
            // passed list is shown directly.
            if (productList != null) {
                if (getArguments().getString("ptitleId") != null) {
                    DataFetchUtility.getFullProductDetail(getArguments().getString("ptitleId"), new DataCompletionForDeepLink());
                } else {
                    showSelectedProduct(productList, false);
                }
            } else {
                // Search mode: the filter icon becomes active, the default sort comes from
                // Utility, the cover starts invisible and closes itself on tap, and page 1 of the
                // category is requested without filters.
                isSearchEnabled = true;
                sortNla = Utility.getSortNla();
                cover.setVisibility(View.INVISIBLE);
                cover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showCover(false, 300);
                    }
                });
                DataFetchUtility.getProductsForCategory(category, pageIndex, null, new DataCompletion());
            }

            // Runs once, just before the first draw, when the RecyclerView already has a width, so
            // setPortraitLandscapeLayout does not return early. The listener removes itself first
            // so that later draws do not repeat the layout swap.
            recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                    setProgressBarVisibility();
                    setPortraitLandscapeLayout(getResources().getConfiguration());
                    return true;
                }
            });

            // Must come after showSelectedProduct or the search setup, since it reads isGridView,
            // isSearchEnabled and numProducts as set there.
            updateMenuButtons();
        } else if (fragmentView.getParent() != null) {
            ((ViewGroup) fragmentView.getParent()).removeView(fragmentView);
        }
        return fragmentView;
    }

    // CLASS THAT HANDLES DEEPLINKS -> OPENS PRODUCT DETAILS PAGE DIRECTLY
    private class DataCompletionForDeepLink implements FullProductDetailCompletion {
        /**
         * Wraps the fetched product in a one-element list and shows it flagged as a deep link.
         * showSelectedProduct reads currentSelection from the arguments, so here only a value of 0
         * opens the detail pane.
         */
        @Override
        public void complete(Product result) {
            // The fragment may have been detached while the request ran; getActivity() is then
            // null and no view is touched.
            if (getActivity() == null) {
                return;
            }
            List<Product> productList = new ArrayList<>(1);
            productList.add(result);
            showSelectedProduct(productList, true);
            // The data arrives after the first pre-draw pass, so a new one-shot listener applies
            // the list layout and hides the progress bar just before the new rows draw.
            recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                    setProgressBarVisibility();
                    setPortraitLandscapeLayout(getResources().getConfiguration());
                    return true;
                }
            });
        }

        /**
         * The failure is logged even when the fragment is detached; the dialog needs the hosting
         * activity.
         */
        @Override
        public void error(ERROR_CODES code) {
            Utility.logGoogleAnalyticsEvent("Product Detail fetch unsuccessful", "ERRORS", "NETWORK_CALL_FAILED", null,SCREEN_NAME, getActivity());
            if (getActivity() != null) {
                ((MainControllerActivity) getActivity()).alertDialogBox(code);
            }
        }
    }

    /**
     * Creates the adapter over myProductList and both layout managers. The list manager is
     * installed first, and setPortraitLandscapeLayout later swaps in the grid when isGridView is
     * true.
     */
    private void initialiseRecyclerView() {
        recyclerView = (RecyclerView) fragmentView.findViewById(R.id.productList);
        recyclerView.setHasFixedSize(true);
        productListAdapter = new RecyclerViewAdapterList(category, myProductList);
        recyclerView.setAdapter(productListAdapter);

        if (getActivity() != null) {
            float dpWidth = Utility.getDpWidth(getActivity());
            // Example: a screen 1280 dp wide gives 1280 / 270 = 4.74, truncated to 4 columns.
            spanCount = (int) (dpWidth / 270);
            gridLayoutManager = new GridLayoutManager(getActivity(), spanCount);
            linearLayoutManager = new LinearLayoutManager(getActivity());
        }

        recyclerView.setLayoutManager(linearLayoutManager);
        // Product rows take one column, while the header, disclaimers and loader rows take the
        // full width. With 4 columns, the header fills a row of its own and products start on the
        // next row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (productListAdapter.getItemViewType(position)) {
                    case RecyclerViewAdapterList.TYPE_ITEM:
                        return 1;
                    case RecyclerViewAdapterList.TYPE_FOOTER:
                        return spanCount;
                    case RecyclerViewAdapterList.TYPE_PRICE_DISCLAIMER:
                        return spanCount;
                    case RecyclerViewAdapterList.TYPE_HEADER:
                        return spanCount;
                    case RecyclerViewAdapterList.TYPE_DISCLAIMER:
                        return spanCount;
                    default:
                        return -1;
                }
            }
        });
    }

    /**
     * Makes the search header slide away while the grid scrolls down and come back when it scrolls
     * up.
     */
    private void initialiseRecyclerViewWithStickyHeader() {
        final View mHeader = fragmentView.findViewById(R.id.header);
        // Records the header's starting Y once, just before its first draw, then removes itself.
        mHeader.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mHeaderStartY = mHeader.getY();
                mHeader.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only the grid moves the header; list mode pins it at 0 in
                // setPortraitLandscapeLayout. The header moves by the scroll delta, clamped
                // between fully shown (0) and fully hidden (minus its height). Example: with
                // height 100 and y 0, dy 30 gives -30; a further dy 90 gives -120, clamped to
                // -100; then dy -50 gives -50.
                if (isGridView) {
                    float y = mHeader.getY() - dy;
                    if (y >= 0) {
                        mHeader.setY(0);
                    } else if (y <= -mHeader.getHeight()) {
                        mHeader.setY(-mHeader.getHeight());
                    } else {
                        mHeader.setY(y);
                    }
                }
            }
        });
    }

    /**
     * Sizes and parks the filter sheet once, before its first draw, and then wires its buttons.
     */
    private void initialiseFilterBottomSheet() {
        final RelativeLayout filterNSortView = (RelativeLayout) fragmentView.findViewById(R.id.filterAndSortView);
        filterNSortView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                View customSearchBar = fragmentView.findViewById(R.id.header);
                // The sheet fills the fragment below a band two header heights tall. Example: a
                // 1200 px fragment with a 100 px header gives a height of 1000 and, when open,
                // translationY 200.
                filterNSortView.getLayoutParams().height = fragmentView.getHeight() - ( customSearchBar.getHeight() * 2);

                // When closed, the sheet is pushed to the fragment's bottom edge, so it stays off
                // screen until showFilterAndSortView animates it up.
                if (filterNSortView.getVisibility()==View.VISIBLE) {
                    filterNSortView.setTranslationY((customSearchBar.getHeight() * 2));
                } else {
                    filterNSortView.setTranslationY(fragmentView.getBottom());
                }

                prepareForFilterNSort();

                filterNSortView.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        });
    }
    /**
     * Builds the disclaimer text with a tappable trailing part. It is called once for the page's
     * own TextView and again each time a grid disclaimer row is bound.
     */
    private void intialiseSearchDisclaimer(TextView searchDisclaimerTV) {
        String part1 = getResources().getString(R.string.search_disclaimer);
        String part2 = getResources().getString(R.string.seeMore);
        String wholeString = part1 + " " + part2;

        SpannableString spanStr = new SpannableString(wholeString);

        // The span covers only part2, from wholeString.length() - part2.length() to the end.
        // Example: a 40-character part1, the space and an 8-character part2 give a span from 41 to
        // 49.
        spanStr.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View w) {
                // Opens the terms page in a WebViewFragment through the host activity, asking it
                // to scroll to the disclaimer section.
                Bundle bundle = new Bundle();
                bundle.putSerializable("Link", "https://static.shop.example/apps/Nutzungsbedingungen.html#SearchPolicy");
                bundle.putSerializable("Message", getResources().getString(R.string.siteLoadingText));
                bundle.putBoolean("shouldntShowDialog", false);
                bundle.putBoolean("shouldScrollToDisclaimerDiv", true);
                ((MainControllerActivity) getActivity()).insertFragment(WebViewFragment.class, bundle);
            }

            // super applies the default link style; when an activity is attached, the colour is
            // then replaced with the theme's text_color_2.
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                if (getActivity() != null) {
                    ds.setColor(Utility.getColorFromAttribute(getActivity(), R.attr.text_color_2));
                }
            }
        }, wholeString.length() - part2.length(), wholeString.length(), 0);

        searchDisclaimerTV.setText(spanStr);
        // Without LinkMovementMethod, the TextView would not pass taps on to the ClickableSpan.
        searchDisclaimerTV.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Switches to list mode with a fixed product list and opens one product in the detail pane
     * after a delay.
     */
    private void showSelectedProduct(final List<Product> products, final boolean deepLink) {
        isGridView = false;
        // Search is turned off, so updateMenuButtons hides the filter icon.
        isSearchEnabled = false;
        myProductList.addAll(products);
        // numProducts equals the list size, so the adapter shows no loader row and no further page
        // is fetched.
        numProducts = products.size();
        currentSelection = getArguments().getInt("currentSelection");

        // The detail pane is added 1100 ms later through a Handler bound to the calling thread's
        // Looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The page may have been left in the meantime.
                if (getActivity() == null) {
                    return;
                }
                productPageFragment = new ProductPageFragment();
                Bundle bundle = new Bundle();

                // currentSelection must index an existing product; otherwise no pane is added.
                if (myProductList.size() != 0 && (myProductList.size()) > currentSelection && currentSelection >= 0) {
                    Product product = myProductList.get(currentSelection);

                    if (deepLink) {
                        bundle.putBoolean("isDeepLink", true);
                    }
                    bundle.putSerializable("product", new Product(product));
                    productPageFragment.setArguments(bundle);

                    // commitAllowingStateLoss lets the add go through even if the activity saved
                    // its state during the delay, but that transaction is then not restored.
                    getFragmentManager().beginTransaction().add(R.id.productPageFragment, productPageFragment).commitAllowingStateLoss();
                }
            }
        }, 1100);
    }

    /**
     * Refreshes the result-count text and icon tints from numProducts and isofferOnly, and wires
     * the grid/list toggle and the filter icon. It runs again after every response.
     */
    void updateMenuButtons() {
        final ImageView gridOrListIcon = (ImageView) fragmentView.findViewById(R.id.gridOrListIcon);
        final Drawable gridmenuicon = getResources().getDrawable(R.drawable.gridmenuicon);
        final Drawable listmenuicon = getResources().getDrawable(R.drawable.listviewicon);
        ImageView filterAndSortIcon = (ImageView) fragmentView.findViewById(R.id.filterAndSort);
        TextView numResultsView = (TextView) fragmentView.findViewById(R.id.numResults);

        if (getActivity() != null) {
            // With zero products and no offer flag, the search is still running: the text says
            // searching and both icons get the bg_color_2 tint. Otherwise the count is shown, e.g.
            // the category name in bold followed by 42 and the results string.
            if (isofferOnly) {
                numResultsView.setText(Html.fromHtml("<b>" + category.getName() + "</b> " + numProducts + " " + getResources().getString(R.string.results)));
                Utility.setImageTint(getActivity(),gridOrListIcon,R.attr.bg_color_7);
                Utility.setImageTint(getActivity(),filterAndSortIcon,R.attr.bg_color_7);
            } else if (numProducts == 0) {
                numResultsView.setText(Html.fromHtml(getResources().getString(R.string.searching) +" <b>" + category.getName() +"</b>..."));
                Utility.setImageTint(getActivity(),gridOrListIcon,R.attr.bg_color_2);
                Utility.setImageTint(getActivity(),filterAndSortIcon,R.attr.bg_color_2);
            } else {
                numResultsView.setText(Html.fromHtml("<b>" + category.getName()+ "</b> " + numProducts + " " + getResources().getString(R.string.results)));
                Utility.setImageTint(getActivity(),gridOrListIcon,R.attr.bg_color_7);
                Utility.setImageTint(getActivity(),filterAndSortIcon,R.attr.bg_color_7);
            }
        }

        // The icon shows the mode that a tap switches to: the list icon while in grid, the grid
        // icon while in list.
        gridOrListIcon.setImageDrawable(isGridView ? listmenuicon : gridmenuicon);
        gridOrListIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.logGoogleAnalyticsEvent("Toggled to list or grid", "PRODUCT_SEARCH", "TOGGLE_BUTTON", null, SCREEN_NAME, getActivity());

                // There is nothing to switch before results arrive.
                if (myProductList.size() == 0) {
                    return;
                }

                showCover(false, 300);
                isGridView = !isGridView;

                gridOrListIcon.setImageDrawable(isGridView ? listmenuicon : gridmenuicon);

                // Each toggle opens the first product in the detail pane and sets the selection to
                // 0, so list mode highlights row 0.
                productPageFragment = new ProductPageFragment();
                Bundle bundle = new Bundle();
                if (myProductList.size() > 0) {
                    bundle.putSerializable("product", new Product(myProductList.get(0)));
                    currentSelection = 0;
                }
                productPageFragment.setArguments(bundle);
                // replace swaps out any earlier detail fragment in the container.
                // toggleGridListView then fades in the new layout, because isGridView has already
                // flipped.
                getFragmentManager().beginTransaction().replace(R.id.productPageFragment, productPageFragment).commit();
                toggleGridListView();
            }
        });

        // In search mode, the filter icon opens the sheet with the current filters and sort copied
        // into working lists; outside search mode the icon is removed from the layout.
        if (isSearchEnabled) {
            filterAndSortIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setFilterAndSortData(nlas, sortNla);
                    showFilterAndSortView(true);
                }
            });
        }else{
            filterAndSortIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Fades a dimming cover over the page up to 80% opacity, or back out. A cover with non-zero
     * alpha counts as shown, so a call asking for the current state returns at once.
     */
    public void showCover(final boolean show, long duration) {
        final View cover = fragmentView.findViewById(R.id.cover);
        if (show == (cover.getAlpha() != 0)) {
            return;
        }

        if (show) {
            cover.setVisibility(View.VISIBLE);
        }

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Alpha is interpolatedTime scaled by 0.8. Halfway through showing, alpha is 0.4;
                // a hide runs from 0.8 down to 0, and the view is set to GONE on the last frame.
                if (interpolatedTime == 1 && !show) {
                    cover.setVisibility(View.GONE);
                }
                cover.setAlpha((show ? interpolatedTime : 1 - interpolatedTime) * 0.8f);
            }

            @Override
            public boolean willChangeBounds() {
                return false;
            }
        };
        anim.setDuration(duration);
        cover.startAnimation(anim);
    }

    /**
     * Applies the current mode to the whole page: disclaimer placement, header, pane weights and
     * layout manager. It then rebinds the adapter and scrolls near the previous position. Called
     * after every mode change, and on configuration changes with the new configuration.
     */
    public void setPortraitLandscapeLayout(Configuration newConfig) {
        // THE RECYCLERVIEW IS NOT YET LAID OUT, SO THERE IS NOTHING TO ADJUST NOW
        if (recyclerView.getWidth() == 0) {
            return;
        }

        int prevPosition;
        if (isGridView) { // SWITCH TO GRID VIEW
            // In grid mode the disclaimer is an adapter row, so the separate disclaimer view is
            // hidden. Without a disclaimer, the list container's top margin is 0 here and 55 dp in
            // list mode.
            if (showDisclaimer) {
                fragmentView.findViewById(R.id.searchDisclmrView).setVisibility(View.GONE);
            }else {
                ((ViewGroup.MarginLayoutParams) listGridContainer.getLayoutParams()).topMargin = 0;
            }
            // In grid mode the header is visible and slides with scrolling. The detail pane gets
            // weight 16 and listViewContainer weight 0, with no right margin.
            fragmentView.findViewById(R.id.header).setVisibility(View.VISIBLE);

            ((LinearLayout.LayoutParams) productFragment.getLayoutParams()).weight = 16;
            ((LinearLayout.LayoutParams) listViewContainer.getLayoutParams()).weight = 0;
            ((ViewGroup.MarginLayoutParams) listViewContainer.getLayoutParams()).rightMargin = 0;
            // GET THE FIRST VISIBLE POSITION SO THAT WE CAN SCROLL BACK TO IT
            prevPosition = linearLayoutManager.findFirstVisibleItemPosition();

            if (getActivity() != null) {
                float dpWidth = Utility.getDpWidth(getActivity());
                // Columns are recomputed because the width in dp changes with orientation; e.g.
                // 800 dp gives 2 columns.
                spanCount = (int) (dpWidth / 270);
            }
            gridLayoutManager.setSpanCount(spanCount);
            recyclerView.setLayoutManager(gridLayoutManager);

        } else { // SWITCH TO LIST VIEW
            if (showDisclaimer) {
                fragmentView.findViewById(R.id.searchDisclmrView).setVisibility(View.VISIBLE);
            }else {
                ((ViewGroup.MarginLayoutParams) listGridContainer.getLayoutParams()).topMargin = Utility.dpToPixel(55);
            }
            // Removes any offset left by header sliding. The detail pane and the list then share
            // the width 5:11, with a 2 dp right margin on the list.
            fragmentView.findViewById(R.id.header).setY(0);

            ((LinearLayout.LayoutParams) productFragment.getLayoutParams()).weight = 5;
            ((LinearLayout.LayoutParams) listViewContainer.getLayoutParams()).weight = 11;
            ((ViewGroup.MarginLayoutParams) listViewContainer.getLayoutParams()).rightMargin = Utility.dpToPixel(2);

            // In list mode, positions equal product indices, so the list returns to the selected
            // product.
            prevPosition = currentSelection;

            // WITHOUT A SELECTION, KEEP THE FIRST VISIBLE POSITION OF THE GRID
            if (currentSelection == -1) {
                prevPosition = gridLayoutManager.findFirstVisibleItemPosition();
            }

            recyclerView.setLayoutManager(linearLayoutManager);
        }

        // The sheet's size depends on the header and fragment heights, which change with the new
        // layout.
        adjustBottomSheetLayout();

        // Null until a product has been opened.
        if(productPageFragment != null) {
            productPageFragment.adjustLayouts(newConfig);
        }
        // Setting the adapter again drops the existing view holders, so onCreateViewHolder
        // inflates the item layout that matches isGridView.
        recyclerView.setAdapter(productListAdapter);
        // Scrolls a little before the target so it does not sit at the very top: one position back
        // in landscape, three in portrait. For example, position 10 scrolls to 9 or to 7.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            recyclerView.scrollToPosition(prevPosition - 1);
        } else {
            recyclerView.scrollToPosition(prevPosition - 3);
        }
    }

    /**
     * Resizes and re-parks the filter sheet on every layout pass during the next second, covering
     * the layouts that follow a mode or orientation change.
     */
    private void adjustBottomSheetLayout() {
        if(fragmentView != null) {
            // Each call removes its own listener; a shared field would leave an earlier one
            // registered, re-laying out the page on every frame.
            final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    RelativeLayout filterNSortView = (RelativeLayout) fragmentView.findViewById(R.id.filterAndSortView);
                    View customSearchBar = fragmentView.findViewById(R.id.header);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) filterNSortView.getLayoutParams();
                    params.height = fragmentView.getHeight() - (customSearchBar.getHeight() * 2);
                    filterNSortView.setLayoutParams(params);
                    if (filterNSortView.getVisibility() == View.VISIBLE) {
                        filterNSortView.setTranslationY((customSearchBar.getHeight() * 2));
                    } else {
                        filterNSortView.setTranslationY(fragmentView.getBottom());
                    }
                }
            };

            fragmentView.getViewTreeObserver().addOnGlobalLayoutListener(listener);

            // After 1000 ms, this call's own listener is removed.
            fragmentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fragmentView.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
                }
            }, 1000);
        }
    }

    /**
     * Fades the results container out over 100 ms and applies the layout for the current
     * isGridView while it is invisible. It then fades the container back in over 100 ms. Callers
     * flip isGridView before calling.
     */
    public void toggleGridListView() {
        final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(listGridContainer, "alpha", 0);
        alphaAnimator.setDuration(100);
        final ObjectAnimator alphaAnimatorReverse = ObjectAnimator.ofFloat(listGridContainer, "alpha", 1);
        alphaAnimatorReverse.setDuration(100);
        alphaAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setPortraitLandscapeLayout(getResources().getConfiguration());
                alphaAnimatorReverse.start();
            }

            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        alphaAnimator.start();
    }

    /**
     * Handles back on this page. From list mode it returns to the grid and reports false, so the
     * caller keeps the page; from the grid it returns true.
     */
    public boolean removeSearchPageOnBackPressed() {
        if (!isGridView) {
            isGridView = true;
            toggleGridListView();
            return false;
        }
        return true;
    }

    /**
     * The full-page progress bar shows while no product is loaded, e.g. during the page-1 fetch
     * after viewResults has cleared the list.
     */
    public void setProgressBarVisibility() {
        progressBar.setVisibility((myProductList == null || myProductList.size() == 0) ? View.VISIBLE : View.GONE);
    }

    /**
     * Slides the filter sheet between the fragment's bottom edge and a point two header heights
     * from the top.
     */
    private void showFilterAndSortView(boolean show) {
        final RelativeLayout filterNSortView = (RelativeLayout) fragmentView.findViewById(R.id.filterAndSortView);
        final View customSearchBar = fragmentView.findViewById(R.id.header);

        if (show) {
            // The sheet is made visible before it slides in. The layout listeners also read this
            // visibility to choose its resting position.
            filterNSortView.setVisibility(View.VISIBLE);
            ObjectAnimator showAnimator = ObjectAnimator.ofFloat(filterNSortView, "translationY", fragmentView.getBottom(), (customSearchBar.getHeight() * 2));
            showAnimator.setDuration(Utility.dpToPixel(200));
            showAnimator.start();
        } else {
            ObjectAnimator hideAnimator = ObjectAnimator.ofFloat(filterNSortView, "translationY", (customSearchBar.getHeight() * 2), fragmentView.getBottom());
            hideAnimator.setDuration(Utility.dpToPixel(200));
            hideAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Set to GONE only after the slide ends, so the sheet is seen moving out.
                    filterNSortView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
            hideAnimator.start();
        }
    }

    /**
     * Wires the sheet's back button, which closes without applying, and the view-results button,
     * which closes and applies.
     */
    private void prepareForFilterNSort() {
        // BACK BUTTON
        ImageView filterBackBtn = (ImageView) fragmentView.findViewById(R.id.filterBack);
        if (getActivity() != null) {
            Utility.setImageTint(getActivity(), filterBackBtn, R.attr.bg_color_4);
        }
        filterBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterAndSortView(false);
            }
        });

        initialiseViewResultClick();
    }

    /**
     * Rebuilds the sheet from the given filters and sort using fresh Nla and NlaItem objects built
     * from the same values. Choices made in the sheet therefore go to tempNlaList and tempSortNla,
     * which viewResults sends later.
     */
    public void setFilterAndSortData(List<Nla> nlas, Nla sort) {
        // First Remove Views
        refreshSortAndFilterView();

        tempNlaList = new ArrayList<>();

        for (Nla nla : nlas) {
            List<NlaItem> nlaItems = new ArrayList<>();
            for (NlaItem nlaItem : nla.getItems()) {
                nlaItems.add(new NlaItem(nlaItem.getName(), nlaItem.getQuery(), nlaItem.getSelected(), nlaItem.getAverageFairPrice(), nlaItem.getAverageFairPriceRaw(), nlaItem.getNumResults()));
            }
            tempNlaList.add(new Nla(nla.getName(), nlaItems));
        }

        List<NlaItem> nlaItems = new ArrayList<>();
        for (NlaItem nlaItem : sort.getItems()) {
            nlaItems.add(new NlaItem(nlaItem.getName(), nlaItem.getQuery(), nlaItem.getSelected(), nlaItem.getAverageFairPrice(), nlaItem.getAverageFairPriceRaw(), nlaItem.getNumResults()));
        }
        tempSortNla = new Nla(sort.getName(), nlaItems);

        initialiseActiveFilters(tempNlaList, tempSortNla);
        setSortData(tempSortNla);
        setFilterData(tempNlaList);
    }

    /**
     * Clears views left from a previous opening of the sheet: every chip except the last child of
     * activeFilterContent, the open option panel, and every filter header after the first two
     * children of the left column.
     */
    public void refreshSortAndFilterView() {
        LinearLayout activeFilterContent = (LinearLayout) fragmentView.findViewById(R.id.activeFilterContent);
        // REMOVE ALL ACTIVE FILTER VIEWS EXCEPT THE LAST CHILD
        activeFilterContent.removeViews(0, activeFilterContent.getChildCount() - 1);
        ViewGroup subFilterLayout = (ViewGroup) fragmentView.findViewById(R.id.subFilterLL);
        subFilterLayout.removeAllViews();

        ViewGroup filterLayout = (ViewGroup) fragmentView.findViewById(R.id.filterAndSortLeftContentView);
        // Acts only when there are at least three children; e.g. with 6 children it removes 4,
        // starting at index 2.
        if ((filterLayout.getChildAt(2)) != null) {
            filterLayout.removeViews(2, filterLayout.getChildCount() - 2);
        }
    }

    /**
     * Builds one chip for each filter group, and one for the sort, whose selected index is not 0.
     * Index 0 counts as the unfiltered default, which is why Clear All selects it everywhere.
     */
    private void initialiseActiveFilters(final List<Nla> nlas, final Nla sort) {
        final LinearLayout activeFilterContent = (LinearLayout) fragmentView.findViewById(R.id.activeFilterContent);
        final RelativeLayout activeFilterHeader = (RelativeLayout) fragmentView.findViewById(R.id.activeFilterHeader);
        View clearAllTV = fragmentView.findViewById(R.id.clearAll);
        clearAllTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear All keeps the last child, as refreshSortAndFilterView does, and resets
                // every group and the sort to index 0.
                activeFilterContent.removeViews(0, activeFilterContent.getChildCount() - 1);
                for (Nla nla : nlas) {
                    nla.selectItemAtIndex(0);
                }

                sort.selectItemAtIndex(0);
                setActiveFilterVisibility(activeFilterContent, activeFilterHeader);
            }
        });

        if (getActivity() != null) {
            for (final Nla nla : nlas) {
                if (nla.getSelectedItemIndex() != 0) {
                    View activeFilterView = getActivity().getLayoutInflater().inflate(R.layout.active_filter_view, null);
                    TextView nlaTV = (TextView) activeFilterView.findViewById(R.id.nla);
                    nlaTV.setText(nla.getName());
                    NlaItem nlaItem = nla.getSelectedItem();
                    TextView valueTV = (TextView) activeFilterView.findViewById(R.id.value);
                    valueTV.setText((nlaItem != null) ? nlaItem.getName() : "");

                    activeFilterView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closing a chip resets only its own group to index 0, removes the
                            // chip and rechecks whether any chips remain.
                            nla.selectItemAtIndex(0);
                            activeFilterContent.removeView((View) v.getParent());
                            setActiveFilterVisibility(activeFilterContent, activeFilterHeader);
                        }
                    });

                    // Chips are inserted at index 0, ahead of the fixed last child. They therefore
                    // appear in reverse order of nlas, and the sort chip, added last, comes first.
                    activeFilterContent.addView(activeFilterView, 0);
                }
            }
        }

        if (getActivity() != null && sort.getSelectedItemIndex() != 0) {
            NlaItem nlaItem = sort.getSelectedItem();
            View activeFilterView = getActivity().getLayoutInflater().inflate(R.layout.active_filter_view, null);
            TextView nlaTV = (TextView) activeFilterView.findViewById(R.id.nla);
            nlaTV.setText(sort.getName());
            TextView valueTV = (TextView) activeFilterView.findViewById(R.id.value);
            valueTV.setText(nlaItem.getName());
            activeFilterView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sort.selectItemAtIndex(0);
                    activeFilterContent.removeView((View) v.getParent());
                    setActiveFilterVisibility(activeFilterContent, activeFilterHeader);
                }
            });
            activeFilterContent.addView(activeFilterView, 0);
        }

        setActiveFilterVisibility(activeFilterContent, activeFilterHeader);
    }

    /**
     * Sets up the sort panel, which opens when the sort header is tapped; each tap builds a new
     * radio group.
     */
    private void setSortData(final Nla sort) {
        RelativeLayout sortHeader = (RelativeLayout) fragmentView.findViewById(R.id.sortHeader);
        View.OnClickListener sortClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (getActivity() != null) {
                    RadioGroup.LayoutParams layoutParams;

                    final RadioGroup subFilterRG = new RadioGroup(getActivity());
                    subFilterRG.setPadding((int) getResources().getDimension(R.dimen.small), 0, 0, 0);
                    subFilterRG.setOrientation(RadioGroup.VERTICAL);

                    for (NlaItem nlaItem : sort.getItems()) {
                        RadioButton button = new RadioButton(getActivity());
                        layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, Utility.dpToPixel(40));
                        button.setLayoutParams(layoutParams);
                        Drawable drawable = getResources().getDrawable(R.drawable.custom_btn_radio);
                        if (drawable != null) {
                            button.setButtonDrawable(drawable);
                        }
                        button.setText(nlaItem.getName());
                        button.setTextSize(15f);
                        button.setTextColor(Utility.getColorFromAttribute(getActivity(), R.attr.text_color_4));
                        subFilterRG.addView(button);
                    }

                    // The current sort is checked before the listener is attached, so this initial
                    // check neither calls selectItem nor changes the label.
                    subFilterRG.check(subFilterRG.getChildAt(sort.getSelectedItemIndex()).getId());

                    subFilterRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                            // Maps the checked button back to its item by child index, since
                            // buttons were added in item order; e.g. the third button selects
                            // sort.getItems().get(2).
                            RadioButton radioButton = (RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                            NlaItem nlaItem = sort.getItems().get(radioGroup.indexOfChild(radioButton));
                            TextView sortSelectedNlaTV = (TextView) fragmentView.findViewById(R.id.selectedSortTV);
                            sortSelectedNlaTV.setText(nlaItem.getName());
                            sort.selectItem(nlaItem);
                        }
                    });

                    LinearLayout subFilterLayout = (LinearLayout) fragmentView.findViewById(R.id.subFilterLL);
                    subFilterLayout.removeAllViews();
                    subFilterLayout.addView(subFilterRG);

                    // Removes the highlight from the previously open header, then highlights this
                    // one.
                    if (prevExpandedView != null) {
                        ((ImageView) prevExpandedView.findViewById(R.id.selectionIV)).setImageDrawable(getResources().getDrawable(R.drawable.filter_header_unselected_bg));
                    }
                    prevExpandedView = v;
                    ((ImageView) v.findViewById(R.id.selectionIV)).setImageDrawable(getResources().getDrawable(R.drawable.filter_header_selected_bg));
                }
            }
        };
        sortHeader.setOnClickListener(sortClickListener);
        // Calling the listener directly opens the sort panel each time the sheet is filled.
        sortClickListener.onClick(sortHeader);
    }

    /**
     * Adds one header per filter group to the left column. Each header gets a radio group that is
     * built here and reused every time the header is tapped.
     */
    private void setFilterData(List<Nla> nlas) {
        final LinearLayout filterAndSortLeftContentView = (LinearLayout) fragmentView.findViewById(R.id.filterAndSortLeftContentView);

        if (getActivity() != null) {
            for (final Nla nla : nlas) {

                RadioGroup.LayoutParams layoutParams;

                final RelativeLayout filterHeaderView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.filter_header_view_tablet, null);
                TextView nlaNameTV = (TextView) filterHeaderView.findViewById(R.id.textView);
                nlaNameTV.setText(nla.getName());

                final RadioGroup subFilterRG = new RadioGroup(getActivity());
                subFilterRG.setPadding((int) getResources().getDimension(R.dimen.small), 0, 0, 0);
                subFilterRG.setOrientation(RadioGroup.VERTICAL);

                for (NlaItem nlaItem : nla.getItems()) {
                    RadioButton button = new RadioButton(getActivity());
                    layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, Utility.dpToPixel(40));
                    button.setLayoutParams(layoutParams);
                    Drawable drawable = getResources().getDrawable(R.drawable.custom_btn_radio);
                    if (drawable != null) {
                        button.setButtonDrawable(drawable);
                    }
                    button.setText(nlaItem.getName());
                    button.setTextSize(15f);
                    button.setTextColor(Utility.getColorFromAttribute(getActivity(), R.attr.text_color_4));
                    subFilterRG.addView(button);
                }

                // As with the sort, checking before the listener is attached keeps the stored
                // selection unchanged.
                subFilterRG.check(subFilterRG.getChildAt(nla.getSelectedItemIndex()).getId());

                subFilterRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                        RadioButton radioButton = (RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                        NlaItem nlaItem = nla.getItems().get(radioGroup.indexOfChild(radioButton));
                        nla.selectItem(nlaItem);
                    }
                });

                filterHeaderView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LinearLayout subFilterLayout = (LinearLayout) fragmentView.findViewById(R.id.subFilterLL);
                        // removeAllViews also detaches this radio group if it is currently shown;
                        // adding a view that still has a parent would throw.
                        subFilterLayout.removeAllViews();
                        subFilterLayout.addView(subFilterRG);
                        if (prevExpandedView != null) {
                            ((ImageView) prevExpandedView.findViewById(R.id.selectionIV)).setImageDrawable(getResources().getDrawable(R.drawable.filter_header_unselected_bg));
                        }
                        prevExpandedView = v;
                        ((ImageView) v.findViewById(R.id.selectionIV)).setImageDrawable(getResources().getDrawable(R.drawable.filter_header_selected_bg));
                    }
                });

                filterAndSortLeftContentView.addView(filterHeaderView);
            }
        }
    }

    private void initialiseViewResultClick() {
        View viewResults = fragmentView.findViewById(R.id.viewResultsButton);
        viewResults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterAndSortView(false);
                // Applies the working copies, not nlas and sortNla.
                viewResults(tempNlaList, tempSortNla);
            }
        });
    }

    /**
     * A single child means only the fixed last child is left, so the active-filter area and its
     * header are hidden.
     */
    private void setActiveFilterVisibility(ViewGroup activeFilterContent, View activeFilterHeader) {
        if (activeFilterContent.getChildCount() == 1) {
            activeFilterContent.setVisibility(View.GONE);
            activeFilterHeader.setVisibility(View.GONE);
        } else {
            activeFilterContent.setVisibility(View.VISIBLE);
            activeFilterHeader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts a new filtered search: clears the results, shows the applying-filter state, returns
     * to the grid and requests page 1 with the filters followed by the sort.
     */
    public void viewResults(List<Nla> nlas, Nla sort) {
        this.nlas = nlas;
        sortNla = sort;
        List<Nla> httpNLas = new ArrayList<>();
        // The request list is built before this.nlas is cleared. this.nlas is now the same list
        // object as the nlas argument, so clearing it empties that list too, and the page-1
        // response fills it again.
        httpNLas.addAll(nlas);
        httpNLas.add(sort);
        myProductList.clear();
        this.nlas.clear();
        // With numProducts at 0 and an empty list, getItemCount returns 0 and the progress bar
        // shows.
        numProducts = 0;
        setProgressBarVisibility();
        setApplyingFilterText();
        recyclerView.getAdapter().notifyDataSetChanged();
        isGridView = true;
        showFilterAndSortView(false);
        setPortraitLandscapeLayout(getResources().getConfiguration());
        DataFetchUtility.getProductsForCategory(category, 1, httpNLas, new DataCompletion());
    }

    private void setApplyingFilterText() {
        TextView numResultsView = (TextView) fragmentView.findViewById(R.id.numResults);
        numResultsView.setText(Html.fromHtml(getResources().getString(R.string.applyingFilter)+" <b>" + category.getName() + "</b>..."));

        ImageView gridOrListIcon = (ImageView) fragmentView.findViewById(R.id.gridOrListIcon);
        ImageView filterAndSortIcon = (ImageView) fragmentView.findViewById(R.id.filterAndSort);

        Utility.setImageTint(getActivity(),gridOrListIcon,R.attr.bg_color_2);
        Utility.setImageTint(getActivity(),filterAndSortIcon,R.attr.bg_color_2);
    }

    /**
     * Holder for the loader row at the end; its progress bar is shown when binding starts a
     * next-page fetch.
     */
    public static class MoreLoaderHolder extends ViewHolder {
        LinearLayout view;
        View progressBar;

        MoreLoaderHolder(View itemView) {
            super(itemView);
            view = (LinearLayout) itemView;
            progressBar = view.findViewById(R.id.progressBar2);
        }
    }

    /**
     * Empty 50 dp spacer row at position 0 of the grid.
     */
    public static class HeaderViewHolder extends ViewHolder {
        HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Grid row at position 1 that holds the search disclaimer text.
     */
    public static class DisclaimerViewHolder extends ViewHolder {
        View view;
        TextView searchDisclaimerTV;

        DisclaimerViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            searchDisclaimerTV = (TextView) view.findViewById(R.id.searchDisclaimerTV);
        }
    }

    /**
     * Common base type so the adapter can hold every row type.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Last grid row once every product is loaded; nothing is bound to it.
     */
    public static class PriceDisclaimerVwHolder extends ViewHolder {

        PriceDisclaimerVwHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Views of one product row, looked up once when the holder is created and reused as rows are
     * recycled.
     */
    public static class ItemHolder extends ViewHolder {
        // Define the TextViews inside your layout file
        public TextView ab, currencySymbol;
        TextView priceView;
        TextView priceDisclaimer;
        TextView priceFractionalPart;
        TextView nameView;
        TextView description;
        TextView productReview;
        TextView enrgyEffClsOrBasePrice;
        TextView shippingInfo;
        TextView numSellersView;
        LinearLayout rating;
        ImageView star1, star2, star3, star4, star5;
        ImageView productImage;
        ImageView sellerImage;
        public View view;

        ItemHolder(View itemView) {
            super(itemView);
            view = itemView;
            priceView = (TextView) view.findViewById(R.id.price);
            ab = (TextView) view.findViewById(R.id.ab);
            priceFractionalPart = (TextView) view.findViewById(R.id.price_fractnl_part);
            priceDisclaimer = (TextView) view.findViewById(R.id.priceDisclmr);
            currencySymbol = (TextView) view.findViewById(R.id.currnc_symb);

            shippingInfo = (TextView)view.findViewById(R.id.shippingInfo);

            enrgyEffClsOrBasePrice = (TextView)view.findViewById(R.id.enrgyEffClsOrBasePrice);

            numSellersView = (TextView)view.findViewById(R.id.numSellers);

            productImage = (ImageView)view.findViewById(R.id.productImage);
            sellerImage = (ImageView)view.findViewById(R.id.sellerImage);
            nameView = (TextView)view.findViewById(R.id.productName);
            productReview = (TextView)view.findViewById(R.id.productReview);
            rating = (LinearLayout)view.findViewById(R.id.rating);
            star1 = (ImageView)view.findViewById(R.id.star1);
            star2 = (ImageView)view.findViewById(R.id.star2);
            star3 = (ImageView)view.findViewById(R.id.star3);
            star4 = (ImageView)view.findViewById(R.id.star4);
            star5 = (ImageView)view.findViewById(R.id.star5);
            description = (TextView)view.findViewById(R.id.description);

        }
    }

    /**
     * Adapter over myProductList whose rows depend on the fragment's isGridView, showDisclaimer
     * and numProducts. In grid mode, products are shifted down by a header row and, when
     * showDisclaimer is set, by a disclaimer row as well.
     */
    public class RecyclerViewAdapterList extends RecyclerView.Adapter<ViewHolder> {
        List<Product> productList;
        Category category;
        /**
         * Row types; the grid's SpanSizeLookup gives every type except TYPE_ITEM the full width.
         */
        static final int TYPE_FOOTER = 0;
        static final int TYPE_ITEM = 1;
        static final int TYPE_HEADER = 2;
        static final int TYPE_DISCLAIMER = 3;
        static final int TYPE_PRICE_DISCLAIMER = 4;

        // RecyclerViewAdapter Constructor
        RecyclerViewAdapterList(Category category, List<Product> productList) {
            this.productList = productList;
            this.category = category;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView;

            // The item layout is chosen when the holder is created, so a holder keeps its layout
            // until the adapter is set again.
            if(viewType == TYPE_ITEM) {
                itemView = isGridView ? LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_layout_tablet, null) :
                        LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_layout_tablet, null);
                return new ItemHolder(itemView);
            }else if(viewType==TYPE_DISCLAIMER){
                itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.search_disclaimer_layout, null);
                return new DisclaimerViewHolder(itemView);
            }
            else if(viewType == TYPE_FOOTER){
                itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.progress_bar_layout, null);
                itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                return new MoreLoaderHolder(itemView);
            }
            else if(viewType == TYPE_PRICE_DISCLAIMER){

                itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.price_disclmr_view, null);
                itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                return new PriceDisclaimerVwHolder(itemView);
            }
            else {
                // Header spacer: a plain LinearLayout 50 dp tall.
                itemView = new LinearLayout(viewGroup.getContext());
                itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Utility.dpToPixel(50)));
                return new HeaderViewHolder(itemView);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The footer is checked first. In grid mode it is the price disclaimer once all
            // products are loaded, and the loader row before that. In list mode, getItemCount
            // includes the footer position only while products remain, so there it is always the
            // loader.
            if(isPositionFooter(position)) {
                return isGridView && productList.size() >= numProducts ? TYPE_PRICE_DISCLAIMER : TYPE_FOOTER;
            }else if(isPositionHeader(position) && isGridView) {
                return TYPE_HEADER;
            }
            else if(showDisclaimer && isPositionDisclaimer(position) && isGridView){
                return TYPE_DISCLAIMER;
            }
            return TYPE_ITEM;
        }

        /**
         * Positions for 20 products in grid mode with showDisclaimer: 0 header, 1 disclaimer, 2 to
         * 21 products, 22 footer. Without the disclaimer the footer is at 21; in list mode
         * products fill 0 to 19 and the footer is at 20.
         */
        private boolean isPositionFooter(int position) {
            if(isGridView) {
                if(showDisclaimer) {
                    return position == productList.size() + 1 + 1;
                }else return position == productList.size() + 1;
            } else {
                return position == productList.size();
            }


        }

        private boolean isPositionHeader(int position) {
            return position == 0;
        }

        private boolean isPositionDisclaimer(int position) {
            return position == 1;
        }

        /**
         * Zero products give no rows at all. Grid mode adds header and footer, plus the disclaimer
         * when shown, whether or not pages remain; list mode adds only the loader, and only while
         * products are missing. Example: with 20 of 50 loaded, grid with disclaimer gives 23 and
         * list gives 21; with 50 of 50, list gives 50.
         */
        @Override
        public int getItemCount() {

            if (productList.size() == 0) {
                return 0;
            } else if(productList.size() < numProducts) {
                if(showDisclaimer) {
                    if (!isGridView) {
                        return productList.size() + 1 ;
                    }
                    return productList.size() + 1 + 1 + 1;
                } else {
                    if (!isGridView) {
                        return productList.size() + 1 ;
                    }
                    return productList.size() + 1  + 1;
                }

            } else {
                if(showDisclaimer) {
                    if (!isGridView) {
                        return productList.size();
                    }
                    return productList.size() + 1 + 1 + 1;
                } else {
                    if (!isGridView) {
                        return productList.size();
                    }
                    return productList.size() + 1 + 1;
                }

            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            ItemHolder itemHolder = null;

            // Binding the loader row is what triggers paging; the other non-product rows need no
            // data.
            if (holder instanceof ItemHolder) {
                itemHolder = (ItemHolder) holder;
            } else if (holder instanceof MoreLoaderHolder) {
                MoreLoaderHolder loaderHolder = (MoreLoaderHolder) holder;

                // Fetches page pageIndex + 1 only when products are missing and no fetch is
                // running; the flag stops repeated binds of the same row from sending extra
                // requests.
                if (productList.size() < numProducts && isFurtherFetchingEnabled) {
                    isFurtherFetchingEnabled = false;

                    // The sort is added to the filter list for this request; DataCompletion
                    // removes it again.
                    if(!nlas.contains(sortNla)) {
                        nlas.add(sortNla);
                    }

                    loaderHolder.progressBar.setVisibility(View.VISIBLE);
                    DataFetchUtility.getProductsForCategory(category, pageIndex + 1, nlas, new DataCompletion());
                }
                return;
            } else if (holder instanceof HeaderViewHolder){
                return;
            } else if(holder instanceof DisclaimerViewHolder){
                DisclaimerViewHolder disclaimerHolder = (DisclaimerViewHolder) holder;
                intialiseSearchDisclaimer(disclaimerHolder.searchDisclaimerTV);
                return;
            }
            else if(holder instanceof PriceDisclaimerVwHolder){
                return;
            }

            // In list mode, the selected product's row gets the selected background and every
            // other row is reset, since holders are recycled.
            if (!isGridView) {
                if (currentSelection == position) {
                    itemHolder.view.setBackgroundResource(R.drawable.background_listview_1dp_tablet_selected);
                } else {
                    itemHolder.view.setBackgroundResource(R.drawable.background_listview_1dp_tablet_unselected);
                }
            }

            final Product product;
            if(showDisclaimer) {
                // Converts the adapter position to a product index: minus 2 in grid mode with the
                // disclaimer, minus 1 in grid mode without it, unchanged in list mode. For
                // example, grid position 5 with the disclaimer is product 3.
                product = (isGridView ? productList.get(position - 2) : productList.get(position));
            }else{
                product = (isGridView ? productList.get(position - 1) : productList.get(position));
            }

            // numTags, rating and numReviews are compared as numbers below, which unboxes them, so
            // each must be non-null.
            final boolean isNew = product.getIsNew();
            final Integer numTags = product.getNumTags();
            final Double rating = product.getRating();
            final String imageSource = product.getImageSource();
            final Integer numReviews = product.getNumReviews();
            final String name = product.getName();

            // Every optional view is reset first so that a recycled holder keeps nothing from its
            // previous product; the branches below turn on only what applies.
            itemHolder.shippingInfo.setVisibility(View.INVISIBLE);
            itemHolder.ab.setVisibility(View.GONE);
            itemHolder.priceView.setVisibility(View.GONE);
            itemHolder.priceFractionalPart.setVisibility(View.GONE);
            itemHolder.currencySymbol.setVisibility(View.GONE);
            itemHolder.enrgyEffClsOrBasePrice.setVisibility(View.INVISIBLE);
            // INVISIBLE still takes up space, so the height is also set to 0 until there is text.
            itemHolder.enrgyEffClsOrBasePrice.getLayoutParams().height = 0;
            itemHolder.productReview.setVisibility(View.GONE);
            itemHolder.rating.setVisibility(View.GONE);
            itemHolder.numSellersView.setVisibility(View.GONE);
            itemHolder.sellerImage.setVisibility(View.GONE);
            itemHolder.priceDisclaimer.setVisibility(View.VISIBLE);

            // More than one offer shows the offer count; exactly one shows details from the
            // product's last tag; none shows a count of 0.
            if (numTags > 1) {
                itemHolder.numSellersView.setText(getResources().getString(R.string.brcktTxtNumSellers, numTags));
                itemHolder.numSellersView.setVisibility(View.VISIBLE);
                itemHolder.sellerImage.setVisibility(View.GONE);
                itemHolder.shippingInfo.setVisibility(View.GONE);
            }else if (numTags == 1) {
                itemHolder.shippingInfo.setVisibility(View.VISIBLE);
                if (product.getTags() == null) {
                    Utility.logUnexpectedBehaviourException("\nERROR : Number of tags=1 but tags is null. \nName = " + product.getName() + "\nPTitleId = " + product.getPtitleId() + "\nProductId = " + product.getProductId());
                } else {
                    Tag tag = product.getTags().get(product.getTags().size() - 1);
                    String basePrice = tag.getBasePrice();
                    String energyEfficiency = tag.getEnergyEfficiencyClass();
                    String energyText = "";

                    // Null, empty and the literal string null count as missing. Example: class A+
                    // and base price 2,50 give A+, then Grundpreis : 2,50 on a second line; with
                    // only a base price there is no leading line break.
                    if(energyEfficiency != null && !"".equals(energyEfficiency) && !energyEfficiency.equalsIgnoreCase("null")){
                        energyText = energyText + energyEfficiency;
                    }
                    if (basePrice != null && !"".equals(basePrice) && !basePrice.equalsIgnoreCase("null")) {
                        if(energyText.length() == 0) {
                            energyText = energyText + "Grundpreis : " + basePrice;
                        }else{
                            energyText = energyText + "\nGrundpreis : " + basePrice;
                        }
                    }

                    if(energyText.length() > 0){
                        itemHolder.enrgyEffClsOrBasePrice.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        itemHolder.enrgyEffClsOrBasePrice.setVisibility(View.VISIBLE);
                        itemHolder.enrgyEffClsOrBasePrice.setText(energyText);
                    }

                    if(tag.getShippingText() != null) {
                        itemHolder.shippingInfo.setText("Versand: " + tag.getShippingText());
                    }else{
                        itemHolder.shippingInfo.setText("");
                    }

                    // The single seller's logo is shown when it has an image path; otherwise the
                    // seller's name goes into numSellersView.
                    if (tag.getImagePath() != null && tag.getImagePath().length() > 0) {
                        itemHolder.sellerImage.setVisibility(View.VISIBLE);
                        if(getActivity() != null) {
                            Picasso.with(getActivity()).load(tag.getImagePath()).placeholder(R.drawable.loading).into(itemHolder.sellerImage);
                        }
                    } else {
                        itemHolder.numSellersView.setVisibility(View.VISIBLE);
                        itemHolder.sellerImage.setVisibility(View.GONE);
                        itemHolder.numSellersView.setText(tag.getName());
                    }
                }
            } else {
                itemHolder.numSellersView.setVisibility(View.VISIBLE);
                itemHolder.numSellersView.setText(getResources().getString(R.string.brcktTxtNumSellers, 0));
            }

            // New products show the price when it is positive; otherwise they show Neuheit! with
            // no price disclaimer. In both cases the name gets a small red superscript NEU through
            // Html.
            if (isNew) {
                if (product.getLowestPrice() > 0) {
                    itemHolder.ab.setVisibility(View.VISIBLE);
                    itemHolder.priceView.setVisibility(View.VISIBLE);
                    itemHolder.priceFractionalPart.setVisibility(View.VISIBLE);
                    itemHolder.currencySymbol.setVisibility(View.VISIBLE);
                    if (getActivity() != null) {
                        Utility.setGTPriceStyleFormat(getActivity(), product.getLowestPrice(), itemHolder.currencySymbol, itemHolder.priceView, itemHolder.priceFractionalPart);
                    }
                } else {
                    // IF THE PRODUCT IS NEW (NEUHEIT) AND HAS NO POSITIVE PRICE
                    itemHolder.priceView.setVisibility(View.VISIBLE);
                    itemHolder.priceDisclaimer.setVisibility(View.GONE);
                    itemHolder.priceView.setText("Neuheit!");
                }
                String nameWithDash = name + "  " + "<sup><small>"+"<font color=#ff0000>NEU</font>"+"</small></sup>";
                itemHolder.nameView.setText(Html.fromHtml(nameWithDash));

            } else {
                itemHolder.ab.setVisibility(View.VISIBLE);
                itemHolder.priceView.setVisibility(View.VISIBLE);
                itemHolder.priceFractionalPart.setVisibility(View.VISIBLE);
                itemHolder.currencySymbol.setVisibility(View.VISIBLE);
                if (getActivity() != null ) {
                    Utility.setGTPriceStyleFormat(getActivity(), product.getLowestPrice(), itemHolder.currencySymbol, itemHolder.priceView, itemHolder.priceFractionalPart);
                }
                itemHolder.nameView.setText(name);
            }

            // SET STAR IMAGES ACCORDING TO THE RATING
            if (rating != 0) {
                itemHolder.rating.setVisibility(View.VISIBLE);
                Utility.setStar(itemHolder.star1, rating);
                Utility.setStar(itemHolder.star2, rating - 1);
                Utility.setStar(itemHolder.star3, rating - 2);
                Utility.setStar(itemHolder.star4, rating - 3);
                Utility.setStar(itemHolder.star5, rating - 4);
            }

            // Empty and the literal string null both show the no-image drawable; any other value
            // is loaded by Picasso with a loading placeholder.
            if (!"".equals(imageSource)) {
                if (imageSource.equalsIgnoreCase("null")) {
                    itemHolder.productImage.setImageDrawable(getResources().getDrawable(R.drawable.noimage));
                } else {
                    if(getActivity() != null) {
                        Picasso.with(getActivity()).load(imageSource).placeholder(R.drawable.loading).into(itemHolder.productImage);
                    }
                }
            } else {
                itemHolder.productImage.setImageDrawable(getResources().getDrawable(R.drawable.noimage));

            }

            // One or more reviews show the count formatted with R.string.brcktTxt; otherwise the
            // text is cleared and the view stays hidden.
            if (numReviews == 1) {
                itemHolder.productReview.setVisibility(View.VISIBLE);
                itemHolder.productReview.setText(getResources().getString(R.string.brcktTxt, numReviews));
            } else if (numReviews > 1) {
                itemHolder.productReview.setVisibility(View.VISIBLE);
                itemHolder.productReview.setText(getResources().getString(R.string.brcktTxt, numReviews));
            } else
                itemHolder.productReview.setText("");
            // Line breaks are deleted, not replaced by spaces, so a CR LF between two words joins
            // them.
            itemHolder.description.setText(product.getDescriptionText().replaceAll("(\\r|\\n|\\r\\n)+", ""));

            itemHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A tap on the row already open in list mode does nothing; position is the
                    // adapter position captured when the row was bound.
                    if (currentSelection == position && !isGridView) {
                        return;
                    }
                    Utility.logGoogleAnalyticsEvent("Products viewed", "PRODUCT_DETAILS", "CLICK", null,SCREEN_NAME,getActivity());
                    openProduct(position, product);
                }
            });

        }

    }

    /**
     * Opens a tapped product in the pane next to the list. The phone page overrides this.
     */
    void openProduct(int position, Product product) {
        // Converts the adapter position to a product index with the same offsets used in binding;
        // e.g. grid position 4 without the disclaimer is product 3. The icon becomes the grid icon
        // because the page is about to be in list mode.
        currentSelection = isGridView ? (showDisclaimer ? position - 1 - 1 : position - 1) : position;
        ImageView gridOrListIcon = (ImageView) fragmentView.findViewById(R.id.gridOrListIcon);
        gridOrListIcon.setImageDrawable(getResources().getDrawable(R.drawable.gridmenuicon));

        // Open up the details of the product
        productPageFragment = new ProductPageFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("product", new Product(product));
        productPageFragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.productPageFragment, productPageFragment).commit();
        // From the grid, this switches to list mode and rebuilds the layout; in list mode, only
        // the selection highlight needs redrawing.
        if (isGridView) {
            isGridView = false;
            setPortraitLandscapeLayout(getResources().getConfiguration());
        } else {
            productListAdapter.notifyDataSetChanged();
        }
    }

    // Inner class to handle the response
    private class DataCompletion implements ProductListCompletion {

        /**
         * Applies one page of results. Page 1 replaces the products and the filter groups, while
         * later pages append products. Each call re-enables paging and stores the totals and flags
         * from the response before refreshing the views.
         */
        @Override
        public void complete(List<Product> result, long totalProducts, List<Nla> mynlas, Nla sort, int pageIndex, boolean isOfferProduct, boolean showDisclaimer) {
            if (getActivity() == null) {
                return;
            }

            SearchPageFragmentTablet.this.showDisclaimer   = showDisclaimer;
            isFurtherFetchingEnabled = true;
            SearchPageFragmentTablet.this.pageIndex = pageIndex;
            numProducts = totalProducts;
            isofferOnly = isOfferProduct;
            if(pageIndex == 1){
                myProductList.clear();
                nlas.clear();
                nlas.addAll(mynlas);
            }
            // Removes the sort added for a paging request, so nlas holds only filter groups.
            nlas.remove(sortNla);
            myProductList.addAll(result);
            setProgressBarVisibility();
            updateMenuButtons();
            // The adapter recounts its rows, e.g. adding the loader row while products are still
            // missing.
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        /**
         * isFurtherFetchingEnabled is left unchanged here, so the loader row sends no new request
         * until a later complete call sets it again.
         */
        @Override
        public void error(ERROR_CODES code) {
            if (getActivity() != null) {
                ((MainControllerActivity) getActivity()).alertDialogBox(code);
            }
        }
    }
}
