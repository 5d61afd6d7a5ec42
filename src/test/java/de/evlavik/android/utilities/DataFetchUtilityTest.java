package de.evlavik.android.utilities;

import static org.junit.Assert.*;

import de.evlavik.android.TestSupport;
import de.evlavik.android.interfaces.AppVersionCompletion;
import de.evlavik.android.interfaces.CategoryListCompletion;
import de.evlavik.android.interfaces.FullProductDetailCompletion;
import de.evlavik.android.interfaces.HeroProductListCompletion;
import de.evlavik.android.interfaces.ISearchSuggestionCompletion;
import de.evlavik.android.interfaces.NotificationCompletion;
import de.evlavik.android.interfaces.PopularProductListCompletion;
import de.evlavik.android.interfaces.ProductListCompletion;
import de.evlavik.android.interfaces.ReviewListCompletion;
import de.evlavik.android.models.Category;
import de.evlavik.android.models.Nla;
import de.evlavik.android.models.PricePoint;
import de.evlavik.android.models.Product;
import de.evlavik.android.models.Radar;
import de.evlavik.android.models.Review;
import de.evlavik.android.models.Tag;
import de.evlavik.android.models.WatchedProduct;
import de.evlavik.android.utilities.enums.ERROR_CODES;



import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * DataFetchUtility's and NotificationRestClient's requests against the stub server
 * (stubs/server, data in catalog.json); the app (MobileApplication) is set up by Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class DataFetchUtilityTest {

    @After
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    /** What a completion callback delivered: its arguments, or the error code. */
    static class Answer implements HeroProductListCompletion, PopularProductListCompletion, ProductListCompletion,
            FullProductDetailCompletion, ReviewListCompletion, ISearchSuggestionCompletion, AppVersionCompletion,
            NotificationCompletion {
        Object[] got;

        Object[] await() {
            TestSupport.waitFor("an answer", () -> got != null);
            Object[] result = got;
            got = null;
            return result;
        }

        @SuppressWarnings("unchecked")
        <T> T first() {
            return (T) await()[0];
        }

        @Override public void complete(List<Product> products) { got = new Object[]{products}; }
        @Override public void complete(List<Product> products, long total, int page) { got = new Object[]{products, total, page}; }
        @Override public void complete(List<Product> products, long total, List<Nla> nlas, Nla nla, int page,
                                       boolean refreshByNla, boolean newQuery) {
            got = new Object[]{products, total, nlas, page, refreshByNla, newQuery};
        }
        @Override public void complete(Product product) { got = new Object[]{product}; }
        @Override public void complete(List<Review> reviews, boolean hasMore, boolean variantStarted) {
            got = new Object[]{reviews, hasMore, variantStarted};
        }
        @Override public void searchSuggestionComplete(List<String> suggestions, String query) { got = new Object[]{suggestions, query}; }
        @Override public void complete(String value) { got = new Object[]{value}; }
        @Override public void searchSuggestionFail(ERROR_CODES code) { got = new Object[]{code}; }
        @Override public void error(ERROR_CODES code) { got = new Object[]{code}; }
    }

    /** CategoryListCompletion's root-list complete clashes with the product-list one above. */
    static class CategoryAnswer extends Answer implements CategoryListCompletion {
        @Override public void complete(List categories) { got = new Object[]{categories, null}; }
        @Override public void complete(Category parent, List<Category> categories) { got = new Object[]{categories, parent}; }
        @Override public void error(long categoryId, ERROR_CODES code) { got = new Object[]{code, categoryId}; }
    }

    static List<Long> ids(List<Product> products) {
        List<Long> ids = new ArrayList<>();
        for (Product p : products) {
            ids.add(p.getPtitleId());
        }
        return ids;
    }

    private static List<String> names(List<Category> categories) {
        List<String> names = new ArrayList<>();
        for (Category c : categories) {
            names.add(c.getName());
        }
        return names;
    }

    private static Product product(long id) {
        Product p = new Product();
        p.setPtitleId(id);
        return p;
    }

    @Test
    public void heroProductsHaveTheBiggestSavings() {
        Answer a = new Answer();
        DataFetchUtility.getHeroProducts(a);
        List<Product> hero = a.first();
        assertEquals(Arrays.asList(101L, 117L, 114L, 112L, 111L), ids(hero));
        Product tv = hero.get(0);
        assertEquals("Samsung GU55AU7179 55 Zoll LED-TV", tv.getName());
        assertEquals(439.0, tv.getLowestPrice(), 0);
        assertEquals(799.0, tv.getNormalizedHighestPrice(), 0);
        assertEquals("45%", tv.getSavings());
        assertEquals(4, tv.getNumReviews());
    }

    @Test
    public void popularProductsPageAndPageAfterTheEnd() {
        Answer a = new Answer();
        DataFetchUtility.getPopularProducts(1, a);
        Object[] page = a.await();
        List<Product> popular = (List<Product>) page[0];
        assertEquals(30, popular.size());
        assertEquals(38L, page[1]);
        assertEquals(1, page[2]);
        assertEquals("Apple iPhone 15 128GB Schwarz", popular.get(0).getName());
        // the bike without offers has no prices: the product keeps 0.0
        assertEquals(116L, (long) popular.get(17).getPtitleId());
        assertEquals(0.0, popular.get(17).getLowestPrice(), 0);

        DataFetchUtility.getPopularProducts(2, a);
        page = a.await();
        popular = (List<Product>) page[0];
        assertEquals(8, popular.size());
        assertEquals(138L, (long) popular.get(7).getPtitleId()); // the least popular
        assertEquals(2, page[2]);

        DataFetchUtility.getPopularProducts(3, a);
        page = a.await();
        assertTrue(((List<?>) page[0]).isEmpty());
        assertEquals(38L, page[1]);
        assertEquals(3, page[2]);
    }

    @Test
    public void categoryTreeLevelByLevel() {
        CategoryAnswer a = new CategoryAnswer();
        DataFetchUtility.getOnlySubCategoryForCategory(null, a);
        Object[] root = a.await();
        List<Category> top = (List<Category>) root[0];
        assertNull(root[1]);
        // the menu's icon order, without an "all" entry at the root
        assertEquals(Arrays.asList("Computer", "Telefon", "HiFi", "TV", "Haushalt", "Freizeit", "Sonstiges"), names(top));
        Category telefon = top.get(1);
        assertEquals("cat", top.get(0).getType());
        assertEquals("node=5", telefon.getQuery());
        assertEquals(1, telefon.getLevel());
        assertFalse(telefon.getLeaf());

        DataFetchUtility.getOnlySubCategoryForCategory(telefon, a);
        Object[] sub = a.await();
        List<Category> children = (List<Category>) sub[0];
        assertSame(telefon, sub[1]);
        assertEquals(Arrays.asList("All Products (Telefon)", "Smartphones", "Smartwatches", "Festnetztelefone"), names(children));
        assertEquals("all", children.get(0).getType());
        Category phones = children.get(1);
        assertEquals(2, phones.getLevel());
        assertSame(telefon, phones.getParent());
        assertTrue(children.get(2).getLeaf());

        // the menu variant reads the search answer's wheel, which has no "all" entry
        DataFetchUtility.getMenuSubCategoryForCategory(phones, a);
        List<Category> menu = a.first();
        assertEquals(Arrays.asList("Android-Smartphones", "iPhones"), names(menu));
        assertEquals(3, menu.get(1).getLevel());
        assertEquals("node=122", menu.get(1).getQuery());

        // an unknown category (parsed categories carry no id) is a 404
        Category unknown = new Category();
        unknown.setQuery("node=999");
        DataFetchUtility.getOnlySubCategoryForCategory(unknown, a);
        assertArrayEquals(new Object[]{ERROR_CODES.INVALID_URL, 0L}, a.await());
        DataFetchUtility.getMenuSubCategoryForCategory(unknown, a);
        assertArrayEquals(new Object[]{ERROR_CODES.INVALID_URL, 0L}, a.await());
    }

    @Test
    public void searchByKeywordCategoryFilterAndSort() {
        Answer a = new Answer();
        // as NavigationBar builds a keyword search
        Category samsung = new Category("key", 0L, "samsung", true, "search=samsung");
        DataFetchUtility.getProductsForCategory(samsung, 1, null, a);
        Object[] found = a.await();
        assertEquals(Arrays.asList(104L, 101L, 114L), ids((List<Product>) found[0]));
        assertEquals(3L, found[1]);
        assertEquals(Boolean.TRUE, found[5]); // the search disclaimer
        List<Nla> nlas = (List<Nla>) found[2];
        assertEquals("Preis", nlas.get(1).getName());
        assertEquals("Alle", nlas.get(1).getSelectedItem().getName());

        // price band 250 - 500 and "Preis absteigend", as the filter panel sends them
        Nla price = nlas.get(1);
        price.selectItemAtIndex(1);
        Nla sort = Utility.getSortNla();
        sort.selectItemAtIndex(2);
        DataFetchUtility.getProductsForCategory(samsung, 1, Arrays.asList(price, sort), a);
        found = a.await();
        assertEquals(Arrays.asList(101L, 114L), ids((List<Product>) found[0]));
        assertEquals(1, ((List<Nla>) found[2]).get(1).getSelectedItemIndex());

        // a category: its whole subtree, by popularity, no disclaimer
        DataFetchUtility.getProductsForCategory(new Category("cat", null, "Smartphones", false, "node=12"), 1, null, a);
        found = a.await();
        assertEquals(Arrays.asList(106L, 104L, 105L, 107L), ids((List<Product>) found[0]));
        assertEquals(Boolean.FALSE, found[5]);

        // one hit comes back as the product itself
        DataFetchUtility.getProductsForCategory(new Category("key", 0L, "pixel", true, "search=pixel"), 1, null, a);
        found = a.await();
        assertEquals(Arrays.asList(105L), ids((List<Product>) found[0]));
        assertEquals(1L, found[1]);

        // no product but loose offers: offer-only products with their one offer
        DataFetchUtility.getProductsForCategory(new Category("key", 0L, "fahrradhelm", true, "search=fahrradhelm"), 1, null, a);
        List<Product> offers = a.first();
        assertEquals(2, offers.size());
        assertTrue(offers.get(0).getIsOfferOnly());
        assertEquals(offers.get(0).getPtitleId(), offers.get(0).getTags().get(0).getTagId());

        DataFetchUtility.getProductsForCategory(new Category("key", 0L, "xyzzy", true, "search=xyzzy"), 1, null, a);
        assertEquals(ERROR_CODES.NO_PRODUCTS_FOUND, a.first());
        // a missing keyword is refused (400)
        DataFetchUtility.getProductsForCategory(new Category("key", 0L, "", true, "search="), 1, null, a);
        assertEquals(ERROR_CODES.NO_INTERNET_CONNECTION, a.first());
    }

    @Test
    public void fullProductByIdAndBarcode() {
        Answer a = new Answer();
        DataFetchUtility.getFullProductDetail("101", a);
        Product tv = a.first();
        assertEquals("Samsung GU55AU7179 55 Zoll LED-TV", tv.getName());
        assertEquals("4101007998195", tv.getProductId());
        assertEquals(3.5, tv.getRating(), 0);
        List<Tag> tags = tv.getTags();
        assertEquals(4, tags.size()); // the info row, then the offers, cheapest with shipping first
        assertEquals(-1L, (long) tags.get(0).getTagId());
        assertEquals(1003L, (long) tags.get(1).getTagId());
        assertEquals(448.99, tags.get(1).getPriceWithShippingCost(), 0.001);
        assertEquals("Preisblitz", tags.get(1).getName());
        assertEquals(3.9, tags.get(1).getRating(), 0);
        assertEquals("TechnikDirekt", tv.getSponsoredTag().getName());
        assertEquals(4, tv.getReviews().size());
        assertEquals("Jonas", tv.getReviews().get(0).getAuthor());
        List<PricePoint> history = tv.getPricePoints();
        assertEquals(6, history.size());
        assertEquals(439.0, history.get(5).getMinPrice(), 0);
        assertEquals(2, tv.getSpecs().length());

        DataFetchUtility.getFullProductDetail("4106008394144", a);
        assertEquals(106L, (long) ((Product) a.first()).getPtitleId());

        DataFetchUtility.getFullProductDetail("999", a);
        assertEquals(ERROR_CODES.INVALID_URL, a.first());
    }

    @Test
    public void reviewPagesUntilNoMore() {
        Answer a = new Answer();
        // page 2 of the iPhone 15: the last 3 user reviews, the variant header, 3 variant reviews
        DataFetchUtility.getProductReviewsList(2, product(106), a, false);
        Object[] page = a.await();
        List<Review> reviews = (List<Review>) page[0];
        assertEquals(7, reviews.size());
        assertEquals(Arrays.asList(true, true), Arrays.asList(page[1], page[2]));
        Review first = reviews.get(0);
        assertEquals("Lukas", first.getAuthor());
        assertEquals("2024-03-23", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(first.getDate()));
        assertEquals(4.0, first.getRating(), 0);
        assertEquals("SimilarProduct", reviews.get(3).getAuthor());
        assertEquals("Bewertung zur Variante iPhone 15 256GB", reviews.get(4).getReviewDisclaimer());

        DataFetchUtility.getProductReviewsList(3, product(106), a, true);
        assertArrayEquals(new Object[]{null, false, true}, a.await());
    }

    @Test
    public void searchSuggestionsAndMissingKeyword() {
        Answer a = new Answer();
        DataFetchUtility.getSearchSuggestion("sam", a, "sam");
        Object[] got = a.await();
        assertEquals(Arrays.asList("Samsung", "Samsung GU55AU7179 55 Zoll LED-TV",
                "Samsung Galaxy S23 128GB Phantom Black", "Samsung Jet 75 Complete Akku-Staubsauger"), got[0]);
        assertEquals("sam", got[1]);

        DataFetchUtility.getSearchSuggestion("", a, "");
        assertEquals(ERROR_CODES.NO_INTERNET_CONNECTION, a.first());
    }

    @Test
    public void productListUpdateSkipsUnknownIds() {
        Answer a = new Answer();
        DataFetchUtility.getUpdateForProductList(Arrays.asList(product(106), product(999), product(101)), a);
        List<Product> updated = a.first();
        assertEquals(Arrays.asList(106L, 101L), ids(updated));
        assertEquals(789.0, updated.get(0).getLowestPrice(), 0);
    }

    @Test
    public void offerWithoutSellerParses() throws Exception {
        JSONObject offer = new JSONObject("{\"tagId\":7,\"tagName\":\"USB-Kabel\",\"priceRaw\":9.5}");
        assertNull(DataFetchUtility.getTagFromJson(offer).getName());
        assertEquals(9.5, DataFetchUtility.getOfferOnlyProductFromJson(offer).getLowestPrice(), 0);
    }

    @Test
    public void latestAppVersion() {
        Answer a = new Answer();
        DataFetchUtility.getLatestAppVersion(a);
        assertEquals("367110", a.first());
    }

    @Test
    public void priceAlarmSetRefusedAndDeleted() {
        Answer a = new Answer();
        WatchedProduct watched = new WatchedProduct(product(101));
        watched.setRadar(new Radar(400, "device-token"));
        NotificationRestClient.upsert(watched, a);
        String id = a.first();
        assertTrue(id, id.startsWith("PA"));

        // an alarm above the lowest offer (439 €) is refused
        watched.getRadar().setPriceAlertId(id);
        watched.getRadar().setPrice(500);
        NotificationRestClient.upsert(watched, a);
        assertEquals(ERROR_CODES.NO_DATA_RECEIVED, a.first());

        NotificationRestClient.delete(watched, a);
        assertEquals(id, a.first());
        // an unknown product is a 404
        WatchedProduct unknown = new WatchedProduct(product(999));
        unknown.setRadar(new Radar(400, "device-token"));
        NotificationRestClient.upsert(unknown, a);
        assertEquals(ERROR_CODES.NO_DATA_RECEIVED, a.first());
    }
}
