package com.mellario.browser.maopaobrw1942;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.mellario.browser.maopaobrw1942.config.ConfigManager;
import com.mellario.browser.maopaobrw1942.main.EntryActivity;
import com.mellario.browser.maopaobrw1942.main.MainController;

import com.mellario.browser.maopaobrw1942.advertisement.AdvertisementManager;
import com.mellario.browser.maopaobrw1942.apnurl.ApnUrlManager;
import com.mellario.browser.maopaobrw1942.download.DownloadMgr;
import com.mellario.browser.maopaobrw1942.main.SystemManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    @Test
    public void otherLocalesGoStraightToTheBrowser() {
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, launcher()).setup().get();
        assertEquals(MainController.class.getName(),
                shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertTrue(entry.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void assistantLaunchInstallsTheShortcutOnceAndCloses() {
        Intent intent = launcher().putExtra("source", "2_zhushou_");
        EntryActivity first = Robolectric.buildActivity(EntryActivity.class, intent).setup().get();
        Robolectric.buildActivity(EntryActivity.class, intent).setup();
        List<Intent> shortcuts = new ArrayList<Intent>();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
                shortcuts.add(sent);
            }
        }
        assertEquals(1, shortcuts.size());
        Intent opens = shortcuts.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(EntryActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(first.isFinishing());
        assertNull(shadowOf(first).getNextStartedActivity());
    }

    @Test
    public void systemManagerSetsEveryManagerGoingAndTakesThemDown() {
        SystemManager manager = SystemManager.createInstance(RuntimeEnvironment.getApplication());
        manager.initStep0();
        manager.initStep1();
        assertNotNull(AdvertisementManager.getInstance());
        assertNotNull(ApnUrlManager.getInstance());
        assertEquals(0, DownloadMgr.getInstance().getDownloadingSize());
        manager.destroyStep0();
        manager.destroyStep1();
        assertNull(AdvertisementManager.getInstance());
        manager.initStep0();
        manager.initStep1();
        assertNotNull(AdvertisementManager.getInstance());
    }
}
