package de.evlavik.android.utilities;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.TextView;

import com.squareup.picasso.Downloader;

import de.evlavik.android.TestSupport;
import de.evlavik.android.models.Category;
import de.evlavik.android.models.Product;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules Utility and OkHttp3Downloader carry; the app (MobileApplication) is set up by
 * Robolectric, images and products come from the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @After
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    private static Product fullProduct(String id) {
        DataFetchUtilityTest.Answer answer = new DataFetchUtilityTest.Answer();
        DataFetchUtility.getFullProductDetail(id, answer);
        return answer.first();
    }

    @Test
    public void priceTextBothWays() {
        assertEquals("1.234,56 \u20ac", Utility.localisedPrice(1234.56));
        assertEquals("0,00 \u20ac", Utility.localisedPrice(0));
        assertEquals(1234.56, Utility.getDecimalFromLocalisedString("1.234,56 \u20ac"), 0);
        assertEquals(4.6, Utility.getDecimalFromLocalisedString("4,6"), 0);
        assertEquals(0.0, Utility.getDecimalFromLocalisedString(""), 0);
        assertEquals(0.0, Utility.getDecimalFromLocalisedString(null), 0);

        Context context = RuntimeEnvironment.getApplication();
        TextView currency = new TextView(context), euros = new TextView(context), cents = new TextView(context);
        Utility.setGTPriceStyleFormat(context, 1234.56, currency, euros, cents);
        assertEquals(asList("\u20ac", "1.234", ",56"), asList(currency.getText().toString(),
                euros.getText().toString(), cents.getText().toString()));
    }

    @Test
    public void searchHistoryNewestFirstMatchingAndDeletion() {
        for (String query : new String[]{"samsung", "Apple iPhone", "@@@_4101007998195", "100%", "samsung", " "}) {
            Utility.saveToSearchHistoryTable(query);
        }
        // a repeated search moves up, a blank one is not kept
        assertEquals(asList("samsung", "100%", "@@@_4101007998195", "Apple iPhone"),
                Utility.fetchResultsFromSearchHistory(""));
        assertEquals(asList("Apple iPhone"), Utility.fetchResultsFromSearchHistory("IPHONE"));
        // % and _ are matched as themselves
        assertEquals(asList("100%"), Utility.fetchResultsFromSearchHistory("%"));
        assertEquals(asList("@@@_4101007998195"), Utility.fetchResultsFromSearchHistory("_"));

        Utility.deleteFromSearchHistoryTable("samsung");
        assertEquals(asList("100%", "@@@_4101007998195", "Apple iPhone"), Utility.fetchResultsFromSearchHistory(""));
        Utility.deleteAllFromSearchHistoryTable();
        assertTrue(Utility.fetchResultsFromSearchHistory("").isEmpty());
    }

    @Test
    public void recentProductsNewestFirstReplacedAndDeleted() {
        Product tv = fullProduct("101"), phone = fullProduct("106");
        Utility.saveToRecentProducts(tv);
        Utility.saveToRecentProducts(phone);
        Utility.saveToRecentProducts(tv);
        List<Product> recent = Utility.getRecentProducts();
        assertEquals(asList(101L, 106L), DataFetchUtilityTest.ids(recent));
        // the stored full product comes back with its offers, history and reviews
        Product stored = recent.get(0);
        assertEquals(tv.getName(), stored.getName());
        assertEquals(4, stored.getTags().size());
        assertEquals(6, stored.getPricePoints().size());
        assertEquals(tv.getReviews().get(0).getDate(), stored.getReviews().get(0).getDate());

        Utility.deleteFromRecentProducts(phone);
        assertEquals(asList(101L), DataFetchUtilityTest.ids(Utility.getRecentProducts()));
        Utility.deleteAllFromRecentProducts();
        assertTrue(Utility.getRecentProducts().isEmpty());
    }

    @Test
    public void categoryRowsDepthFirstWithLoadingRow() {
        Category electronics = new Category("cat", null, "Elektronik", false, "node=1");
        Category tv = new Category("cat", null, "Fernseher", true, "node=11");
        Category phones = new Category("cat", null, "Smartphones", false, "node=12");
        Category iphones = new Category("cat", null, "iPhones", true, "node=122");
        assertEquals(1, Utility.getRowCountForCategory(electronics));
        assertNull(Utility.getCategoryAtPosition(electronics, 1));

        // expanded while its subcategories load: one loading row
        electronics.setIsExpanded(true);
        assertEquals(2, Utility.getRowCountForCategory(electronics));
        assertNull(Utility.getCategoryAtPosition(electronics, 1));

        electronics.setSubcategory(asList(tv, phones));
        phones.setIsExpanded(true);
        phones.setSubcategory(asList(iphones));
        assertEquals(4, Utility.getRowCountForCategory(electronics));
        List<Category> rows = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            rows.add(Utility.getCategoryAtPosition(electronics, i));
        }
        assertEquals(asList(electronics, tv, phones, iphones, null), rows);
    }

    @Test
    public void downloaderWithoutClientLoadsImagesAndReports404() throws IOException {
        // MobileApplication passes null when it cannot build its client
        OkHttp3Downloader downloader = new OkHttp3Downloader(null);
        String base = DataFetchUtility.URLMap.getBaseUrl();
        Downloader.Response image = downloader.load(Uri.parse(base + "/img/product/101.png"), 0);
        Bitmap bitmap = BitmapFactory.decodeStream(image.getInputStream());
        assertEquals(120, bitmap.getWidth());
        try {
            downloader.load(Uri.parse(base + "/img/product/999.png"), 0);
            fail("404 expected");
        } catch (Downloader.ResponseException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("404"));
        }
    }
}
