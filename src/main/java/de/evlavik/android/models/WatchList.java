/*
 * Keeps the user's watched products in memory as a set and mirrors the set to SharedPreferences as
 * one Gson JSON string. A single lazily created instance loads the stored JSON once, from the
 * preferences file and key that are both named WATCHLIST. Each change to the set or to an entry is
 * followed by storeWatchedProducts, which rewrites the whole set. Lookups scan the set linearly
 * and match entries whose stored Product has the given ptitleId, skipping entries that have no
 * Product. Price alerts live as a Radar on each WatchedProduct.
 */
package de.evlavik.android.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WatchList {

    private static final String PREFS_NAME = "WATCHLIST";

    /**
     * Shared instance, built on the first getInstance call with that call's Context and reused
     * afterwards, so Contexts passed to later calls are not used.
     */
    private static WatchList watchList;

    private SharedPreferences sharedPreferences;

    /**
     * Starts empty and is replaced wholesale by the deserialized set when stored JSON exists.
     * Because it is a HashSet, whether adding an equal entry twice keeps one copy depends on
     * WatchedProduct's equals and hashCode.
     */
    private Set<WatchedProduct> watchListSet = new HashSet<>();

    private WatchList(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String jsonString = sharedPreferences.getString(PREFS_NAME, null);

        // A stored string of length 0 or 1 is treated as nothing stored, which leaves the empty
        // set.
        if (jsonString != null && jsonString.length() > 1) {
            Type setType = new TypeToken<Set<WatchedProduct>>() {
            }.getType();
            watchListSet = new Gson().fromJson(jsonString, setType);
        }
    }

    public static WatchList getInstance(Context context) {
        if (watchList == null) {
            watchList = new WatchList(context);
        }
        return watchList;
    }

    public int numberOfWatchedProducts() {
        return watchListSet.size();
    }

    public boolean isProductInWatchList(Long productTitleId) {
        for (WatchedProduct watchedProduct : watchListSet) {
            if (watchedProduct.getProduct() != null && watchedProduct.getProduct().getPtitleId().equals(productTitleId)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPriceAlarm(Long productTitleId) {
        for (WatchedProduct watchedProduct : watchListSet) {
            if (watchedProduct.getProduct() != null && watchedProduct.getProduct().getPtitleId().equals(productTitleId) && watchedProduct.getRadar() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps the Product in a new WatchedProduct and persists at once; it does not check for an
     * existing entry with the same ptitleId.
     */
    public void addProductToWatchList(Product product) {
        WatchedProduct newWatchListEntry = new WatchedProduct(product);
        watchListSet.add(newWatchListEntry);
        storeWatchedProducts();
    }

    public void addWatchedProductToWatchList(WatchedProduct watchedProduct) {
        watchListSet.add(watchedProduct);
        storeWatchedProducts();
    }

    public void removeProductFromWatchList(Long productId) {
        // Matches are gathered first and removed after the loop, because removing from a HashSet
        // while iterating it would throw ConcurrentModificationException. Every entry with that
        // ptitleId is removed, and the set is stored even if nothing matched.
        List<WatchedProduct> itemToDelete = new ArrayList<>();
        for (WatchedProduct watchedProduct : watchListSet) {
            if (watchedProduct.getProduct() != null && watchedProduct.getProduct().getPtitleId().equals(productId)) {
                itemToDelete.add(watchedProduct);
            }
        }
        watchListSet.removeAll(itemToDelete);
        storeWatchedProducts();
    }

    public List<WatchedProduct> getWatchedProductsSortedByCreationDate() {
        List<WatchedProduct> watchListSortedByDate = new ArrayList<>(watchListSet);
        Collections.sort(watchListSortedByDate, new Comparator<WatchedProduct>() {
            @Override
            public int compare(WatchedProduct lhs, WatchedProduct rhs) {
                // The arguments are swapped so that newer creation dates come first. The returned
                // list is a fresh copy, so sorting it leaves the set untouched.
                return rhs.getCreationDate().compareTo(lhs.getCreationDate());
            }
        });
        return watchListSortedByDate;
    }

    public Product getCurrentProductForId(Long productId) {
        for (WatchedProduct watchedProduct : watchListSet) {
            if (watchedProduct.getProduct() != null && watchedProduct.getProduct().getPtitleId().equals(productId)) {
                // Returns the first match's current product; with no match the method returns
                // null.
                return watchedProduct.getCurrentProduct();
            }
        }
        return null;
    }

    public void removeRadarFromWatchedProduct(Long ptitleId) {
        for (WatchedProduct watchedProduct : watchListSet) {
            if (watchedProduct.getProduct() != null && watchedProduct.getProduct().getPtitleId().equals(ptitleId)) {
                watchedProduct.setRadar(null);
                // Stores once after each match, so several matching entries cause several writes.
                storeWatchedProducts();
            }
        }
    }

    public void setTargetPriceForId(int price, Long ptitleId) {
        for (WatchedProduct watchedProduct : watchListSet) {
            if (watchedProduct.getProduct() != null && watchedProduct.getProduct().getPtitleId().equals(ptitleId)) {
                // Each matching entry's Radar gets the new price, and the set is stored after each
                // one.
                watchedProduct.getRadar().setPrice(price);
                storeWatchedProducts();
            }
        }
    }

    public int getTargetPrice(Long ptitleId) {
        for (WatchedProduct watchedProduct : watchListSet) {
            if (watchedProduct.getProduct() != null && watchedProduct.getProduct().getPtitleId().equals(ptitleId) && watchedProduct.getRadar() != null) {
                return watchedProduct.getRadar().getPrice();
            }
        }

        // Returns 1 when no entry with a Radar matches this id.
        return 1;
    }

    private void storeWatchedProducts() {
        String jsonString = new Gson().toJson(this.watchListSet);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREFS_NAME, jsonString);
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // without reporting a failure to the caller.
        editor.apply();
    }

    /**
     * The passed Product's ptitleId selects the entries whose current product is replaced, so
     * product must not be null.
     */
    public synchronized void setCurrentProduct(Product product) {
        for (WatchedProduct watchedProduct : watchListSet) {
            if (watchedProduct.getProduct() != null && watchedProduct.getProduct().getPtitleId().equals(product.getPtitleId())) {
                watchedProduct.setCurrentProduct(product);
                storeWatchedProducts();
            }
        }
    }

    public WatchedProduct getWatchedProduct(Long productId) {
        for (WatchedProduct watchedProduct : watchListSet) {
            if (watchedProduct.getProduct() != null && watchedProduct.getProduct().getPtitleId().equals(productId)) {
                return watchedProduct;
            }
        }
        return null;
    }

    public boolean hasWatchedProducts() {
        // True once at least one entry is held, as counted by numberOfWatchedProducts.
        return numberOfWatchedProducts() > 0;
    }
}
