/*
 * Drives the voice search of MainControllerActivity by handing it a recogniser result directly
 * through onActivityResult. The activity offers the spoken phrases in a dialog list, and findList
 * locates that ListView among the dialog's views. A click on an item searches for that phrase, and
 * the tests then wait for the results or for the no-products message.
 */
package de.evlavik.android;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VoiceSearchTest {
    /** MainControllerActivity's VOICE_RECOGNITION_REQUEST_CODE. */
    private static final int VOICE_REQUEST = 1001;

    @After
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    /**
     * Searches depth-first and returns the first ListView met; it returns null when the tree has
     * none, which the second test relies on.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void spokenPhrasesAreOfferedAndThePickedOneSearched() {
        MainControllerActivity main = Robolectric.buildActivity(MainControllerActivity.class).setup().get();

        // The recogniser's answer, as the device hands it back.
        Intent said = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("samsun", "samsung")));
        main.onActivityResult(VOICE_REQUEST, Activity.RESULT_OK, said);
        // Idling lets the dialog posted by the result handler show before it is looked up.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = findList(dialog.getWindow().getDecorView());
        assertEquals(2, list.getAdapter().getCount());
        // The phrases keep the recogniser's order, so "samsung" is the second item.
        assertEquals("samsung", list.getAdapter().getItem(1));

        Shadows.shadowOf(list).performItemClick(1);
        // Picking an item closes the dialog before the results arrive.
        assertFalse(dialog.isShowing());
        TestSupport.waitFor("the samsung results", () ->
                BarCodeScannerTest.showsText(main.findViewById(R.id.mainView), "Samsung Galaxy S23"));
    }

    @Test
    public void pickedPhraseWithoutResultsShowsOnlyTheMessage() {
        MainControllerActivity main = Robolectric.buildActivity(MainControllerActivity.class).setup().get();
        Intent said = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("xyzzy")));
        main.onActivityResult(VOICE_REQUEST, Activity.RESULT_OK, said);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // With a single phrase, the only item is at index 0.
        Shadows.shadowOf(findList(ShadowDialog.getLatestDialog().getWindow().getDecorView())).performItemClick(0);

        TestSupport.waitFor("the no-products message", () -> BarCodeScannerTest.dialogShows("Keine Produkte gefunden."));
        // The latest dialog is now the message, and it holds no list, so the phrase picker is no
        // longer the one shown last.
        assertNull(findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }
}
