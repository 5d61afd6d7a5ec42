/*
 * Shows a German-language error alert for a few ERROR_CODES values; any other code returns without
 * showing anything. Each dialog gets a neutral close button and can also be dismissed by touching
 * outside it.
 */
package de.evlavik.android.material;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import de.evlavik.android.utilities.enums.ERROR_CODES;

public class UIUtil {

    public static void alertDialogBox(ERROR_CODES errorCode, Context context) {

        final AlertDialog alert = new AlertDialog.Builder(context).create();

        String message;

        // Default title, replaced only for NO_PRODUCTS_FOUND.
        String title = "oops !";

        switch (errorCode) {
            case NO_PRODUCTS_FOUND:
                title = "Keine Produkte gefunden.";
                message = "\u00c4ndere Suche und probiere es erneut";
                break;
            case NO_INTERNET_CONNECTION:
                message = "Keine Internetverbindung";
                break;
            // Data, URL, format and parse errors all share one generic try-again-later message.
            case NO_DATA_RECEIVED:
            case INVALID_URL:
            case INVALID_FORMAT:
            case PARSE_ERROR:
                message = "Es scheint, als g\u00e4be es ein Problem, bitte versuche es sp\u00e4ter noch einmal!";
                break;
            default:
                return;
        }

        alert.setTitle(title);

        alert.setCanceledOnTouchOutside(true);

        alert.setMessage(message);

        // The neutral button only dismisses the dialog; no other action is attached to it.
        alert.setButton(AlertDialog.BUTTON_NEUTRAL,"Schlie\u00dfen",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        // Any exception thrown by show is caught, so the caller continues and no dialog appears.
        try {
            alert.show();
        }catch (Exception exception){

        }


    }
}
