/*
 * Binds a list of watched products to list rows, with an extra header row at position 0 that
 * shifts every product row down by one. Each product row shows the name, price, image and price
 * drop since creation, plus a remove button and a price-alarm switch. Toggling the alarm or
 * editing the wanted price talks to NotificationRestClient asynchronously. Only after the server
 * confirms does the code update the shared WatchList singleton and notify
 * WatchListChangeDispatcher. On failure the switch and the alarm elements are set back to match
 * the unchanged state.
 */
package de.evlavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.squareup.picasso.Picasso;

import de.evlavik.android.dispatcher.WatchListChangeDispatcher;
import de.evlavik.android.interfaces.NotificationCompletion;
import de.evlavik.android.interfaces.WatchListArrayAdapterCallback;
import de.evlavik.android.models.Product;
import de.evlavik.android.models.Radar;
import de.evlavik.android.models.WatchList;
import de.evlavik.android.models.WatchedProduct;
import de.evlavik.android.utilities.NotificationRestClient;
import de.evlavik.android.utilities.Utility;
import de.evlavik.android.utilities.enums.ERROR_CODES;

import java.text.DateFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Adapter for WatchList entries
 */
public class WatchListAdapter extends ArrayAdapter<WatchedProduct> {
    /**
     * Activity rather than plain Context, since dialogs, the system input service and
     * getLayoutInflater are all used through it.
     */
    private final Activity context;
    private final int resource; //layout resource of a row
    /**
     * Read directly by getCount and getView, so it decides which rows exist; setValues can swap
     * it.
     */
    private List<WatchedProduct> values;
    /**
     * Locale date format taken from the device settings, used for the creation date in the
     * price-drop text.
     */
    private DateFormat dateFormat;
    private WatchListArrayAdapterCallback watchListArrayAdapterCallback;
    /**
     * Used only to inflate the wanted-price dialog body; rows are inflated through the Activity's
     * inflater.
     */
    private LayoutInflater inflater;

    /**
     * Caches the row's child views so findViewById runs once per inflated row, not on every bind;
     * it is stored in the row's tag.
     */
    static class ViewHolder {
        LinearLayout firstEntryLL;
        LinearLayout watchedProductEntryLL;
        TextView productNameTV;
        ImageView watchedProductIV;
        TextView priceView;
        TextView priceFractionalPart;
        TextView currencySymbol;
        TextView priceCrumblingTV;
        ImageView removeIV;
        LinearLayout clickableLL;
        TextView wantedPriceTextTV;
        Switch priceAlarmSwitch;
        TextView changeTV;
        TextView changeInactiveTV;
    }


    public WatchListAdapter(Activity context, int resource, List<WatchedProduct> values, WatchListArrayAdapterCallback watchListArrayAdapterCallback, LayoutInflater layoutInflater) {
        super(context, resource, values);
        this.context = context;
        this.resource = resource;
        this.values = values;
        this.dateFormat = android.text.format.DateFormat.getDateFormat(context);
        this.watchListArrayAdapterCallback = watchListArrayAdapterCallback;
        this.inflater = layoutInflater;
    }

    @Override
    public int getCount() {
        // One more than the list size because position 0 is the header row. An empty list still
        // yields a count of 1.
        return values.size() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflation and view lookup happen only for fresh rows; recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            final ViewHolder holder = new ViewHolder();
            convertView = inflater.inflate(resource, parent, false);


            holder.firstEntryLL = convertView.findViewById(R.id.fistEntryLL);
            holder.watchedProductEntryLL = convertView.findViewById(R.id.watchedProductEntryLL);
            holder.productNameTV = convertView.findViewById(R.id.watchedProductNameTV);
            holder.watchedProductIV = convertView.findViewById(R.id.watchedProductIV);
            holder.priceView = convertView.findViewById(R.id.price);
            holder.priceFractionalPart = convertView.findViewById(R.id.price_fractnl_part);
            holder.currencySymbol = convertView.findViewById(R.id.currnc_symb);
            holder.priceCrumblingTV = convertView.findViewById(R.id.priceCrumblingTV);
            holder.removeIV = convertView.findViewById(R.id.removeIV);
            holder.clickableLL = convertView.findViewById(R.id.clickableLL);
            holder.wantedPriceTextTV = convertView.findViewById(R.id.wantedPriceTextTV);
            holder.priceAlarmSwitch = convertView.findViewById(R.id.priceAlarmSwitch);
            holder.changeTV = convertView.findViewById(R.id.changeTV);
            holder.changeInactiveTV = convertView.findViewById(R.id.changeInactiveTV);
            convertView.setTag(holder);
        }
        // Every row has both the header layout and the product layout, so each bind must set both
        // visibilities, or a recycled row would keep its old mode.
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        if (position == 0) {
            holder.firstEntryLL.setVisibility(View.VISIBLE);
            holder.watchedProductEntryLL.setVisibility(View.GONE);
        } else {
            // Position 1 maps to index 0, since position 0 is the header.
            final WatchedProduct watchedProduct = values.get(position - 1);
            holder.firstEntryLL.setVisibility(View.GONE);
            holder.watchedProductEntryLL.setVisibility(View.VISIBLE);

            /* product name */
            holder.productNameTV.setText(watchedProduct.getCurrentProduct() != null ? watchedProduct.getCurrentProduct().getName() : "n/a");

            /* price */
            Utility.setGTPriceStyleFormat(context, watchedProduct.getCurrentProduct() != null ? watchedProduct.getCurrentProduct().getLowestPrice() : 0, holder.currencySymbol, holder.priceView, holder.priceFractionalPart);

            /* image */
            assignImage(watchedProduct, holder.watchedProductIV);

            /* price change crumbling */
            if (watchedProduct.getPriceCrumbling() > 0) {
                // A positive drop reads as the amount fallen since the creation date; zero or
                // negative falls to the unchanged text.
                holder.priceCrumblingTV.setText(Utility.localisedPrice(watchedProduct.getPriceCrumbling()) + " gesunken seit dem " + dateFormat.format(watchedProduct.getCreationDate()));
            } else {
                holder.priceCrumblingTV.setText("Preis unverändert seit dem " + dateFormat.format(watchedProduct.getCreationDate()));
            }

            /* click listener */
            final Product product = watchedProduct.getProduct();
            // When the product is missing, 0 becomes the id passed to the remove, click,
            // target-price and alarm lookups.
            final Long ptitleId = product != null ? product.getPtitleId() : 0L;
            // Listeners are reassigned on every bind because the row may be recycled from another
            // product, and the closures capture this row's product and id.
            holder.removeIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The local list entry is removed only after the server delete succeeds; on
                    // error an alert is shown and the entry stays.
                    NotificationRestClient.delete(watchedProduct, new NotificationCompletion() {
                        @Override
                        public void complete(String priceAlertId) {
                            watchListArrayAdapterCallback.removeWatchListEntry(ptitleId);
                        }

                        @Override
                        public void error(ERROR_CODES errorCode) {
                            Utility.alertDialogBox(errorCode, context);
                        }
                    });
                }
            });
            holder.clickableLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    watchListArrayAdapterCallback.clickedEntry(ptitleId);
                }
            });

            /* set price and price alarm */
            holder.changeTV.setClickable(true);
            // Opens the dialog pre-filled with the target price stored in WatchList for this id.
            holder.changeTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    askForNewPrice(WatchList.getInstance(getContext()).getTargetPrice(ptitleId), product, holder);
                }
            });
            // This listener is installed before the setChecked calls at the end of getView, so
            // those calls reach it too.
            holder.priceAlarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean alarmState) {
                    // Only a physical press goes on. Programmatic setChecked calls during binding
                    // or reverts return here without any network request.
                    if (!compoundButton.isPressed()) {
                        return; //called because of scroll
                    }
                    // Mutable holder that the anonymous callbacks can write, since captured locals
                    // must be final. Each path sets it and reads it at once.
                    final AtomicBoolean enabled = new AtomicBoolean(false);
                    if (alarmState) {
                        //enable pushes!
                        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(Task<InstanceIdResult> task) {
                                if (task.isSuccessful() && task.getResult() != null) {

                                    String registrationToken = task.getResult().getToken();

                                    final WatchedProduct localWatchedProduct;
                                    if (watchedProduct.getCurrentProduct() != null) {
                                        // Uses the instance kept in WatchList, not the row's
                                        // object, so the radar and alert id land on the stored
                                        // entry.
                                        localWatchedProduct = WatchList.getInstance(context).getWatchedProduct(watchedProduct.getCurrentProduct().getPtitleId());

                                    } else {
                                        localWatchedProduct = null;
                                    }
                                    if (localWatchedProduct != null) {

                                        // Reuses an existing radar. Otherwise it seeds one with
                                        // the product's price suggestion as the price and the
                                        // fresh token.
                                        if (localWatchedProduct.getRadar() == null) {
                                            localWatchedProduct.setRadar(new Radar(product.getPriceSuggestion(), registrationToken));
                                        }
                                        NotificationRestClient.upsert(localWatchedProduct, new NotificationCompletion() {
                                            @Override
                                            public void complete(String priceAlertId) {
                                                // The server-assigned alert id is stored before the
                                                // entry is saved, so later upserts and deletes can
                                                // refer to it.
                                                localWatchedProduct.getRadar().setPriceAlertId(priceAlertId);
                                                WatchList.getInstance(getContext()).addWatchedProductToWatchList(localWatchedProduct);
                                                WatchListChangeDispatcher.getInstance().targetPriceChanged(product.getPtitleId());
                                                enabled.set(true);
                                                // Switches the row to the enabled layout, which now
                                                // shows the target price just stored.
                                                enablePriceAlarmElements(enabled.get(), holder, product);
                                            }

                                            @Override
                                            public void error(ERROR_CODES errorCode) {
                                                Utility.alertDialogBox(errorCode, context);
                                                // Revert the radar and the switch so they match the
                                                // unchanged server state.
                                                localWatchedProduct.setRadar(null);
                                                // This setChecked is not a press, so the listener
                                                // above returns early and nothing is sent again.
                                                holder.priceAlarmSwitch.setChecked(false);
                                                enabled.set(false);
                                                enablePriceAlarmElements(enabled.get(), holder, product);
                                            }
                                        });
                                    } else {
                                        // Nothing was sent, so the switch goes back off.
                                        holder.priceAlarmSwitch.setChecked(false);
                                    }
                                } else {
                                    // Token lookup failed or gave no result: warn, alert, and
                                    // return the switch and elements to off.
                                    Log.w("Crashlytics", "getInstanceId for token failed",  task.getException());
                                    Utility.alertDialogBox(ERROR_CODES.NO_DEVICE_TOKEN, context);
                                    holder.priceAlarmSwitch.setChecked(false);
                                    enabled.set(false);
                                    enablePriceAlarmElements(enabled.get(), holder, product);
                                }
                            }
                        });
                    } else {
                        //disable pushes
                        NotificationRestClient.delete(watchedProduct, new NotificationCompletion() {
                            @Override
                            public void complete(String priceAlertId) {
                                WatchList.getInstance(getContext()).removeRadarFromWatchedProduct(ptitleId);
                                enabled.set(false);
                                enablePriceAlarmElements(enabled.get(), holder, product);
                            }

                            @Override
                            public void error(ERROR_CODES errorCode) {
                                Utility.alertDialogBox(errorCode, context);
                                // The delete failed, so the alarm is still active on the server;
                                // the switch goes back on to match.
                                holder.priceAlarmSwitch.setChecked(true);
                                enabled.set(true);
                                enablePriceAlarmElements(enabled.get(), holder, product);
                            }
                        });

                    }
                }
            });

            // Sets the switch from the stored alarm state; the isPressed guard keeps this from
            // sending anything.
            if (WatchList.getInstance(getContext()).hasPriceAlarm(ptitleId)) {
                holder.priceAlarmSwitch.setChecked(true);
                enablePriceAlarmElements(true, holder, product);

            } else {
                holder.priceAlarmSwitch.setChecked(false);
                enablePriceAlarmElements(false, holder, product);
            }
        }
        return convertView;
    }

    /**
     * Replaces the list that getCount and getView read. It does not call notifyDataSetChanged, so
     * callers must refresh the view themselves.
     */
    public void setValues(List<WatchedProduct> values) {
        this.values = values;
    }

    /**
     * Shows an input dialog for a new wanted price. Only a value that passes validation is sent,
     * and only when the product already has a radar.
     */
    private void askForNewPrice(int oldPrice, final Product product, final ViewHolder holder) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Wunschpreis");
        builder.setMessage("Bitte gebe Deinen Wunschpreis ein...:");
        View wantedPriceDialog = inflater.inflate(R.layout.edit_targetprice, null);
        builder.setView(wantedPriceDialog);
        final EditText wantedPriceET = wantedPriceDialog.findViewById(R.id.wantedPriceET);
        // The string concatenation turns the int into text for the field.
        wantedPriceET.setText("" + oldPrice);

        // If you create the buttons with the dialog builder, it will dismiss the dialog on click by default. we override it later.
        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(wantedPriceET.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        final AlertDialog alertDialog = builder.create();
        // AlertDialog buttons exist only once the dialog is shown, so the positive button is
        // fetched and rewired after show().
        alertDialog.show();

        Button okayButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // This replacement listener does not dismiss by itself, so the dialog stays open after an
        // invalid input and the user can correct it.
        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newWantedPriceString = wantedPriceET.getText().toString();
                // Empty input gives an alert and leaves the dialog open.
                if (newWantedPriceString.length() < 1) {
                    Utility.alertDialogBox(ERROR_CODES.TARGET_PRICE_NOT_PROVIDED, getContext());

                } else {
                    final int newPriceInt = Integer.valueOf(newWantedPriceString);
                    // For example, an input of 0 stops here, and an input above the product's
                    // lowest price stops at the next check. With a lowest price of 120, an input
                    // of 150 is too high and 99 is accepted.
                    if (newPriceInt < 1) {
                        Utility.alertDialogBox(ERROR_CODES.TARGET_PRICE_LOWER_THAN_ONE_EURO, getContext());

                    } else {
                        if (newPriceInt > product.getLowestPrice()) {
                            Utility.alertDialogBox(ERROR_CODES.TARGET_PRICE_TOO_HIGH, getContext());

                        } else {
                            // The keyboard is hidden before dismissing so it is not left open over
                            // the list.
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(wantedPriceET.getWindowToken(), 0);

                            alertDialog.dismiss();

                            final WatchedProduct watchedProduct = WatchList.getInstance(context).getWatchedProduct(product.getPtitleId());
                            // Without a stored entry or radar, the dialog just closes and nothing
                            // is sent.
                            if (watchedProduct != null && watchedProduct.getRadar() != null) {
                                // The new price is put on the radar before the upsert so that the
                                // request carries it.
                                watchedProduct.getRadar().setPrice(newPriceInt);
                                NotificationRestClient.upsert(watchedProduct, new NotificationCompletion() {
                                    @Override
                                    public void complete(String priceAlertId) {
                                        watchedProduct.getRadar().setPriceAlertId(priceAlertId);
                                        // The stored target price changes only after the server
                                        // confirms; on error, only an alert is shown.
                                        WatchList.getInstance(getContext()).setTargetPriceForId(newPriceInt, product.getPtitleId());
                                        WatchListChangeDispatcher.getInstance().targetPriceChanged(product.getPtitleId());
                                    }

                                    @Override
                                    public void error(ERROR_CODES errorCode) {
                                        Utility.alertDialogBox(errorCode, context);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });
        // Focuses the price field and forces the soft keyboard open so the user can type at once.
        wantedPriceET.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Chooses the row image from the current product's image source string.
     */
    private void assignImage(WatchedProduct watchedProduct, ImageView watchedProductIV) {
        // A missing current product is treated like an empty source.
        String imageUrl = watchedProduct.getCurrentProduct() != null ? watchedProduct.getCurrentProduct().getImageSource() : "";
        if (!"".equals(imageUrl)) {
            // The literal text "null", in any letter case, counts as no image, the same as an
            // empty string.
            if (imageUrl.equalsIgnoreCase("null")) {
                watchedProductIV.setImageDrawable(context.getResources().getDrawable(R.drawable.noimage, null));
            } else {
                // Picasso shows the loading drawable until the download finishes, then sets the
                // image on the view.
                Picasso
                    .with(context)
                    .load(imageUrl)
                    .placeholder(R.drawable.loading)
                    .into(watchedProductIV);
            }
        } else {
            watchedProductIV.setImageDrawable(context.getResources().getDrawable(R.drawable.noimage, null));
        }
    }

    /**
     * Switches between the active layout (change link shown, current target price from WatchList)
     * and the inactive layout (placeholder shown, price suggestion offered).
     */
    private void enablePriceAlarmElements(boolean enabled, ViewHolder holder, Product product) {
        holder.wantedPriceTextTV.setEnabled(enabled);
        holder.changeTV.setEnabled(enabled);
        if (enabled) {
            holder.changeTV.setVisibility(View.VISIBLE);
            holder.changeInactiveTV.setVisibility(View.GONE);
            holder.wantedPriceTextTV.setText("Akt. Wunschpreis: " + Utility.localisedPrice(WatchList.getInstance((getContext())).getTargetPrice(product.getPtitleId())));
        } else {
            holder.changeTV.setVisibility(View.GONE);
            holder.changeInactiveTV.setVisibility(View.VISIBLE);
            // With no product, the suggestion shown is 0.
            holder.wantedPriceTextTV.setText("Mgl. Wunschpreis: " + Utility.localisedPrice(product != null ? product.getPriceSuggestion() : 0));
        }
    }

}
