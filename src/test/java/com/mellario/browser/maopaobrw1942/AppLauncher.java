/*
 * Runs the app under Robolectric from its launcher entry and saves a screenshot of each screen
 * reached. It follows the chain of started activities from EntryActivity, building each one in
 * turn. On the last of them it selects options menu items 1 to 8, saving the activity each item
 * starts or the dialog it shows. save draws the latest showing dialog when there is one, else the
 * activity window, into a numbered PNG.
 */
package com.mellario.browser.maopaobrw1942;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mellario.browser.maopaobrw1942.main.EntryActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a phone's launcher does, with the stub server running: EntryActivity with the
 * MAIN/LAUNCHER intent, then each activity started from it, then each screen of the browser's
 * menu. Saves a PNG of every screen under target/screens/. Run: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class,
        RealTabHost.RealTabActivity.class, RealTabHost.EmbeddedActivities.class})
public class AppLauncher extends BrowserTestSupport {

    // Relative to the working directory, which under Maven is the module folder.
    private final File mFolder = new File("target/screens");
    private int mCount = 0;

    @Test
    public void launch() throws Exception {
        mFolder.mkdirs();
        Activity activity = Robolectric.buildActivity(EntryActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Activity browser = null;
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            save(activity);
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            // Ends as the last activity in the chain, used as the browser; if EntryActivity starts
            // nothing it stays null and the menu loop is skipped.
            browser = activity;
        }
        waitFor(() -> true);
        // The pause and idle give delayed startup work time to run before the browser screen is
        // captured.
        Thread.sleep(1500);
        idle();
        save(activity);
        for (int item = 1; browser != null && item <= 8; item++) {
            // Dialog tracking is reset per item, so a dialog found afterwards was shown by this
            // item.
            ShadowDialog.reset();
            // Items are made with ids 1 to 8 and passed straight to onOptionsItemSelected, with no
            // real menu inflated.
            browser.onOptionsItemSelected(new RoboMenuItem(item));
            idle();
            Intent started = shadowOf(browser).getNextStartedActivity();
            // A started intent with no component is skipped, as the class to build is read from
            // it.
            if (started != null && started.getComponent() != null) {
                save(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Activity.class), started).setup().get());
            } else {
                Thread.sleep(1000);
                idle();
                if (ShadowDialog.getLatestDialog() != null) {
                    save(browser);
                    // Dismissed after the capture so the next item starts with no dialog on
                    // screen.
                    ShadowDialog.getLatestDialog().dismiss();
                }
            }
        }
    }

    private void save(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A showing dialog is drawn in place of the activity, so dialogs opened by menu items
        // appear in the picture.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            root = dialog.getWindow().getDecorView();
        }
        // Each side is at least 1 pixel, as createBitmap rejects a zero size, which a view not yet
        // laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The counter runs across the whole test: when EntryActivity starts another screen, the
        // first file is 1-EntryActivity.png.
        File file = new File(mFolder, (++mCount) + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
