package de.evlavik.android.utilities;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import de.evlavik.android.dispatcher.WatchListChangeDispatcher;
import de.evlavik.android.interfaces.FullProductDetailCompletion;
import de.evlavik.android.models.Product;
import de.evlavik.android.models.WatchList;
import de.evlavik.android.models.WatchedProduct;
import de.evlavik.android.utilities.enums.ERROR_CODES;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class WatchListUpdater extends Service {
    /**
     * Shared by all instances, so each onCreate adds another task to the same timer thread.
     */
    private static Timer timer = new Timer();
    private long FIFTEEN_MINUTES_IN_MILLISECONDS = 15*60 * 1000;
    private long ONE_SECOND_IN_MILLISECONDS = 1000;
    private int numberOfEntriesUpdated;
    private boolean oneProductUpdated;
    private int numberOfEntriesToUpdate;

    private volatile boolean hasBeenRetrieved = false;
    private TimerTask updateTask;

    @Override
    public void onCreate() {
        super.onCreate();
        startService();
        Log.v(getClass().getName(), "Service has been created");
    }

    private void startService()
    {
        // First run after one second, then every fifteen minutes.
        updateTask = new UpdateWatchedProductsTask();
        timer.schedule(updateTask, ONE_SECOND_IN_MILLISECONDS, FIFTEEN_MINUTES_IN_MILLISECONDS);
        Log.v(getClass().getName(), "Service has been started");
    }

    @Override
    public void onDestroy() {
        // Ends this instance's runs on the shared timer; a new instance schedules its own.
        updateTask.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is not supported.
        return null;
    }


    /**
     * Handles one product's fetch result. A null result or an error stores nothing but still
     * counts toward the batch total.
     */
    private class DataCompletionForProduct implements FullProductDetailCompletion
    {

        @Override
        public void complete(Product result) {
            WatchList watchListSingleton = WatchList.getInstance(getApplicationContext());
            if(result!=null && watchListSingleton.isProductInWatchList(result.getPtitleId()))
            {
                WatchedProduct watchedProduct = watchListSingleton.getWatchedProduct(result.getPtitleId());
                // Only a change in lowest price marks the batch as changed; a null new price never
                // does.
                if(watchedProduct!=null &&
                        watchedProduct.getCurrentProduct()!=null &&
                        result.getLowestPrice()!=null &&
                        !result.getLowestPrice().equals(watchedProduct.getCurrentProduct().getLowestPrice()))
                {
                    oneProductUpdated=true;
                }

                watchListSingleton.setCurrentProduct(result);
            }
            // Every answer counts, also one for a product removed from the watch list meanwhile.
            numberOfEntriesUpdated++;

            // Notify listeners once all entries are updated and at least one price changed.
            if(numberOfEntriesUpdated>=numberOfEntriesToUpdate && oneProductUpdated ) {
                WatchListChangeDispatcher.getInstance().watchListEntriesChanged();
            }

        }
        @Override
        public void error(ERROR_CODES code) {
            Log.v(getClass().getName(), "Cannot update product for watchlist: " + code);
            complete(null);
        }


    }

    private class UpdateWatchedProductsTask extends TimerTask {

        private AtomicBoolean running = new AtomicBoolean(false);
        @Override
        public void run() {
            Log.v(getClass().getName(), "Service starts");
            // Every run fetches the watched products again; running keeps two runs from
            // overlapping.
            if(!hasBeenRetrieved && running.compareAndSet(false, true)){
                // Reset before any request is sent so callbacks count toward this pass only.
                numberOfEntriesUpdated = 0;
                oneProductUpdated = false;
                List<WatchedProduct> watchedProducts= WatchList.getInstance(getApplicationContext()).getWatchedProductsSortedByCreationDate();
                numberOfEntriesToUpdate = watchedProducts.size();
                for(WatchedProduct watchedProduct:watchedProducts)
                {
                    if(watchedProduct.getProduct()!=null)
                    {
                        DataFetchUtility.getFullProductDetail(String.valueOf(watchedProduct.getProduct().getPtitleId()), new DataCompletionForProduct());
                    }
                    else
                    {
                        // An entry without a product is not fetched, so it is not waited for.
                        numberOfEntriesToUpdate--;
                    }
                }
            }
            running.set(false);
            Log.v(getClass().getName(), "Service stops");

        }
    }






}
