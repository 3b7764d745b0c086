package com.mellario.browser.maopaobrw1942;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.mellario.browser.maopaobrw1942.config.ConfigManager;
import com.mellario.browser.maopaobrw1942.main.EntryActivity;
import com.mellario.browser.maopaobrw1942.main.MainController;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest extends BrowserTestSupport {

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void chineseFirstLaunchAsksAndOkOpensTheBrowser() {
        Locale.setDefault(Locale.CHINA);
        try {
            EntryActivity cancelled = Robolectric.buildActivity(EntryActivity.class, launcher()).setup().get();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            click(dialog, DialogInterface.BUTTON_NEGATIVE);
            assertTrue(cancelled.isFinishing());
            assertNull(shadowOf(cancelled).getNextStartedActivity());
            assertTrue(ConfigManager.getFristEntryBrowser(true));

            EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, launcher()).setup().get();
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            click(dialog, DialogInterface.BUTTON_POSITIVE);
            assertEquals(MainController.class.getName(),
                    shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
            assertFalse(ConfigManager.getFristEntryBrowser(true));
        } finally {
            Locale.setDefault(Locale.US);
        }
    }
}
