/*
 * Runs the app the way the launcher would and saves what its main screen shows, as text and as an
 * image. start finds the launcher activity in the manifest and sets it up. It then runs the looper
 * until that activity starts another one, sets that one up too, and waits until the home page has
 * loaded. collectTexts walks the view tree depth-first and keeps only text that is shown and not
 * hidden behind an opaque sibling; isCovered does that sibling check.
 */
package de.evlavik.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (build/start.sh), not a test: runs the launcher activity named in the manifest,
 * lets its timer hand over, starts the activity it hands over to and, once the home page has its
 * data from the server, writes what the screen shows to target/start/ (screen.png, screen.txt).
 * Excluded from the normal test run in pom.xml.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The query is limited to the app's own package, so launcher entries from other packages
        // cannot be picked.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        // Takes the first match; a manifest with no launcher activity gives an empty list, and
        // get(0) throws.
        ActivityInfo info = launchers.get(0).activityInfo;
        launch.setClassName(info.packageName, info.name);
        // The class is loaded by the name the manifest gives, so the command follows the manifest
        // rather than a fixed class.
        Activity splash = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch)
                .setup().get();

        TestSupport.waitFor("the hand-over from " + info.name,
                () -> shadowOf(splash).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent that peek only looked at; the intent itself is
        // passed on, so the next activity gets its extras.
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();

        // The null check keeps the wait going until the layout holds the progress bar; more than
        // one entry in the adapter counts as loaded.
        TestSupport.waitFor("the home page data", () -> main.findViewById(R.id.progressBar) != null
                && main.findViewById(R.id.progressBar).getVisibility() == View.GONE
                && ((AdapterView<?>) main.findViewById(R.id.popularProductsInPriceComparison)).getAdapter().getCount() > 1);
        // Images have no end to wait on, so the looper just runs for three seconds.
        TestSupport.settle(3000); // product images from the server

        File dir = new File("target/start");
        dir.mkdirs();
        View root = main.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        // The text is written before the bitmap is drawn, so screen.txt exists even when drawing
        // fails.
        Files.write(new File(dir, "screen.txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
        try {
            // The size is that of the decor view after layout; a zero width or height makes
            // createBitmap throw, which the catch below handles.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (RuntimeException | LinkageError e) {
            // Native graphics that cannot load fail with a LinkageError, which is not an
            // exception, so both types are caught; the command then goes on without screen.png.
            System.out.println("No screenshot (native graphics): " + e);
        }
        System.out.println("Screen of " + main.getClass().getName() + " written to " + dir.getAbsolutePath());
    }

    /** The texts of the TextViews that are shown and at least partly on the screen, in tree order. */
    private static void collectTexts(View view, StringBuilder texts) {
        // A view that is not shown, or lies wholly off screen, is skipped together with all its
        // children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // A covered child is skipped with its whole subtree, including text deeper down.
                if (!isCovered(group, i)) {
                    collectTexts(group.getChildAt(i), texts);
                }
            }
        }
    }

    /** Whether a sibling drawn above the child hides all of it under an opaque background. */
    private static boolean isCovered(ViewGroup group, int index) {
        // Hit rects are in the parent's coordinates, so the child's rect and its siblings' rects
        // can be compared directly.
        Rect child = new Rect();
        group.getChildAt(index).getHitRect(child);
        // Only later children are checked, since they are drawn after the child and so above it. A
        // sibling that covers only part of the child, or whose alpha is below 1, does not count.
        // Example: a child at (0,0,100,50) under a visible sibling at (0,0,360,640) with an opaque
        // background is covered.
        for (int i = index + 1; i < group.getChildCount(); i++) {
            View above = group.getChildAt(i);
            Rect rect = new Rect();
            above.getHitRect(rect);
            if (above.getVisibility() == View.VISIBLE && above.getAlpha() == 1f && above.getBackground() != null
                    && above.getBackground().getOpacity() == PixelFormat.OPAQUE && rect.contains(child)) {
                return true;
            }
        }
        return false;
    }
}
