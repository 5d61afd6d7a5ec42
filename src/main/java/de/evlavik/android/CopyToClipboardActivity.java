/*
 * Does all its work in onCreate: it reads the intent's data URI as a string, stores it as a
 * plain-text clip on the system clipboard, shows a short toast and finishes.
 */
package de.evlavik.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

/**
 * The "copy link" entry of the web page's chooser: puts the link in the intent's data on the
 * clipboard, says so and closes. It has no layout.
 */
public class CopyToClipboardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Link", getIntent().getDataString()));
        Toast.makeText(this, "Link kopiert", Toast.LENGTH_SHORT).show();
        // Finishing inside onCreate means no window of this activity is ever shown.
        finish();
    }
}
