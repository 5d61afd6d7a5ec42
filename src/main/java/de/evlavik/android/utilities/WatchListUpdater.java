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

    @Override
    public void onCreate() {
        super.onCreate();
        startService();
        Log.v(getClass().getName(), "Service has been created");
    }

    private void startService()
    {
        // First run after one second, then every fifteen minutes.
        timer.schedule(new UpdateWatchedProductsTask(), ONE_SECOND_IN_MILLISECONDS, FIFTEEN_MINUTES_IN_MILLISECONDS);
        Log.v(getClass().getName(), "Service has been started");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is not supported.
        return null;
    }


    /**
     * Handles one product's fetch result. A null result is ignored and not counted toward the
     * batch total.
     */
    private class DataCompletionForProduct implements FullProductDetailCompletion
    {

        @Override
        public void complete(Product result) {
            if(result==null)
                return;

            WatchList watchListSingleton = WatchList.getInstance(getApplicationContext());
            if(watchListSingleton.isProductInWatchList(result.getPtitleId()))
            {
                WatchedProduct watchedProduct = watchListSingleton.getWatchedProduct(result.getPtitleId());
                // Only a change in lowest price marks the batch as changed; a null new price never
                // does.
                if(watchedProduct!=null &&
                        watchedProduct.getCurrentProduct()!=null &&
                        result.getLowestPrice()!=null &&
                        !watchedProduct.getCurrentProduct().getLowestPrice().equals(result.getLowestPrice()))
                {
                    oneProductUpdated=true;
                }

                watchListSingleton.setCurrentProduct(result);
                // Counts only products still in the watch list.
                numberOfEntriesUpdated++;
            }

            // Notify listeners once all entries are updated and at least one price changed.
            if(numberOfEntriesUpdated>=numberOfEntriesToUpdate && oneProductUpdated ) {
                WatchListChangeDispatcher.getInstance().watchListEntriesChanged();
            }

        }
        @Override
        public void error(ERROR_CODES code) {
            Log.v(getClass().getName(), "Cannot update product for watchlist: " + code);
        }


    }

    private class UpdateWatchedProductsTask extends TimerTask {

        private AtomicBoolean running = new AtomicBoolean(false);
        @Override
        public void run() {
            Log.v(getClass().getName(), "Service starts");
            // Fetches happen once per service instance: after the first pass hasBeenRetrieved
            // stays true, so later runs only log.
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
                }
                hasBeenRetrieved=true;
            }
            running.set(false);
            Log.v(getClass().getName(), "Service stops");

        }
    }






}
