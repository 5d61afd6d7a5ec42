/*
 * Fetches catalogue data (products, categories, reviews, filter nlas, search suggestions, app
 * version) from a REST backend and turns the JSON replies into the app's model objects. Each
 * public fetch method builds a URL through URLMap, appends an access token with addTokenToURL, and
 * passes the URL and a local IParser to NetworkManager. addTokenToURL builds that token once and
 * caches it in authTokenParam. NetworkManager runs an AsyncTask that performs an HTTPS GET off the
 * main thread, then in onPostExecute calls the parser's parse with the body or its error with an
 * ERROR_CODES value. The parsers share the static JSON helpers further down and report through the
 * caller's completion interface. cancellableFetch, used by getSearchSuggestion, cancels any
 * earlier cancellable request before starting a new one.
 */
package de.evlavik.android.utilities;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import de.evlavik.android.interfaces.AppVersionCompletion;
import de.evlavik.android.interfaces.CategoryListCompletion;
import de.evlavik.android.interfaces.FullProductDetailCompletion;
import de.evlavik.android.interfaces.HeroProductListCompletion;
import de.evlavik.android.interfaces.IParser;
import de.evlavik.android.interfaces.ISearchSuggestionCompletion;
import de.evlavik.android.interfaces.PopularProductListCompletion;
import de.evlavik.android.interfaces.ProductListCompletion;
import de.evlavik.android.interfaces.ReviewListCompletion;
import de.evlavik.android.models.Category;
import de.evlavik.android.models.Nla;
import de.evlavik.android.models.NlaItem;
import de.evlavik.android.models.PricePoint;
import de.evlavik.android.models.Product;
import de.evlavik.android.models.Review;
import de.evlavik.android.models.Tag;
import de.evlavik.android.utilities.enums.ERROR_CODES;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle all calls to the backend data source
 */
public class DataFetchUtility {
    /**
     * Cached access token, already percent-escaped, shared by every request in the process because
     * it is static. Null means the next addTokenToURL call builds and stores a new one, and
     * invalidateAuthToken puts it back to null. Once set, the same token is appended to all later
     * URLs.
     */
    private static String authTokenParam = null;

    /**
     * Fetches the latest app version from the server
     *
     * @param versionCompletion Parser callback
     */
    public static void getLatestAppVersion(final AppVersionCompletion versionCompletion) {
        // Local parser created on each call; it captures versionCompletion and turns the version
        // reply into a plain string.
        class Parser implements IParser {
            @Override
            public void error (final ERROR_CODES errorCode) {
            }

            @Override
            public void parse (final String data) {
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    // optString gives "" when VersionNumber is missing and the text "null" when it
                    // is JSON null, so only a missing or empty value falls back to "0". For
                    // example, {"VersionNumber":"3.7"} completes with "3.7". A malformed body only
                    // prints the stack trace and does not reach the completion.
                    String version = jsonObj.optString("VersionNumber");
                    if (version != null && !version.equals("")) {
                        versionCompletion.complete(version);
                    } else {
                        versionCompletion.complete("0");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The token is appended last, after the path is complete, and addTokenToURL picks "?" or
        // "&" depending on whether a query already exists.
        String appVersionUrl = URLMap.addTokenToURL(URLMap.getAppVersionUrl());

        NetworkManager.fetch(appVersionUrl, new Parser());
    }

    /**
     * Fetches hero products
     *
     * @param completion the required parser to deal with the data returned
     */
    public static void getHeroProducts(final HeroProductListCompletion completion) {

        // Parser for the hero list. Every entry of "results" becomes a stripped Product
        // (isFullProduct false), and the list is delivered in server order in one call.
        class Parser implements IParser {
            @Override
            public void error (final ERROR_CODES errorCode) {
                completion.error(errorCode);
            }

            @Override
            public void parse (final String data) {
                List<Product> productList = new ArrayList<Product>();
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    JSONArray resultsArray = jsonObj.optJSONArray("results");

                    // A JSONException from any entry aborts the whole list and reports
                    // PARSE_ERROR, so no partial list is delivered. This includes a failing get
                    // call inside getProductFromJson.
                    for (int i = 0; i < resultsArray.length(); i++) {
                        JSONObject productJson = resultsArray.getJSONObject(i);

                        Product product = getProductFromJson(productJson, false);
                        productList.add(product);
                    }

                    completion.complete(productList);
                } catch (JSONException e) {
                    completion.error(ERROR_CODES.PARSE_ERROR);
                    e.printStackTrace();
                }
            }
        }

        String heroProductUrl = URLMap.addTokenToURL(URLMap.getHeroProductsUrl());

        NetworkManager.fetch(heroProductUrl, new Parser());
    }

    /**
     * Fetches all the popular products for the given page number
     *
     * @param pageIndex  the page number
     * @param completion the required parser to deal with the data returned
     */
    public static void getPopularProducts(final int pageIndex, final PopularProductListCompletion completion) {

        // Parser for one page of popular products. It hands pageIndex back with the result so the
        // caller can place the page.
        class Parser implements IParser {
            @Override
            public void error (final ERROR_CODES errorCode) {
                completion.error(errorCode);
            }

            @Override
            public void parse (final String data) {
                List<Product> productList = new ArrayList<Product>();
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    // "totalResults" may carry a "+" suffix, so "1000+" is read as 1000. A missing
                    // value gives "", and Long.parseLong then throws NumberFormatException. This
                    // catch takes Exception rather than only JSONException, so that case also ends
                    // as PARSE_ERROR.
                    long totalResults = Long.parseLong(jsonObj.optString("totalResults")
                            .replace("+", ""));

                    JSONArray resultsArray = jsonObj.optJSONArray("results");

                    for (int i = 0; i < resultsArray.length(); i++) {
                        JSONObject productJson = resultsArray.getJSONObject(i);

                        Product product = getProductFromJson(productJson, false);
                        productList.add(product);
                    }

                    completion.complete(productList, totalResults, pageIndex);
                } catch (Exception e) {
                    completion.error(ERROR_CODES.PARSE_ERROR);
                    e.printStackTrace();
                }
            }
        }

        // The page index is added before the token. Because the popular path already holds
        // "?perPage=30", the result looks like "...popular?perPage=30&page=2&access_token=...".
        String popularProductUrl = URLMap.addTokenToURL(URLMap.addPageIndexToQuery(URLMap
                .getPopularProductsUrl(), pageIndex));

        NetworkManager.fetch(popularProductUrl, new Parser());
    }

    // --------------- Category List Interactions --------------
    /**
     * Returns an array of product categories directly under the given Category
     *
     * @param parent     perent of the categories to load
     * @param completion the required parser to deal with the data returned
     */
    public static void getOnlySubCategoryForCategory(final Category parent, final
    CategoryListCompletion completion) {

        // Parser that builds the direct child categories of parent. A null parent means the top
        // level.
        class Parser implements IParser {
            @Override
            public void error (final ERROR_CODES errorCode) {
                // Reports the parent's id, or 0L for the top level or for a parent without an id,
                // so the caller can tell which load failed.
                completion.error((parent != null && parent.getCategoryId() != null ?
                        parent.getCategoryId() : 0L), errorCode);
            }

            @Override
            public void parse (final String data) {
                List<Category> categoryList = new ArrayList<Category>();
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    // getFirstWheel returns null when tumbler, categories or wheel is missing, or
                    // when categories is empty. This method reports that case with id 0L even when
                    // a parent was given.
                    JSONArray wheel = getFirstWheel(jsonObj);

                    if(wheel == null){
                        completion.error(0L, ERROR_CODES.PARSE_ERROR);
                        return;
                    }

                    for (int i = 0; i < wheel.length(); i++) {
                        JSONObject jsonObject = wheel.getJSONObject(i);

                        // parseCategoryData returns null for entries whose type is neither "cat"
                        // nor "all". Those entries are skipped, so the list can be shorter than
                        // the wheel.
                        Category category = DataFetchUtility.parseCategoryData(jsonObject);

                        if (category != null) {
                            if ("all".equals(category.getType())) {
                                category.setName("All Products");
                            }
                            // Levels count from 1 at the top: a child of a level-2 parent gets
                            // level 3. An "all" entry is first renamed "All Products"; under a
                            // parent named "Phones" it then becomes "All Products (Phones)".
                            category.setLevel((parent != null ? 1 + parent.getLevel() : 1));
                            category.setParent(parent);

                            if (parent != null && "all".equals(category
                                    .getType())) {
                                category.setName(category.getName() + " (" + parent.getName()
                                        + ")");
                            }
                            categoryList.add(category);
                        }
                    }
                    // With a parent, the two-argument complete is used so the caller gets the
                    // parent back with its children. At the top level only the list is passed.
                    if (parent != null) {
                        completion.complete(parent, categoryList);
                    } else {
                        completion.complete(categoryList);
                    }
                } catch (JSONException e) {
                    completion.error(0L, ERROR_CODES.PARSE_ERROR);
                    e.printStackTrace();
                }
            }
        }

        // showAll true selects CATEGORY_PATH instead of SEARCH_PATH. That is the only difference
        // in the request from getMenuSubCategoryForCategory.
        String categoryUrl = URLMap.addTokenToURL(URLMap.getPathForCategory(parent, true));
        NetworkManager.fetch(categoryUrl, new Parser());
    }

    /**
     * Returns an array of product categories directly under the given Category
     *
     * @param parent     perent of the categories to load
     * @param completion the required parser to deal with the data returned
     */
    public static void getMenuSubCategoryForCategory(final Category parent, final
    CategoryListCompletion completion) {

        // Parses exactly as getOnlySubCategoryForCategory does. The difference is that every
        // error, including a missing wheel and a parse failure, reports the parent's id instead of
        // 0L.
        class Parser implements IParser {
            @Override
            public void error (final ERROR_CODES errorCode) {
                completion.error((parent != null && parent.getCategoryId() != null ? parent.getCategoryId() : 0L), errorCode);
            }

            @Override
            public void parse (final String data) {
                List<Category> categoryList = new ArrayList<Category>();
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    JSONArray wheel = getFirstWheel(jsonObj);

                    if (wheel == null) {
                        completion.error((parent != null && parent.getCategoryId() != null ? parent.getCategoryId() : 0L),
                                ERROR_CODES.PARSE_ERROR);
                        return;
                    }

                    for (int i = 0; i < wheel.length(); i++) {
                        JSONObject jsonObject = wheel.getJSONObject(i);

                        Category category = DataFetchUtility.parseCategoryData(jsonObject);

                        if (category != null) {
                            if ("all".equals(category.getType())) {
                                category.setName("All Products");
                            }
                            category.setLevel((parent != null ? 1 + parent.getLevel() : 1));
                            category.setParent(parent);

                            if (parent != null && "all".equals(category
                                    .getType())) {
                                category.setName(category.getName() + " (" + parent.getName()
                                        + ")");
                            }
                            categoryList.add(category);
                        }
                    }
                    if (parent != null) {
                        completion.complete(parent, categoryList);
                    } else {
                        completion.complete(categoryList);
                    }
                } catch (JSONException e) {
                    completion.error((parent != null && parent.getCategoryId() != null ? parent.getCategoryId() : 0L),
                            ERROR_CODES.PARSE_ERROR);
                    e.printStackTrace();
                }
            }
        }

        // The one-argument getPathForCategory always builds on SEARCH_PATH.
        String categoryUrl = URLMap.addTokenToURL(URLMap.getPathForCategory(parent));
        NetworkManager.fetch(categoryUrl, new Parser());
    }

    /*
     Product Interactions
    */

    /**
     * Gets products for the given category
     *
     * @param category   where to look for products
     * @param pageIndex  what page of products to get
     * @param nlaList    list of applied nlas
     * @param completion the required parser to deal with the data returned
     */
    public static void getProductsForCategory(final Category category, final int pageIndex, final
    List<Nla> nlaList, final ProductListCompletion completion) {

        // Parser for a category or search page. The reply can be a single product, a pane of
        // ordinary products with filter nlas, or a pane of offer-only products without nlas.
        class Parser implements IParser {
            @Override
            public void error (final ERROR_CODES errorCode) {
                completion.error(errorCode);
            }

            @Override
            public void parse (final String data) {
                List<Product> productList = new ArrayList<Product>();
                List<Nla> newNlaList = new ArrayList<Nla>();
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    JSONObject tumblerObject = jsonObj.optJSONObject("tumbler");
                    JSONObject paneObject = jsonObj.optJSONObject("pane");
                    // defaults to true when the flag is missing
                    boolean showSearchDisclaimer = !jsonObj.has("showSearchDisclaimer")
                            || jsonObj.optBoolean("showSearchDisclaimer");

                    // With neither "tumbler" nor "pane", the body itself is read as one product.
                    // It is reported with total 1, an empty nla list, and the same true flag that
                    // the offer-only branch passes.
                    if (tumblerObject == null && paneObject == null) {
                        // only found one result - show directly
                        Product product = getProductFromJson(jsonObj, false);
                        if (product == null) {
                            completion.error(ERROR_CODES.NO_PRODUCTS_FOUND);
                            return;
                        }
                        productList.add(product);

                        completion.complete(productList, 1L, newNlaList, null, pageIndex, true, showSearchDisclaimer);
                        return;
                    } else if (paneObject == null) {
                        // trigger error: a tumbler without a pane carries no products
                        completion.error(ERROR_CODES.NO_PRODUCTS_FOUND);
                        return;
                    }

                    // else - normal product list

                    long totalResults = 0;

                    // A JSON null total comes back from optString as the text "null" and a
                    // missing one as ""; both leave the total at 0. A "+" suffix is dropped, so
                    // "500+" gives 500.
                    String totalText = paneObject.optString("totalResults").replace
                            ("+", "");
                    if (!totalText.equals("null") && !totalText.isEmpty()) {
                        totalResults = Long.parseLong(totalText);
                    }

                    JSONArray resultsArray = paneObject.optJSONArray("results");
                    // A pane without a tumbler leaves nlasArray null, so such a reply can only
                    // take the offer-only branch.
                    JSONArray nlasArray = tumblerObject != null ? tumblerObject.optJSONArray("nlas") : null;

                    // A zero total counts as no products even when "results" holds entries. The
                    // check runs before either array is read.
                    if (totalResults == 0) {
                        completion.error(ERROR_CODES.NO_PRODUCTS_FOUND);
                        return;
                    }
                    // implies non-offer only products, so add nlas
                    if (nlasArray != null && resultsArray != null) {
                        // Both arrays are present here, so products are read as ordinary products
                        // and sent together with the rebuilt nla list and flag false.
                        for (int j = 0; j < resultsArray.length(); j++) {
                            JSONObject productJson = resultsArray.getJSONObject(j);

                            Product product = getProductFromJson(productJson, false);
                            productList.add(product);
                        }

                        // set the value of nla list
                        for (int i = 0; i < nlasArray.length(); i++) {
                            JSONObject nlaJson = nlasArray.optJSONObject(i);

                            Nla newNla = getNla(nlaJson);
                            // When the server's nla reports index -1, its items are replaced by
                            // two entries from the request's nla of the same name: that nla's
                            // first item and its selected item. If several request nlas share the
                            // name, the last one wins, because each match clears the list again.
                            if (newNla.getSelectedItemIndex() == -1) {
                                String nlaName = newNla.getName();
                                // need to set the default value
                                for (Nla oldNla : nlaList) {
                                    if (nlaName.equals(oldNla.getName())) {
                                        newNla.getItems().clear();
                                        newNla.getItems().add(oldNla.getItems().get(0));
                                        newNla.getItems().add(oldNla.getSelectedItem());
                                    }
                                }
                            }
                            // newNlaList keeps the server's nla order.
                            newNlaList.add(newNla);
                        }

                        completion.complete(productList, totalResults, newNlaList, null, pageIndex,
                                false, showSearchDisclaimer);
                    }
                    // implies offer only products, so no nlas
                    else if (resultsArray != null) {
                        // Results without nlas are built by getOfferOnlyProductFromJson, one tag
                        // per product. They are sent with an empty nla list and flag true.
                        for (int k = 0; k < resultsArray.length(); k++) {
                            JSONObject productJson = resultsArray.getJSONObject(k);

                            Product product = getOfferOnlyProductFromJson(productJson);
                            productList.add(product);
                        }

                        completion.complete(productList, totalResults, newNlaList, null, pageIndex,
                                true, showSearchDisclaimer);
                    }
                    else if (nlasArray == null) {
                        // Only reached when "results" is absent. Both throws end in PARSE_ERROR
                        // through the catch below; when nlas are present, the "No results tag."
                        // message is the one thrown.
                        throw new JSONException("No nlas tag.");
                    }
                    else if (resultsArray == null) {
                        throw new JSONException("No results tag.");
                    }
                } catch (JSONException e) {
                    completion.error(ERROR_CODES.PARSE_ERROR);
                    e.printStackTrace();
                }
            }
        }

        // The URL is built in this order: category path, page index, selected nla queries, and the
        // token last. For example, "...search?node=7" becomes
        // "...search?node=7&page=2&filter=red&access_token=...".
        String categoryUrl = URLMap.addTokenToURL(addNlasToQuery(URLMap.addPageIndexToQuery(URLMap
                .getPathForCategory(category), pageIndex), nlaList));

        NetworkManager.fetch(categoryUrl, new Parser());
    }

    /**
     * Gets the full details of a product
     *
     * @param searchKeyword id of the product
     * @param completion    the required parser to deal with the data returned
     */
    public static void getFullProductDetail(final String searchKeyword, final
    FullProductDetailCompletion completion) {

        // Parser for the detail view. The whole body is one product, read with isFullProduct true
        // so that its embedded reviews are built as well.
        class Parser implements IParser {
            @Override
            public void error (final ERROR_CODES errorCode) {
                completion.error(errorCode);
            }

            @Override
            public void parse (final String data) {
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    Product product = getProductFromJson(jsonObj, true);
                    completion.complete(product);
                } catch (JSONException e) {
                    completion.error(ERROR_CODES.PARSE_ERROR);
                    e.printStackTrace();
                }
            }
        }

        // searchKeyword is appended to the detail path as given. getJSONFromUrl later escapes only
        // spaces and "|".
        String searchUrl = URLMap.addTokenToURL(URLMap.getFullProductURL(searchKeyword));

        NetworkManager.fetch(searchUrl, new Parser());
    }

    /**
     * Gets a list of reviews for a Product
     *
     * @param pageIndex      what page of reviews to get
     * @param product        the product informtion
     * @param completion     the required parser to deal with the data returned
     * @param reviewsStarted Status of reviews
     */
    public static void getProductReviewsList(final int pageIndex, final Product product, final
    ReviewListCompletion completion, final boolean reviewsStarted) {

        // Parser that carries varRevStarted across pages. It starts from the caller's
        // reviewsStarted and is handed back in every completion, so the next page can be requested
        // with the updated value.
        class Parser implements IParser {
            boolean varRevStarted;

            public Parser(final boolean productVariantReviewsStarted) {
                varRevStarted = productVariantReviewsStarted;
            }

            @Override
            public void error (final ERROR_CODES errorCode) {
            }

            @Override
            public void parse (final String data) {
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    // The delivered list holds user reviews first, then at most one separator
                    // review, then variant reviews.
                    JSONArray userReviews = jsonObj.optJSONArray("userReviews");
                    JSONArray productReviews = jsonObj.optJSONArray("productVariantReviews");

                    List<Review> reviewList = new ArrayList<Review>();
                    List<Review> allReviews = new ArrayList<Review>();

                    if (userReviews != null && userReviews.length() > 0) {
                        allReviews.addAll(getReviewsForProduct(userReviews));
                    }

                    if (productReviews != null && productReviews.length() > 0) {
                        // The separator is added only on the first page that holds variant
                        // reviews. After that varRevStarted is true, and later pages append
                        // variant reviews directly.
                        if (!varRevStarted) {
                            reviewList.add(new Review("SimilarProduct", "", null,
                                    "Die folgenden Meinungen wurden f\u00fcr andere Varianten dieses " +
                                            "Produktes verfasst:", 0.0, ""));
                        }

                        List<Review> subList = getReviewsForProduct(productReviews);
                        allReviews.addAll(reviewList);
                        allReviews.addAll(subList);
                        varRevStarted = true;
                    }
                    // If both arrays are missing, the result is complete(null, false, ...); arrays
                    // that are present but empty give an empty list with true. A parse failure is
                    // also reported through complete with null and false, not through error.
                    if (userReviews == null && productReviews == null) {
                        completion.complete(null, false, varRevStarted);
                        return;
                    }

                    completion.complete(allReviews, true, varRevStarted);
                } catch (JSONException e) {
                    completion.complete(null, false, varRevStarted);
                    e.printStackTrace();
                }
            }

        }

        // Here the token comes before the page index, giving
        // "...review/42?perpage=20&access_token=...&page=3".
        String reviewUrl = URLMap.addPageIndexToQuery(URLMap.addTokenToURL(URLMap
                .getProductReviewURL(product)), pageIndex);

        NetworkManager.fetch(reviewUrl, new Parser(reviewsStarted));
    }

    /**
     * Gets the list of (updated) products
     *
     * @param products   list of products
     * @param completion the required parser to deal with the data returned
     */
    public static void getUpdateForProductList(final List<Product> products, final
    ProductListCompletion completion) {

        // Parser for refreshing known products. The reply is a top-level JSON array rather than an
        // object with "results".
        class Parser implements IParser {
            @Override
            public void error (final ERROR_CODES errorCode) {
                completion.error(errorCode);
            }

            @Override
            public void parse (final String data) {
                try {
                    JSONArray jsonArray = new JSONArray(data);
                    List<Product> newProducts = new ArrayList<Product>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject productjsonObj = jsonArray.optJSONObject(i);
                        Product product = getProductFromJson(productjsonObj, false);

                        if (product != null) {
                            newProducts.add(product);
                        }

                    }
                    // The fixed arguments carry no paging data: total 0, a null nla list and page
                    // 0.
                    completion.complete(newProducts, 0, null, null, 0, false, true);
                } catch (JSONException e) {
                    completion.error(ERROR_CODES.PARSE_ERROR);
                    e.printStackTrace();
                }
            }
        }

        // All product ids are joined into one "ptitle" parameter by getProductListQuery, so one
        // request covers the whole list.
        String productUrl = URLMap.addTokenToURL(URLMap.getProductListQuery(products));

        NetworkManager.fetch(productUrl, new Parser());
    }

    /*
    JSON Parsing Methods
     */

    /**
     * @param categoryJson json object to be parsed to get category data
     * @return Category object
     */
    public static Category parseCategoryData(final JSONObject categoryJson) {
        // Only "cat" and "all" entries become categories; a missing type reads as "" and returns
        // null. Name and query are kept as sent, without sanitiseString, and the callers set level
        // and parent afterwards.
        String type = categoryJson.optString("type");
        if (!("cat".equals(type) || "all".equals
                (type))) {
            return null;
        }

        Category category = new Category();
        category.setType(type);
        category.setName(categoryJson.optString("name"));
        category.setQuery(categoryJson.optString("query"));
        category.setLeaf(categoryJson.optBoolean("leaf"));
        return category;
    }

    /**
     * @param parentJsonObject json object to be parsed to get the "Wheel"
     * @return json array of the wheel
     */
    public static JSONArray getFirstWheel(final JSONObject parentJsonObject) {
        try {
            // getJSONObject and getJSONArray throw on a missing or wrongly typed key, and the
            // catch turns that into a null result. Only the first entry of "categories" is used.
            JSONArray categories = parentJsonObject.getJSONObject("tumbler")
                    .getJSONArray("categories");

            if (categories.length() > 0) {
                return categories.getJSONObject(0).getJSONArray("wheel");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @param productReviews json array of the review
     * @return list of reviews
     */
    public static List<Review> getReviewsForProduct(final JSONArray productReviews) {
        // Each array entry maps to one Review, in array order, with nothing filtered out.
        List<Review> reviewList = new ArrayList<Review>();
        for (int i = 0; i < productReviews.length(); i++) {
            Review review = getReviewFromJson(productReviews.optJSONObject(i));
            reviewList.add(review);
        }

        return reviewList;
    }

    /**
     * @param reviewJson json object to get the review
     * @return review object
     */
    public static Review getReviewFromJson(final JSONObject reviewJson) {
        Review review = new Review();
        review.setAuthor(reviewJson.optString("author"));
        review.setTitle(reviewJson.optString("title"));

        String dateString = reviewJson.optString("reviewDate");
        // The pattern carries no zone and none is set, so the time is read in the device's default
        // zone. A missing or malformed date is logged and leaves the review's date unset, while
        // the rest of the review is still built.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        try {
            review.setDate(inputFormat.parse(dateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Text and variant text pass through sanitiseString, while author and title are kept raw.
        // The disclaimer is set only when "variantText" exists.
        review.setReview(sanitiseString(reviewJson.optString("text")));
        if (reviewJson.has("variantText")) {
            review.setReviewDisclaimer(sanitiseString(reviewJson.optString("variantText")
            ));

        }

        // optDouble gives NaN when "rating" is missing or not numeric.
        review.setRating(reviewJson.optDouble("rating"));
        return review;
    }

    /**
     * @param productTags json array of the tags
     * @return list of tags
     */
    public static List getTagsForProduct(final JSONArray productTags) {
        // The list always starts with a placeholder Tag whose id is -1, so its size is the number
        // of server tags plus one. An entry that is not an object adds null, because
        // getTagFromJson returns null for it.
        List tagList = new ArrayList<Tag>();

        Tag infoTag = new Tag();
        infoTag.setTagId(-1L);
        tagList.add(infoTag);

        for (int i = 0; i < productTags.length(); i++) {
            Tag tag = getTagFromJson(productTags.optJSONObject(i));
            tagList.add(tag);
        }

        return tagList;
    }

    /**
     * @param tagJson json object to get the tag
     * @return tag
     */
    public static Tag getTagFromJson(final JSONObject tagJson) {
        // A null input gives null. getProductFromJson stores that as the sponsored tag when
        // "sponsoredTag" is absent.
        if (tagJson == null) {
            return null;
        }

        Tag tag = new Tag();
        // Missing numbers fall back to 0 for optLong and optInt and to NaN for optDouble; missing
        // strings become "".
        tag.setTagId(tagJson.optLong("tagId"));
        tag.setPrice(tagJson.optDouble("priceRaw"));
        tag.setShipping(tagJson.optDouble("shippingRaw"));
        tag.setShippingText(tagJson.optString("shipping"));

        JSONObject seller = tagJson.optJSONObject("seller");
        // A missing seller leaves the tag without logo, name or rating.
        if (seller != null) {
            tag.setImagePath(seller.optString("logo"));
            tag.setName(seller.optString("name"));

            // The seller's averageRating arrives as localised text and is converted by
            // Utility.getDecimalFromLocalisedString.
            tag.setRating(Utility.getDecimalFromLocalisedString(seller.optString("averageRating")));
        }

        tag.setClickPath(tagJson.optString("clickUrl"));
        tag.setCondition(tagJson.optString("condition"));
        tag.setTagName(tagJson.optString("tagName"));
        tag.setIsAvailable(tagJson.optBoolean("isAvailable"));
        tag.setAvailableNorm(tagJson.optString("availableNorm"));
        tag.setStockStatusId(tagJson.optInt("stockStatusId"));
        tag.setIsFreeShipping(tagJson.optBoolean("isFreeShipping"));
        tag.setBasePrice(tagJson.optString("BasePrice"));
        tag.setEnergyEfficiencyClass(tagJson.optString("EnergyEfficiencyClass"));

        return tag;
    }

    /**
     * @param offerJson json object to get the product
     * @return product
     */
    public static Product getOfferOnlyProductFromJson(final JSONObject offerJson) throws JSONException {
        // Builds a Product from a single offer. The offer itself becomes the only Tag and also
        // supplies the product's id (tagId), name (tagName) and lowest price (priceRaw).
        List<Tag> tagList = new ArrayList<Tag>();
        Tag tag = new Tag();

        tag.setTagId(offerJson.optLong("tagId"));
        tag.setPrice(offerJson.optDouble("priceRaw"));
        tag.setShipping(offerJson.optDouble("shippingRaw"));
        tag.setShippingText(offerJson.optString("shipping"));
        tag.setClickPath(offerJson.optString("clickUrl"));
        tag.setCondition(offerJson.optString("condition"));
        tag.setTagName(offerJson.optString("tagName"));
        tag.setIsAvailable(offerJson.optBoolean("isAvailable"));
        tag.setAvailableNorm(offerJson.optString("availableNorm"));
        tag.setStockStatusId(offerJson.optInt("stockStatusId"));
        tag.setIsFreeShipping(offerJson.optBoolean("isFreeShipping"));
        tag.setBasePrice(offerJson.optString("BasePrice"));
        tag.setEnergyEfficiencyClass(offerJson.optString("EnergyEfficiencyClass"));


        JSONObject sellerObj = offerJson.optJSONObject("seller");
        // A missing seller is logged, and the tag keeps no logo, name or rating. The product
        // rating below follows the tag, and stays 0.0 when the tag has none.
        if (sellerObj == null) {
            Utility.logUnexpectedBehaviourException("ERROR : Seller is null for offer only product" +
                    ". \nName = " + offerJson.optString("tagName") + "\nPTitleId = "
                    + offerJson.optLong("tagId"));
        } else {
            tag.setImagePath(sellerObj.optString("logo"));
            tag.setName(sellerObj.optString("name"));

            tag.setRating(Utility.getDecimalFromLocalisedString(sellerObj.optString("averageRating")));
        }

        tagList.add(tag);

        Product product = new Product();
        // Unlike getProductFromJson, the image key here is "imageURL". Highest price, reviews,
        // specs and price history are not set.
        product.setName(sanitiseString(offerJson.optString("tagName")));
        product.setLowestPrice(offerJson.optDouble("priceRaw"));
        product.setIsNew(offerJson.optBoolean("isNew"));
        product.setImageSource(offerJson.optString("imageURL"));
        product.setPtitleId(offerJson.optLong("tagId"));
        product.setDescriptionText(sanitiseString(offerJson.optString("description")));
        if (tag.getRating() != null) {
            product.setRating(tag.getRating());
        }
        product.setNumTags(1);
        product.setTags(tagList);
        product.setIsOfferOnly(true);

        return product;

    }

    /**
     * @param productJson   json object to get the product
     * @param isFullProduct shows whether the object contains full product or an stripped version
     * @return product object
     */
    public static Product getProductFromJson(final JSONObject productJson, final boolean isFullProduct)
            throws JSONException {
        // Builds a product from a list entry or a detail reply. Top-level fields use opt calls
        // with defaults, but the sponsored image, marketplace tag, review count and product ids
        // use get calls. Those throw JSONException when a key is missing, which aborts the
        // caller's whole parse.
        Product product = new Product();
        product.setName(sanitiseString(productJson.optString("name")));
        product.setLowestPrice(productJson.optDouble("lowestPriceRaw"));
        product.setHighestPrice(productJson.optDouble("highestPriceRaw"));
        product.setNormalizedHighestPrice(productJson.optDouble("gtHighestPriceRaw"));
        product.setSavings(productJson.optString("gtSavings"));
        product.setIsNew(productJson.optBoolean("isNew"));

        // A present "sponsoredIamge" object must hold all four keys. Its ImageUrl then replaces
        // "imageUrl" as the image source.
        JSONObject sponsoredImageObj = productJson.optJSONObject("sponsoredIamge");
        if (sponsoredImageObj != null) {
            product.setImageSource(sponsoredImageObj.getString("ImageUrl"));
            product.setImageClickOut(sponsoredImageObj.getString("ImageClickoutUrl"));
            product.setImageTitle(sponsoredImageObj.getString("ImageTitle"));
            product.setImageText(sponsoredImageObj.getString("Text"));
        } else {
            product.setImageSource(productJson.optString("imageUrl"));
        }

        JSONObject marketPlaceObj = productJson.optJSONObject("marketplaceTag");
        // A present marketplaceTag must hold clickoutUrl, price and sellerLogoUrl, or
        // getString/getDouble throws.
        if (marketPlaceObj != null) {
            product.setMarketPlaceClickOut(marketPlaceObj.getString("clickoutUrl"));
            product.setMarketPlacePrice(marketPlaceObj.getDouble("price"));
            product.setMarketPlaceSellerLogo(marketPlaceObj.getString("sellerLogoUrl"));
        }

        product.setPtitleId(productJson.optLong("productTitleId"));
        product.setDescriptionText(sanitiseString(productJson.optString("description")));

        JSONObject reviewObj = productJson.optJSONObject("reviews");
        if (reviewObj != null) {
            // Stripped products only get the review count, which must be present as an int. Full
            // products get reviews and counts only when "userReviews" is non-empty; variant
            // reviews alone are not attached, and then setNumReviews is never called.
            if (!isFullProduct) {
                product.setNumReviews(reviewObj.getInt("numReviews"));
            } else {
                JSONArray userReviews = reviewObj.optJSONArray("userReviews");
                JSONArray productReviews = reviewObj.optJSONArray("productVariantReviews");

                List<Review> reviewList = new ArrayList<Review>();
                List<Review> allReviews = new ArrayList<Review>();

                if (userReviews != null && userReviews.length() > 0) {
                    allReviews.addAll(getReviewsForProduct(userReviews));

                    // The separator goes between user and variant reviews whenever both are
                    // non-empty. There is no page flag here, unlike the parser in
                    // getProductReviewsList.
                    if (productReviews != null && productReviews.length() > 0) {
                        reviewList.add(new Review("SimilarProduct", "", null,
                                "Die folgenden Meinungen wurden f\u00fcr andere Varianten dieses " +
                                        "Produktes verfasst:", 0.0, ""));
                        List<Review> subList = getReviewsForProduct(productReviews);
                        allReviews.addAll(reviewList);
                        allReviews.addAll(subList);
                    }

                    if (reviewObj.has("numVariantReviews")) {
                        product.setNumVariantReviews(reviewObj.getInt("numVariantReviews"));
                    }

                    product.setReviews(allReviews);
                    product.setNumReviews(reviewObj.getInt("numReviews"));
                }
            }
        }

        JSONArray tags = productJson.optJSONArray("tags");
        if (tags != null) {
            // getTagsForProduct puts the placeholder tag with id -1 in front of the server's tags.
            product.setTags(getTagsForProduct(tags));
        }

        JSONObject sponsoredTag = productJson.optJSONObject("sponsoredTag");
        product.setSponsoredTag(getTagFromJson(sponsoredTag));

        JSONArray priceHistoryJsonArray = productJson.optJSONArray("priceHistoryData");

        JSONArray productIds = productJson.optJSONArray("productIds");
        if (productIds != null) {
            // Only the first id is used. An empty array makes getString(0) throw, failing the
            // whole product.
            product.setProductId(productIds.getString(0));
        }

        // A missing averageRating gives NaN. It is set independently of any tag rating.
        product.setRating(productJson.optDouble("averageRating"));
        product.setNumSellers(productJson.optInt("numSellers"));
        // An absent "specs" or "priceHistoryData" yields null rather than an empty collection.
        product.setSpecs(getSpecsForProducts(productJson.optJSONArray("specs")));
        product.setPricePoints(getPriceHistoryData(priceHistoryJsonArray));
        product.setNumTags(productJson.optInt("numTags"));

        return product;
    }

    /**
     * Rebuilds a specs array recursively into objects holding only a sanitised "name", a sanitised
     * "value" and a nested "specs". Each field is read in its own try, so one bad field is logged
     * and falls back to "" or null instead of dropping the entry.
     */
    private static JSONArray getSpecsForProducts(final JSONArray specsArray) {
        if (specsArray == null) {
            return null;
        }
        JSONArray modifiedArray = new JSONArray();
        for (int i = 0; i < specsArray.length(); i++) {
            JSONObject specJson = specsArray.optJSONObject(i);
            String name = "";
            try {
                if (specJson.has("name")) {
                    name = specJson.getString("name");
                }
            } catch (JSONException e) {
                Log.d("INTERNAL", "Cannot get name from specs Array");
            }

            String value = "";
            try {
                if (specJson.has("value")) {
                    value = specJson.getString("value");
                }
            } catch (JSONException e) {
                Log.d("INTERNAL", "Cannot get value from specs Array");
            }

            JSONArray nestedSpecs = null;
            try {
                if (specJson.has("specs")) {
                    // A JSON null for nested specs reads as the text "null" and is skipped. A
                    // nested value that is not an array is skipped as well, because getJSONArray
                    // throws and the catch only logs.
                    if (!specJson.getString("specs").equals("null")) {
                        nestedSpecs = getSpecsForProducts(specJson.getJSONArray("specs"));
                    }
                }
            } catch (JSONException e) {
                Log.d("INTERNAL", "Cannot get specs from specs Array");
            }

            JSONObject modifiedObj = new JSONObject();
            try {
                modifiedObj.put("name", sanitiseString(name));
            } catch (JSONException e) {
                Log.d("INTERNAL", "Cannot add name to JsonObject for specs");
            }
            try {
                modifiedObj.put("value", sanitiseString(value));
            } catch (JSONException e) {
                Log.d("INTERNAL", "Cannot add value to JsonObject for specs");
            }
            try {
                // org.json's put with a null value removes the key, so entries without nested
                // specs carry no "specs" key at all.
                modifiedObj.put("specs", nestedSpecs);
            } catch (JSONException e) {
                Log.d("INTERNAL", "Cannot add specs to JsonObject for specs");
            }
            modifiedArray.put(modifiedObj);
        }
        return modifiedArray;
    }

    /**
     * @param array array of price data
     * @return list of price data
     */
    private static List getPriceHistoryData(final JSONArray array) {
        // A null array gives a null list rather than an empty one. Entries that are not objects
        // are skipped, because getPricePointFromJSON returns null for them.
        if (array == null) {
            return null;
        }
        List pricePoints = new ArrayList<PricePoint>();
        for (int i = 0; i < array.length(); i++) {
            PricePoint pricePoint = getPricePointFromJSON(array.optJSONObject(i));
            if (pricePoint != null) {
                pricePoints.add(pricePoint);
            }
        }
        return pricePoints;
    }

    /**
     * @param priceDataJSON price data in object format
     * @return price entry to be plotted in the line chart
     */
    private static PricePoint getPricePointFromJSON(final JSONObject priceDataJSON) {
        if (priceDataJSON == null) {
            return null;
        }

        PricePoint pricePoint = new PricePoint();

        // As in getReviewFromJson, the time is read in the device's default zone. A bad date
        // leaves the date unset, but the point is still kept with its price; a missing "price"
        // gives NaN.
        String dateString = priceDataJSON.optString("priceDate");
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                Locale.ENGLISH);
        try {
            pricePoint.setDate(inputFormat.parse(dateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        pricePoint.setMinPrice(priceDataJSON.optDouble("price"));
        return pricePoint;
    }

    /**
     * @param nlaJson json object which contains the nla data
     * @return nla object
     */
    public static Nla getNla(final JSONObject nlaJson) {
        // The nla name is kept unsanitised. Items are set only when "wheel" exists; otherwise the
        // Nla keeps its own default. Entries that are not objects are skipped.
        Nla nla = new Nla();
        nla.setName(nlaJson.optString("name"));

        JSONArray nlaitems = nlaJson.optJSONArray("wheel");
        if (nlaitems != null) {
            List<NlaItem> items = new ArrayList<NlaItem>();
            for (int i = 0; i < nlaitems.length(); i++) {
                NlaItem item = getNlaItem(nlaitems.optJSONObject(i));
                if (item != null) {
                    items.add(item);
                }
            }
            nla.setItems(items);
        }
        return nla;
    }

    /**
     * @param itemJson json object which contains the "Wheel" data
     * @return wheel element of nla
     */
    public static NlaItem getNlaItem(final JSONObject itemJson) {
        if (itemJson == null) {
            return null;
        }
        NlaItem item = new NlaItem();
        item.setName(sanitiseString(itemJson.optString("name")));
        item.setSelected(itemJson.optBoolean("selected"));

        // The query falls back to "filter=" plus the value, so {"value":"red"} gives "filter=red".
        // This query is what addNlasToQuery appends once the item is selected.
        String urlQuery = itemJson.optString("query");

        if (urlQuery == null || urlQuery.isEmpty()) {
            urlQuery = "filter=" + itemJson.optString("value");
        }

        item.setQuery(urlQuery);
        // numResults becomes 0 when missing.
        item.setNumResults(itemJson.optLong("numResults"));

        return item;
    }

    /**
     * @param input string to be sanitised
     * @return sanitised string
     */
    public static String sanitiseString(final String input) {
        // This runs in one pass in the order shown, so an entity formed by decoding "&amp;" is not
        // decoded again: "&amp;lt;" becomes "&lt;". Line breaks and bold tags are removed, not
        // replaced by spaces. Callers pass optString results, which are never null.
        return input.replaceAll("&nbsp;", " ")
                .replaceAll("&amp;", "&")
                .replaceAll("&#39;", "'")
                .replaceAll("&gt;", ">")
                .replaceAll("&lt;", "<")
                .replaceAll("&#34;", "\"")
                .replaceAll("<br>", "")
                .replaceAll("</br>", "")
                .replaceAll("<b>", "")
                .replaceAll("</b>", "");
    }

    /**
     * @param inputUrl existing url to be appended
     * @param nlas     list of applied nlas
     * @return url with the queries of the selected nla items appended
     */
    private static String addNlasToQuery(final String inputUrl, final List<Nla> nlas) {
        // A null list leaves the URL unchanged. For example, "x?page=1" with a selected item whose
        // query is "filter=red" becomes "x?page=1&filter=red"; on a URL without "?", the first
        // query added starts with "?".
        if (nlas == null) {
            return inputUrl;
        }
        String url = inputUrl;
        for (Nla nla : nlas) {
            // nlas left at their first item add no filter
            if (nla.getSelectedItemIndex() == 0) {
                continue;
            }
            if (url.contains("?")) {
                url += "&" + nla.getSelectedItem().getQuery();
            } else {
                url += "?" + nla.getSelectedItem().getQuery();
            }
        }
        return url;
    }

    /**
     * Fetches search suggestions for the given keyword
     *
     * @param keyword         the search keyword
     * @param completion      the required parser to deal with the data returned
     * @param highLightstring text passed on to the completion along with the suggestions
     */
    public static void getSearchSuggestion(final String keyword, final
    ISearchSuggestionCompletion completion, final String highLightstring) {

        // Suggestion parser. The highlight string is handed back unchanged, together with the
        // suggestion texts.
        class Parser implements IParser {
            @Override
            public void error (final ERROR_CODES errorCode) {
                completion.searchSuggestionFail(errorCode);
            }

            @Override
            public void parse (final String data) {
                try {
                    List<String> suggestions = new ArrayList<String>();
                    JSONArray suggestionArray = new JSONObject(data).optJSONArray("suggestions");
                    for (int i = 0; i < suggestionArray.length(); i++) {
                        // Only each suggestion's "text" is kept. Every entry must be an object,
                        // otherwise getJSONObject throws and the whole list fails with
                        // PARSE_ERROR.
                        suggestions.add(suggestionArray.getJSONObject(i).optString("text"));
                    }
                    completion.searchSuggestionComplete(suggestions, highLightstring);
                } catch (JSONException e) {
                    completion.searchSuggestionFail(ERROR_CODES.PARSE_ERROR);
                    e.printStackTrace();
                }
            }
        }

        // The keyword is inserted as given; getJSONFromUrl later turns its spaces into %20.
        String suggestionUrl = URLMap.addTokenToURL(URLMap.getSearchSuggestionURLForKeyword(keyword));

        // Any earlier suggestion request still running is cancelled. A cancelled AsyncTask does
        // not run onPostExecute, so that earlier parser is not called.
        NetworkManager.cancellableFetch(suggestionUrl, new Parser());
    }

    /**
     * Drops the cached access token so that a new one is created on the next request
     */
    public static void invalidateAuthToken() {
        // The next addTokenToURL call then builds a fresh token with a new expiry time.
        authTokenParam = null;
    }

    /**
     * Class to add browse parameters to be added to the end of the search path
     */
    public static class URLMap {
        static String BASE_URL_PRODUCTION = "https://www.pricecompare.example";
        static String BASE_URL_DEBUG = "https://www.pricecompare.example";

        static String BASE_QUERY = "";

        /**
         * getBaseRestApiUrl picks one of these channel names on each call, depending on
         * Utility.isTablet.
         */
        static String CHANNEL_NAME_PHONE = "GTAndroidPhone";
        static String CHANNEL_NAME_TAB = "GTAndroidTab";

        static String SEARCH_SUGGEST_PATH = "buyer/opensearch.jsp";

        static String CATEGORY_PATH = "catalog/tumbler/category";
        static String SEARCH_PATH = "catalog/tumbler/search";
        static String PRODUCT_PATH = "catalog/ptitle";
        static String PRODUCT_DETAIL_PATH = "catalog/ptitle/full/";
        static String REVIEW_PATH = "catalog/ptitle/review/";
        static String APP_VERSION_PATH = "appversion";
        /**
         * The hero and popular paths already carry a query, so any parameters added later are
         * joined with "&".
         */
        static String HERO_PRODUCT_PATH = "catalog/tumbler/hero?op=0";
        static String POPULAR_PRODUCT_PATH = "catalog/tumbler/popular?perPage=30";
        static String PRODUCT_ALARM_PATH = "catalog/ptitle/pricealarm";

        public static String getBaseUrl () {
            // The system property evlavik.baseUrl points the app at another host (the stand-in
            // server in stubs/server); without it the production host is used.
            return System.getProperty("evlavik.baseUrl", BASE_URL_PRODUCTION);
        }

        public static String getBaseRestApiUrl () {
            // On a phone this gives the base URL plus "/mobileapi/GTAndroidPhone/". Every path
            // constant is appended after that trailing slash.
            return getBaseUrl() + "/mobileapi/" + (Utility.isTablet() ? CHANNEL_NAME_TAB :
                    CHANNEL_NAME_PHONE) + "/";
        }

        /**
         * @param keyword search keyword
         * @return search suggestion url for the keyword
         */
        public static String getSearchSuggestionURLForKeyword(final String keyword) {
            // The keyword is inserted as given, between the fixed perpage parameter and
            // BASE_QUERY.
            return getBaseRestApiUrl() + SEARCH_SUGGEST_PATH + "?perpage=5&search=" + keyword + "&" +
                    BASE_QUERY;

        }

        /**
         * @param inputCategory category entity to get the path query
         * @return path query
         */
        public static String getPathForCategory(final Category inputCategory) {
            // The category's query is put right after "?", so it must not start with "?" itself,
            // and it must be non-null because contains is called on it.
            if (inputCategory != null) {
                String url = getBaseRestApiUrl() + SEARCH_PATH + "?" + inputCategory.getQuery();

                // Only affix remaining parameters if this is terminal
                if (!inputCategory.getQuery().contains("node")) {
                    url += BASE_QUERY;
                }
                return url;
            }
            return getBaseRestApiUrl() + SEARCH_PATH + "?" + BASE_QUERY;
        }

        /**
         * @param inputCategory category entity to get the path query
         * @param showAll       boolean value to select the category path or search path
         * @return path query for the category
         */
        public static String getPathForCategory(final Category inputCategory, final boolean
                showAll) {
            // showAll true uses CATEGORY_PATH and false uses SEARCH_PATH; with false the result
            // matches the one-argument overload.
            String pathPrefix;
            if (showAll) {
                pathPrefix = CATEGORY_PATH;
            } else {
                pathPrefix = SEARCH_PATH;
            }
            if (inputCategory != null) {
                String url = getBaseRestApiUrl() + pathPrefix + "?" + inputCategory.getQuery();

                // Only affix remaining parameters if this is terminal
                if (!inputCategory.getQuery().contains("node")) {
                    url += BASE_QUERY;
                }
                return url;
            }

            return getBaseRestApiUrl() + pathPrefix + "?" + BASE_QUERY;
        }

        /**
         * @param id product id for product detail
         * @return product detail url
         */
        public static String getFullProductURL(final String id) {
            // The id is appended to the detail path as given, with no query string.
            return getBaseRestApiUrl() + PRODUCT_DETAIL_PATH + id;
        }

        /**
         * @param inputUrl  existing url to be appended
         * @param pageIndex page number to be appended
         * @return url with page index appended
         */
        public static String addPageIndexToQuery(final String inputUrl, final int pageIndex) {
            String url;
            // For example, "x?a=1" with 3 gives "x?a=1&page=3", and "x" with 0 gives "x?page=0".
            if (inputUrl.contains("?")) {
                url = inputUrl + "&page=" + pageIndex;
            } else {
                url = inputUrl + "?page=" + pageIndex;
            }
            return url;
        }

        /**
         * @return app verions url
         */
        public static String getAppVersionUrl() {
            return getBaseRestApiUrl() + APP_VERSION_PATH;
        }

        /**
         * @return hero product url
         */
        public static String getHeroProductsUrl() {
            return getBaseRestApiUrl() + HERO_PRODUCT_PATH;
        }

        /**
         * @return popular products url
         */
        public static String getPopularProductsUrl() {
            return getBaseRestApiUrl() + POPULAR_PRODUCT_PATH;
        }

        /**
         * @return price alert url
         */
        public static String getProductAlarmUrl() {
            return getBaseRestApiUrl() + PRODUCT_ALARM_PATH;
        }

        /**
         * @param inputUrl existing url to be appended
         * @return inputUrl with access token appended
         */
        public static String addTokenToURL(final String inputUrl) {

            // Cached path: the stored token is reused as is, joined with "?" or "&" in the same
            // way as addPageIndexToQuery.
            if (authTokenParam != null) {
                String url;
                if (inputUrl.contains("?")) {
                    url = inputUrl + "&access_token=" + authTokenParam;
                } else {
                    url = inputUrl + "?access_token=" + authTokenParam;
                }
                return url;
            } else {
                // The expiry is one hour from now, formatted as day.month.year and 24-hour time in
                // UTC.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                dateFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));

                String dt = dateFormat.format(new Date(System.currentTimeMillis() + 60 * 60 *
                        1000));

                Map<String, String> keyNameValues = new HashMap<>();
                keyNameValues.put("name", "Windows 8 App");
                keyNameValues.put("api_id", "YOUR_API_ID");
                keyNameValues.put("track_id", "YOUR_TRACK_ID");
                keyNameValues.put("secret_key", "YOUR_SECRET_KEY");

                Map<String, String> expiryValues = new HashMap<>();
                expiryValues.put("time_expired", dt);

                // The expiry map serialises to a one-key JSON object, which Utility.toBase64String
                // encodes. The regex ".$" then removes its final character.
                String token_content =
                        Utility.toBase64String(new JSONObject(expiryValues).toString());
                token_content = token_content.replaceAll(".$", "");

                // Properly format the token content
                token_content = keyNameValues.get("api_id") + "." + token_content
                        + ".3600";
                // Line breaks are stripped so the token is a single line. This must happen before
                // the hash, because the hash covers this exact text.
                token_content = token_content.replace("\n", "").replace("\r", "");
                // The digest input is the literal prefix "TokenHash" followed by the token
                // content.
                String token_hash = "TokenHash" + token_content;

                try {
                    //Using MD5
                    MessageDigest m = MessageDigest.getInstance("MD5");
                    m.update(token_hash.getBytes("UTF-8"));
                    byte s[] = m.digest();

                    StringBuilder sb = new StringBuilder(s.length);

                    // convert the digest to upper case hex
                    for (byte aB : s) {
                        // Integer.toHexString sign-extends negative bytes, so 0xAB gives
                        // "ffffffab" and only the last two digits are kept. A small value such as
                        // 5 gives "5", which is padded to "005" and cut to "05". Sixteen MD5 bytes
                        // therefore yield 32 hex digits.
                        String twoDigitString = Integer.toHexString(aB);
                        if (twoDigitString.length() < 2) {
                            twoDigitString = "00" + twoDigitString;
                        }
                        sb.append(twoDigitString.substring(twoDigitString.length() - 2));
                    }
                    token_hash = sb.toString().toUpperCase();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The final token is the content, a dot and the hash, percent-escaped once and
                // then cached. The dots survive escaping because 0x2E lies in the kept range.
                token_hash = stringByAddingPercentEscapesUsingEncoding(token_content + "." +
                        token_hash);
                authTokenParam = token_hash;
                String url;
                if (inputUrl.contains("?")) {
                    url = inputUrl + "&access_token=" + authTokenParam;
                } else {
                    url = inputUrl + "?access_token=" + authTokenParam;
                }
                return url;
            }
        }

        /**
         * @param s String to be encoded for percentEscapesUsingEncoding
         * @param e name of the charset used to get the bytes of the string
         * @return percent escaped string
         * @throws UnsupportedEncodingException if the charset is not supported
         */
        public static String stringByAddingPercentEscapesUsingEncoding(final String s, final
        String e) throws UnsupportedEncodingException {
            // Each byte of the encoded string is kept when it is printable ASCII (0x21 to 0x7E)
            // and not in the excluded set; every other byte becomes "%" plus two uppercase hex
            // digits. For example, a space gives "%20" and "é" in UTF-8 gives "%C3%A9".
            byte[] bytes = s.getBytes(e);
            StringBuilder sb = new StringBuilder(bytes.length);
            for (byte b : bytes) {
                int value = b;
                // Java bytes are signed, so 0xC3 arrives as -61. Adding 256 restores 195, so the
                // range checks and the %02X format see the unsigned value.
                if (value < 0) {
                    value += 256;
                }
                boolean isValid = value > 0x20 && value < 0x7F; // exclude space in ascii table
                isValid = isValid && value != 0x22; // exclude "
                isValid = isValid && value != 0x25; // exclude %
                isValid = isValid && value != 0x3C; // exclude <
                isValid = isValid && value != 0x3E; // exclude >
                isValid = isValid && value != 0x5B; // exclude [
                isValid = isValid && value != 0x5C; // exclude \
                isValid = isValid && value != 0x5D; // exclude ]
                isValid = isValid && value != 0x5E; // exclude ^
                isValid = isValid && value != 0x60; // exclude `
                isValid = isValid && value != 0x7B; // exclude {
                isValid = isValid && value != 0x7C; // exclude |
                isValid = isValid && value != 0x7D; // exclude }

                if (isValid) {
                    sb.append((char) value);
                } else {
                    sb.append(String.format("%%%02X", value));
                }
            }
            return sb.toString();
        }

        /**
         * @param s String to be encoded for percentEscapesUsingEncoding
         * @return percent escaped string, using UTF-8
         */
        public static String stringByAddingPercentEscapesUsingEncoding(String s) {
            try {
                // UTF-8 is always available on Java platforms, so the checked exception is
                // rethrown as an unchecked one.
                s = stringByAddingPercentEscapesUsingEncoding(s, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                throw new RuntimeException("Java platforms are required to support UTF-8");
            }
            return s;
        }

        /**
         * Ids are joined with "%7C", the escaped form of "|". Ids 11 and 22 give "ptitle=11%7C22",
         * and an empty list gives "ptitle=".
         */
        public static String getProductListQuery(final List<Product> products) {
            String productIdList = "";
            for (Product product : products) {
                if (productIdList.length() == 0) {
                    productIdList += product.getPtitleId();
                } else {
                    productIdList += "%7C" + product.getPtitleId();
                }
            }

            return getBaseRestApiUrl() + PRODUCT_PATH + "?ptitle=" + productIdList;
        }

        /**
         * @param product Product Object
         * @return appended string along with product-id
         */
        public static String getProductReviewURL(final Product product) {
            // "perpage=20" already opens the query, so the page index added later is joined with
            // "&".
            return getBaseRestApiUrl() + REVIEW_PATH + product.getPtitleId() + "?perpage=20";
        }

        /**
         * @param urlString sponsored product url
         * @return same string is returned
         */
        public static String getURLFromClickPath(final String urlString) {
            // Returns its input unchanged.
            return urlString;
        }
    }

    /**
     * Runs each request on its own AsyncTask. The static cancellableHttpFetch holds the one
     * request that cancellableFetch may cancel.
     */
    public static class NetworkManager {
        static HttpFetchOptimised cancellableHttpFetch;
        static Map<String, List<IParser>> activeRequests = new HashMap<String, List<IParser>>();
        static Map<String, ResponseModel> requestDataMap = new HashMap<String, ResponseModel>();

        public static void fetch (final String urlString, final IParser completion) {
            fetchOptimised(urlString, completion);
        }

        public static void cancellableFetch (final String urlString, final IParser completion) {
            cancellableFetchOptimised (urlString, completion);
        }

        public static void fetchOptimised(final String urlString, final IParser completion) {
            // From Honeycomb on, AsyncTask.execute runs tasks one after another, so
            // executeOnExecutor with the shared pool lets requests overlap. Older versions use
            // execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new HttpFetchOptimised(urlString, completion)
                        .executeOnExecutor(Utility.getThreadPoolExecutor());
            } else {
                new HttpFetchOptimised(urlString, completion).execute();
            }
        }

        public static void cancellableFetchOptimised(final String urlString, final IParser
                completion) {
            // cancel(true) asks the running task to stop and interrupts its thread. Afterwards
            // only the newest cancellable request stays referenced.
            if (cancellableHttpFetch != null) {
                cancellableHttpFetch.cancel(true);
            }
            cancellableHttpFetch = new HttpFetchOptimised(urlString, completion);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                cancellableHttpFetch.executeOnExecutor(Utility.getThreadPoolExecutor());
            } else {
                cancellableHttpFetch.execute();
            }
        }

        /**
         * Handles one request per instance, since an AsyncTask can execute only once.
         * doInBackground fills response on a worker thread, and onPostExecute hands the result to
         * the callback on the main thread, so every parser and completion runs there.
         */
        public static class HttpFetchOptimised extends AsyncTask<Void, Void, Void> {
            String url;
            ResponseModel response = new ResponseModel();

            IParser callback;

            public HttpFetchOptimised(final String url_, final IParser callback_) {
                url = url_;
                callback = callback_;
            }

            @Override
            protected Void doInBackground (final Void... params) {
                getJSONFromUrl();
                return null;
            }

            @Override
            protected void onPostExecute (final Void result) {
                super.onPostExecute(result);
                // Only HTTP 200 with a body reaches parse. Any other outcome calls error with the
                // code recorded in getJSONFromUrl, or with NO_DATA_RECEIVED when none was
                // recorded, as with a 201 reply that has a body.
                if (response.responseCode == HttpsURLConnection.HTTP_OK && response.responseData !=
                        null) {

                    callback.parse(response.responseData);
                } else {
                    if (response.errorCode != null) {
                        callback.error(response.errorCode);
                    } else {
                        callback.error(ERROR_CODES.NO_DATA_RECEIVED);
                    }
                }
            }

            void getJSONFromUrl () {
                String correctedUrl = null;
                try {
                    // Only "|" and spaces are escaped here; all other characters in keywords or
                    // ids pass through as given.
                    correctedUrl = url.replace("|", "%7c").replace(" ", "%20");
                    URL requestUrl = new URL(correctedUrl);
                    // The cast requires an https URL. A plain http URL throws ClassCastException,
                    // which the last catch records as NO_DATA_RECEIVED.
                    HttpsURLConnection connection = (HttpsURLConnection) requestUrl
                            .openConnection();
                    connection.setRequestMethod("GET");
                    // Both connecting and reading time out after 95 seconds. A timeout surfaces as
                    // an IOException and is recorded as NO_INTERNET_CONNECTION.
                    connection.setReadTimeout(95 * 1000);
                    connection.setConnectTimeout(95 * 1000);
                    connection.setRequestProperty("User-Agent", "2131558442-Android-3.6.7.110");
                    try {
                        connection.connect();
                        // The status is recorded before the body is read. For error statuses
                        // getInputStream throws: a FileNotFoundException, such as for 404, becomes
                        // INVALID_URL, and any other IOException falls to the outer catch.
                        response.responseCode = connection.getResponseCode();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection
                                .getInputStream(), "utf-8"));
                        StringBuilder sb = new StringBuilder();
                        String line = null;

                        // readLine drops line breaks, so a multi-line body arrives joined without
                        // them; JSON parsing is unaffected.
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        reader.close();
                        String result = sb.toString();
                        // An empty body is recorded as NO_DATA_RECEIVED even when the status is
                        // 200.
                        if (!result.equals("")) {

                            response.responseData = result;
                        } else {
                            response.errorCode = ERROR_CODES.NO_DATA_RECEIVED;
                            Utility.logUnexpectedBehaviourException("ERROR : Status code is OK" +
                                    "(200) but response is null \n URL fired was - " + url);
                        }
                    } catch (NullPointerException | FileNotFoundException e) {
                        response.errorCode = ERROR_CODES.INVALID_URL;
                        Log.e("INTERNAL", "Invalid Url '" + correctedUrl + "'",
                                e);
                    }

                } catch (UnsupportedEncodingException e) {
                    response.errorCode = ERROR_CODES.INVALID_FORMAT;
                    Log.e("INTERNAL", "Invalid format!", e);
                } catch (IOException e) {
                    response.errorCode = ERROR_CODES.NO_INTERNET_CONNECTION;
                    Log.e("INTERNAL", "No internet connection!", e);
                } catch (Exception e) {
                    response.errorCode = ERROR_CODES.NO_DATA_RECEIVED;
                    Log.e("INTERNAL", "No data received!", e);
                }
            }

        }

        /**
         * success passes the body to every parser registered for the URL in activeRequests when
         * the status is 200, and stores the response in requestDataMap in every case. failure
         * sends the error to every registered parser. Both need an entry for the URL in
         * activeRequests.
         */
        static class ResponseDelegate {
            static void success(final String urlstring, final ResponseModel successResponse) {
                if (successResponse.responseCode == HttpsURLConnection.HTTP_OK) {
                    for (IParser parser : activeRequests.get(urlstring)) {
                        parser.parse(successResponse.responseData);
                    }
                }
                requestDataMap.put(urlstring, successResponse);
            }

            static void failure(final String urlstring, final ERROR_CODES error) {
                for (IParser parser : activeRequests.get(urlstring)) {
                    parser.error(error);
                }
            }
        }

        /**
         * Holds the result of a request
         */
        static class ResponseModel {
            /**
             * errorCode stays null until a failure is recorded, and responseCode stays 0 until a
             * status is read. onPostExecute relies on both defaults when it picks between parse
             * and error.
             */
            public ERROR_CODES errorCode;
            public String responseData;
            public long timestamp;
            public int responseCode;
        }
    }
}
