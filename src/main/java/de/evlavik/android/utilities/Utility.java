/*
 * Static helpers that the rest of the app calls directly: screen metrics, theme colours, German
 * price formatting and parsing, error dialogs, analytics events gated by a stored opt-out, a
 * shared network thread pool, two SQLite tables for search history and recently viewed products,
 * and row arithmetic for the expandable category menu. All state is static fields: the application
 * context, the database helper, the analytics tracker and the executor. The preference, database
 * and analytics helpers use appContext or databaseHelper directly. The screen helpers fall back to
 * the system resources. The database methods are synchronized on the class, so all access to both
 * tables is serialised.
 */
package de.evlavik.android.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.evlavik.android.R;
import de.evlavik.android.models.Category;
import de.evlavik.android.models.Nla;
import de.evlavik.android.models.NlaItem;
import de.evlavik.android.models.PricePoint;
import de.evlavik.android.models.Product;
import de.evlavik.android.utilities.enums.ERROR_CODES;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * App-wide helpers. initAppDefaults must run first (MobileApplication.onCreate): the methods
 * without a Context argument use the application context it keeps.
 */
public class Utility {

    /**
     * Name of the preference file returned by getSharedPreference; the analytics choice is stored
     * there under KEY_ANALYTICS_ALLOWED.
     */
    private static final String PREFS_NAME = "APP_DEFAULTS";
    private static final String KEY_ANALYTICS_ALLOWED = "analytics_allowed";
    /**
     * Passed to newTracker when getAnalyticsTracker first creates the tracker.
     */
    private static final String ANALYTICS_TRACKING_ID = "YOUR_TRACKING_ID";

    /**
     * These names are concatenated into SQL text, so they must stay plain identifiers; the values
     * themselves always go through bound arguments.
     */
    private static final String HISTORY_TABLE = "search_history";
    private static final String RECENT_TABLE = "recent_products";

    /**
     * Set by initAppDefaults to the application context, which lives as long as the process, so
     * holding it statically keeps no activity alive.
     */
    private static Context appContext;
    private static DatabaseHelper databaseHelper;
    /**
     * Created on first use by getAnalyticsTracker and then reused for every event.
     */
    private static Tracker tracker;
    /**
     * Created on first use by getThreadPoolExecutor.
     */
    private static ThreadPoolExecutor threadPoolExecutor;

    public static void initAppDefaults(Context context) {
        // getApplicationContext is taken so any context, including an activity, may be passed in.
        appContext = context.getApplicationContext();
        // Constructing the helper does not open the database; the file and tables are created on
        // the first getWritableDatabase or getReadableDatabase call.
        databaseHelper = new DatabaseHelper(appContext);
        // Analytics is allowed until the user suppresses it on the data protection page.
        if (!getSharedPreference().contains(KEY_ANALYTICS_ALLOWED)) {
            // Writing only when the key is absent keeps a stored opt-out across restarts, so a
            // user's "off" is never reset at startup.
            setAnalyticsAllowed(true);
        }
    }

    private static Resources getResources() {
        // Before initAppDefaults the system resources still give display metrics and
        // configuration, but no app resources.
        return appContext != null ? appContext.getResources() : Resources.getSystem();
    }

    // --------------- Screen --------------

    /**
     * Tablet layouts are used from a smallest width of 600 dp on.
     */
    public static boolean isTablet() {
        // smallestScreenWidthDp does not change with rotation, so a device is a tablet or a phone
        // in both orientations.
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isPhone() {
        return !isTablet();
    }

    public static int dpToPixel(int dp) {
        // Rounded to the nearest pixel: 10 dp at density 1.5 gives 15, and 3 dp at 1.5 gives 4.5,
        // rounded to 5.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Screen width in dp, for example 1280 px at density 2 gives 640.
     */
    public static float getDpWidth(Context context) {
        android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Uses the passed context's metrics, so this works before initAppDefaults as well.
        return metrics.widthPixels / metrics.density;
    }

    // --------------- Theme and images --------------

    /**
     * The colour a theme attribute (R.attr.bg_color_1 ...) holds in the context's theme, either
     * directly or through a colour resource.
     */
    public static int getColorFromAttribute(Context context, int attribute) {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true the lookup follows references; an attribute pointing to a colour
        // resource leaves that resource's id in resourceId, while a literal colour leaves
        // resourceId at 0 and the ARGB value in data.
        context.getTheme().resolveAttribute(attribute, typedValue, true);
        if (typedValue.resourceId != 0) {
            // Going through the colour resource lets ContextCompat also handle a colour state
            // list, whose default colour is returned.
            return ContextCompat.getColor(context, typedValue.resourceId);
        }
        return typedValue.data;
    }

    public static void setImageTint(Context context, ImageView imageView, int attribute) {
        // SRC_ATOP paints the colour only over the image's non-transparent pixels, so the icon
        // keeps its shape.
        imageView.setColorFilter(getColorFromAttribute(context, attribute), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * One of five rating stars; value is the rating minus the star's index: 1 or more shows a full
     * star, from 0.5 a half star, below that an empty one.
     */
    public static void setStar(ImageView star, double value) {
        // For a rating of 3.6, stars 0 to 2 get 3.6 or more and are full, star 3 gets 0.6 and is
        // half, star 4 gets -0.4 and is empty.
        if (value >= 1) {
            star.setImageResource(R.drawable.star_full);
        } else if (value >= 0.5) {
            star.setImageResource(R.drawable.star_half);
        } else {
            star.setImageResource(R.drawable.star_empty);
        }
    }

    // --------------- Prices --------------

    private static DecimalFormat germanFormat() {
        // A new DecimalFormatSymbols follows the device locale; only the two separators are
        // overridden, so symbols such as the minus sign still come from that locale.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(',');
        symbols.setGroupingSeparator('.');
        // Always two decimals and groups of three: 5 gives "5,00", and 1234567.891 gives
        // "1.234.567,89" with DecimalFormat's default half-even rounding.
        return new DecimalFormat("#,##0.00", symbols);
    }

    /**
     * German price text: 1234.56 gives "1.234,56 €".
     */
    public static String localisedPrice(double price) {
        return germanFormat().format(price) + " \u20ac";
    }

    /**
     * Reads German decimal text such as "4,6" or "1.234,56 €"; text without a number gives 0.0.
     */
    public static Double getDecimalFromLocalisedString(String text) {
        if (text == null) {
            return 0.0;
        }
        try {
            // Parsing stops at the first character that is not part of the number, so "4,6 Sterne"
            // gives 4.6; dots count as grouping, so "1.234,56" gives 1234.56 and "1.5" gives 15.
            // parse may return a Long for whole numbers, which doubleValue covers.
            return germanFormat().parse(text.replace("\u20ac", "").trim()).doubleValue();
        } catch (ParseException e) {
            // Text that does not start with a number, such as "ab" or "", lands here.
            return 0.0;
        }
    }

    /**
     * Splits a price over three views: "€", the whole euros ("1.234") and the cents (",56").
     */
    public static void setGTPriceStyleFormat(Context context, double price, TextView currencySymbol,
                                             TextView priceView, TextView fractionalPart) {
        String text = germanFormat().format(price);
        // The pattern always writes two fraction digits, so the last comma is always the decimal
        // one: 1234.5 formats to "1.234,50" and splits into "1.234" and ",50".
        int comma = text.lastIndexOf(',');
        currencySymbol.setText("\u20ac");
        priceView.setText(text.substring(0, comma));
        // The cents part keeps its leading comma.
        fractionalPart.setText(text.substring(comma));
    }

    // --------------- Dialogs and logging --------------

    /**
     * Shows the message for an error code in a dialog; codes without a message show nothing.
     * Safe to call off the main thread.
     */
    public static void alertDialogBox(ERROR_CODES errorCode, Context context) {
        // Only NO_PRODUCTS_FOUND replaces this title; every other listed code shows it.
        String title = "oops !";
        String message;
        switch (errorCode) {
            case NO_PRODUCTS_FOUND:
                title = "Keine Produkte gefunden.";
                message = "\u00c4ndere Deine Suche und probiere es erneut";
                break;
            case NO_INTERNET_CONNECTION:
                message = "Keine Internetverbindung";
                break;
            case NO_DATA_RECEIVED:
            case INVALID_URL:
            case INVALID_FORMAT:
            case PARSE_ERROR:
                message = "Es scheint, als g\u00e4be es ein Problem, bitte versuche es sp\u00e4ter noch einmal!";
                break;
            case TARGET_PRICE_NOT_PROVIDED:
                message = "Bitte gib einen Wunschpreis ein.";
                break;
            case TARGET_PRICE_LOWER_THAN_ONE_EURO:
                message = "Der Wunschpreis muss mindestens 1 \u20ac betragen.";
                break;
            case TARGET_PRICE_TOO_HIGH:
                message = "Der Wunschpreis darf nicht \u00fcber dem aktuellen Preis liegen.";
                break;
            case NO_DEVICE_TOKEN:
                message = "Der Preisalarm kann gerade nicht aktiviert werden, bitte versuche es sp\u00e4ter noch einmal!";
                break;
            case NO_PRODUCT_TAGS:
                message = "F\u00fcr dieses Produkt gibt es derzeit keine Angebote.";
                break;
            default:
                // Any code not listed here returns without building a dialog.
                return;
        }
        showDialog(context, title, message, "Schlie\u00dfen");
    }

    public static void showMessage(String message, Context context) {
        // A null title leaves the dialog without a title line.
        showDialog(context, null, message, "OK");
    }

    private static void showDialog(final Context context, final String title, final String message,
                                   final String button) {
        // A null context, for example from a detached fragment, shows nothing and raises nothing.
        if (context == null) {
            return;
        }
        // Built as a Runnable so the same steps can run at once or be posted to the main thread.
        Runnable show = new Runnable() {
            @Override
            public void run() {
                // A context that cannot host a dialog (finished or no activity) shows nothing.
                try {
                    AlertDialog alert = new AlertDialog.Builder(context).create();
                    if (title != null) {
                        alert.setTitle(title);
                    }
                    alert.setMessage(message);
                    alert.setCanceledOnTouchOutside(true);
                    alert.setButton(AlertDialog.BUTTON_NEUTRAL, button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                } catch (Exception e) {
                    Log.w(Constants.TAG, "Cannot show dialog: " + message, e);
                }
            }
        };
        // On the main thread the dialog is shown before this call returns; from any other thread
        // it is posted and appears later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    public static void logUnexpectedBehaviourException(String message) {
        // The exception is only created to attach a stack trace to the log entry; it is never
        // thrown.
        Log.e(Constants.TAG, message, new UnexpectedBehaviourException(message));
    }

    // --------------- Analytics --------------

    public static SharedPreferences getSharedPreference() {
        // Uses appContext directly, so this and every helper built on it needs initAppDefaults
        // first.
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isAnalyticsAllowed() {
        // Defaults to true, so a missing key counts as allowed.
        return getSharedPreference().getBoolean(KEY_ANALYTICS_ALLOWED, true);
    }

    public static void setAnalyticsAllowed(boolean allowed) {
        // apply writes to disk in the background, but the in-memory value changes at once, so a
        // following isAnalyticsAllowed already sees it.
        getSharedPreference().edit().putBoolean(KEY_ANALYTICS_ALLOWED, allowed).apply();
    }

    public static synchronized Tracker getAnalyticsTracker() {
        // Synchronized so concurrent first callers share a single tracker.
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(appContext).newTracker(ANALYTICS_TRACKING_ID);
        }
        return tracker;
    }

    /**
     * Sends an event hit for the screen, only while analytics is allowed.
     */
    public static void logGoogleAnalyticsEvent(String label, String category, String action, long value,
                                               String screenName) {
        // Boxing the primitive means a value is always sent; the null Context is fine because the
        // other overload always uses the stored tracker.
        logGoogleAnalyticsEvent(label, category, action, Long.valueOf(value), screenName, null);
    }

    /**
     * As above; a null value sends the event without one. The context may be null (a detached
     * fragment), the application context is used.
     */
    public static void logGoogleAnalyticsEvent(String label, String category, String action, Long value,
                                               String screenName, Context context) {
        // Checked on every call, so switching analytics off takes effect with the next event
        // without touching the tracker.
        if (!isAnalyticsAllowed()) {
            return;
        }
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                .setCategory(category).setAction(action).setLabel(label);
        if (value != null) {
            event.setValue(value);
        }
        Tracker eventTracker = getAnalyticsTracker();
        // The screen name stays set on the shared tracker, so later hits carry it until another
        // call replaces it.
        eventTracker.setScreenName(screenName);
        eventTracker.send(event.build());
    }

    // --------------- Network helpers --------------

    /**
     * Shared pool for the network tasks, so several fetches run at once. Its threads are daemons.
     */
    public static synchronized ThreadPoolExecutor getThreadPoolExecutor() {
        if (threadPoolExecutor == null) {
            // Core and maximum size are both 4 with an unbounded queue, so at most four tasks run
            // and the rest wait in order; with allowCoreThreadTimeOut, threads idle for 30 seconds
            // end and the pool can shrink to none.
            threadPoolExecutor = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "fetch");
                    // Daemon threads never keep the process from ending.
                    thread.setDaemon(true);
                    return thread;
                }
            });
            threadPoolExecutor.allowCoreThreadTimeOut(true);
        }
        return threadPoolExecutor;
    }

    /**
     * Base64 of the UTF-8 bytes, on one line.
     */
    public static String toBase64String(String text) {
        // NO_WRAP leaves out the line breaks the default flag inserts every 76 characters; "ab"
        // gives "YWI=".
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    // --------------- Search history --------------

    /**
     * Stores a search at the top of the history; a repeated search moves up.
     */
    public static synchronized void saveToSearchHistoryTable(String query) {
        // Null, empty and blank queries are ignored; others are stored untrimmed, so " tv" and
        // "tv" are two entries.
        if (query == null || query.trim().isEmpty()) {
            return;
        }
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Deleting the old row and inserting again gives the search a new, largest _id, which
            // moves it to the top; the transaction keeps both steps together, so the entry is
            // never left deleted without its replacement.
            db.delete(HISTORY_TABLE, "query = ?", new String[]{query});
            ContentValues values = new ContentValues();
            values.put("query", query);
            db.insert(HISTORY_TABLE, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stored searches containing the text (ASCII letters in any case), newest first; "" gives
     * all. The list may be changed by the caller.
     */
    public static synchronized List<String> fetchResultsFromSearchHistory(String text) {
        // text must not be null. The backslash is escaped first, otherwise the backslashes added
        // for % and _ would be doubled: "50%_off" becomes "%50\%\_off%", matched literally by the
        // ESCAPE clause.
        String pattern = "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        List<String> results = new ArrayList<String>();
        Cursor cursor = databaseHelper.getReadableDatabase().rawQuery(
                "SELECT query FROM " + HISTORY_TABLE + " WHERE query LIKE ? ESCAPE '\\' ORDER BY _id DESC",
                new String[]{pattern});
        try {
            // An empty result ends the loop at once and returns an empty list.
            while (cursor.moveToNext()) {
                results.add(cursor.getString(0));
            }
        } finally {
            // Closed in finally so the cursor is released even when reading a row throws.
            cursor.close();
        }
        return results;
    }

    public static synchronized void deleteFromSearchHistoryTable(String query) {
        // Exact, case-sensitive match against the stored text; a query not in the table deletes
        // nothing.
        databaseHelper.getWritableDatabase().delete(HISTORY_TABLE, "query = ?", new String[]{query});
    }

    public static synchronized void deleteAllFromSearchHistoryTable() {
        // A null where clause removes every row; AUTOINCREMENT still continues from the last _id,
        // so new entries stay newest.
        databaseHelper.getWritableDatabase().delete(HISTORY_TABLE, null, null);
    }

    // --------------- Recent products --------------

    /**
     * Stores the product at the top of the recent products, replacing an entry with the same
     * ptitleId.
     */
    public static synchronized void saveToRecentProducts(Product product) {
        byte[] data;
        try {
            // Java serialisation: Product and everything it references must be Serializable,
            // otherwise writeObject throws and the product is only logged, not stored.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(product);
            out.close();
            data = bytes.toByteArray();
        } catch (Exception e) {
            Log.e(Constants.TAG, "Cannot store recent product", e);
            return;
        }
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // IS instead of = lets a null ptitleId also match an earlier null entry; execSQL is
            // used because delete takes only String arguments.
            db.execSQL("DELETE FROM " + RECENT_TABLE + " WHERE ptitle_id IS ?", new Object[]{product.getPtitleId()});
            ContentValues values = new ContentValues();
            values.put("ptitle_id", product.getPtitleId());
            values.put("product", data);
            db.insert(RECENT_TABLE, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The recent products, newest first. The list may be changed by the caller.
     */
    public static synchronized List<Product> getRecentProducts() {
        List<Product> products = new ArrayList<Product>();
        Cursor cursor = databaseHelper.getReadableDatabase().rawQuery(
                "SELECT product FROM " + RECENT_TABLE + " ORDER BY _id DESC", null);
        try {
            while (cursor.moveToNext()) {
                try {
                    // Each row is read on its own, so one unreadable entry is skipped while the
                    // others are still returned.
                    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(0)));
                    products.add((Product) in.readObject());
                    in.close();
                } catch (Exception e) {
                    // An entry stored by an older version of Product is skipped.
                    Log.w(Constants.TAG, "Cannot read recent product", e);
                }
            }
        } finally {
            cursor.close();
        }
        return products;
    }

    public static synchronized void deleteFromRecentProducts(Product product) {
        // Removes every entry with the product's ptitleId, a null matching null as in
        // saveToRecentProducts.
        databaseHelper.getWritableDatabase().execSQL("DELETE FROM " + RECENT_TABLE + " WHERE ptitle_id IS ?",
                new Object[]{product.getPtitleId()});
    }

    public static synchronized void deleteAllFromRecentProducts() {
        databaseHelper.getWritableDatabase().delete(RECENT_TABLE, null, null);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Version 1; a higher number calls onUpgrade, which changes nothing in the tables.
            super(context, "evlavik.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps _id growing, so the newest entry always has the largest _id.
            db.execSQL("CREATE TABLE " + HISTORY_TABLE
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, query TEXT NOT NULL)");
            // ptitle_id may be null; product holds the serialised Product bytes written by
            // saveToRecentProducts.
            db.execSQL("CREATE TABLE " + RECENT_TABLE
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ptitle_id INTEGER, product BLOB NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    // --------------- Categories --------------

    /**
     * Rows a category takes in the menu: its own, plus while expanded one row per row of each
     * subcategory, or a single loading row while they are not fetched yet.
     */
    public static int getRowCountForCategory(Category category) {
        // A category expanded over two subcategories, the first expanded over three collapsed
        // children and the second collapsed, takes 1 + (1 + 3) + 1 = 6 rows; expanded with a null
        // list it takes 2, the second being the loading row; expanded with an empty list it takes
        // 1.
        int count = 1;
        if (category.getIsExpanded()) {
            if (category.getSubcategory() == null) {
                count++;
            } else {
                for (Category subcategory : category.getSubcategory()) {
                    count += getRowCountForCategory(subcategory);
                }
            }
        }
        return count;
    }

    /**
     * The category shown in row position of the category's rows (0 is the category itself);
     * null for the loading row or a position past its rows.
     */
    public static Category getCategoryAtPosition(Category category, int position) {
        // Walks the same layout that getRowCountForCategory counts, so the two must change
        // together.
        if (position == 0) {
            return category;
        }
        if (!category.getIsExpanded() || category.getSubcategory() == null) {
            return null;
        }
        // Skips the category's own row, so position now counts within the subcategory rows.
        position--;
        for (Category subcategory : category.getSubcategory()) {
            int rowCount = getRowCountForCategory(subcategory);
            // In the six-row example, position 5 becomes 4, passes the first subcategory's 4 rows
            // to leave 0, and returns the second subcategory itself.
            if (position < rowCount) {
                return getCategoryAtPosition(subcategory, position);
            }
            position -= rowCount;
        }
        return null;
    }

    /**
     * The home page's popular categories in menu order: tile i opens top category i of the menu.
     * Each key names the tile's drawable (with "_tablet" appended on tablets).
     */
    public static Map<String, Category> getPopularCategoryMap() {
        // LinkedHashMap keeps insertion order, so iteration yields the tiles in menu order.
        Map<String, Category> map = new LinkedHashMap<String, Category>();
        // New Category objects are built on every call, so a caller may change them without
        // affecting other callers.
        map.put("popular_computer", new Category("cat", 0L, "Computer", false, ""));
        map.put("popular_telefon", new Category("cat", 0L, "Telefon", false, ""));
        map.put("popular_hifi", new Category("cat", 0L, "HiFi", false, ""));
        map.put("popular_tv", new Category("cat", 0L, "TV", false, ""));
        map.put("popular_haushalt", new Category("cat", 0L, "Haushalt", false, ""));
        map.put("popular_freizeit", new Category("cat", 0L, "Freizeit", false, ""));
        return map;
    }

    // --------------- Search pages --------------

    /**
     * A new sort selection for the search pages; its first item (the server's default order) is
     * selected and adds nothing to the request.
     */
    public static Nla getSortNla() {
        List<NlaItem> items = new ArrayList<NlaItem>();
        // A new Nla with new items on every call, so a selection made on one search page never
        // carries over to another.
        items.add(new NlaItem("Beliebtheit", "sort=popularity", true, null, null, null));
        items.add(new NlaItem("Preis aufsteigend", "sort=price_asc", false, null, null, null));
        items.add(new NlaItem("Preis absteigend", "sort=price_desc", false, null, null, null));
        return new Nla("Sortierung", items);
    }

    // --------------- Product pages --------------

    /**
     * The product's price history as a JavaScript array, for example [["05-Mar",12.5],["06-Mar",11.0]].
     */
    public static String getPriceGraphJSONForProduct(Product product) {
        StringBuilder json = new StringBuilder("[");
        // Every element is cast to PricePoint, so the list may hold only PricePoint objects; an
        // empty list gives "[]".
        for (Object pricePoint : product.getPricePoints()) {
            // A length above 1 means a point has already been written, so each point but the first
            // gets a leading comma.
            if (json.length() > 1) {
                json.append(',');
            }
            json.append(((PricePoint) pricePoint).getArrayRepresentation());
        }
        return json.append(']').toString();
    }

    /**
     * The row view at an adapter position: the on-screen child when visible, else a fresh view
     * from the adapter.
     */
    public static View getViewByPositionFromListView(int position, ListView listView) {
        int first = listView.getFirstVisiblePosition();
        // last is the adapter position of the last child on screen; with no children it is first -
        // 1, so every position takes the adapter branch.
        int last = first + listView.getChildCount() - 1;
        if (position < first || position > last) {
            // A view made without a convertView is not attached to the list, so changes to it
            // never appear on screen.
            return listView.getAdapter().getView(position, null, listView);
        }
        // Children are counted from the first visible row: adapter position 12 with first 10 is
        // child 2.
        return listView.getChildAt(position - first);
    }
}
