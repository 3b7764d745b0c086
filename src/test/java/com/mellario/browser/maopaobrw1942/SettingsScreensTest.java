/*
 * Drives the settings screens as a user would under Robolectric and checks their effects. It
 * covers the add-to-home-screen shortcut broadcast, the brightness dialog and how its stored value
 * reaches other screens, the default-browser dialog's two layouts and the intents they start, and
 * the home-page chooser's stored value. The RealTabHost shadows are installed for the whole class
 * so that screens embedding activities in tabs can be set up.
 */
package com.mellario.browser.maopaobrw1942;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.mellario.browser.maopaobrw1942.bookmark.BookmarksHistoryActivity;
import com.mellario.browser.maopaobrw1942.config.ConfigManager;
import com.mellario.browser.maopaobrw1942.input.InputActivity;
import com.mellario.browser.maopaobrw1942.main.AddWebPageToShortcut;
import com.mellario.browser.maopaobrw1942.main.MainController;
import com.mellario.browser.maopaobrw1942.systemsetting.AdjustBrightnessDialog;
import com.mellario.browser.maopaobrw1942.systemsetting.BrightnessManager;
import com.mellario.browser.maopaobrw1942.systemsetting.DefaultBrowserDialog;
import com.mellario.browser.maopaobrw1942.systemsetting.HomepagePreferenceActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The four shadows go together: the TabActivity, TabHost and TabSpec shadows keep tabs in the view
 * tree, and EmbeddedActivities starts each tab's activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class, RealTabHost.RealTabActivity.class,
        RealTabHost.EmbeddedActivities.class})
public class SettingsScreensTest extends BrowserTestSupport {

    @Test
    public void addToHomeScreenSendsAShortcutThatOpensTheAddressInTheBrowser() {
        // Title and url arrive as extras under these keys; OK with a nonblank title sends one
        // broadcast and finishes the screen.
        Intent intent = new Intent().putExtra("EXTRA_ID_BOOKMARK_TITLE", "Stub page")
                .putExtra("EXTRA_ID_BOOKMARK_URL", "http://example.com/page");
        AddWebPageToShortcut screen = Robolectric.buildActivity(AddWebPageToShortcut.class, intent).setup().get();
        screen.findViewById(R.id.EditBookmarkActivity_BtnOk).performClick();

        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcast.getAction());
        assertEquals("Stub page", broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The shortcut's intent carries the url as data and must resolve to MainController, so the
        // shortcut opens the page in this browser.
        Intent opens = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("http://example.com/page", opens.getDataString());
        assertEquals(MainController.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(opens, 0).activityInfo.name);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void addToHomeScreenWithABlankTitleShowsTheToastAndStays() {
        // With no title extra and a title of only spaces, OK shows the toast, sends no broadcast
        // and leaves the screen open.
        Intent intent = new Intent().putExtra("EXTRA_ID_BOOKMARK_URL", "http://example.com/page");
        AddWebPageToShortcut screen = Robolectric.buildActivity(AddWebPageToShortcut.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.EditBookmarkActivity_TitleValue)).setText("  ");
        screen.findViewById(R.id.EditBookmarkActivity_BtnOk).performClick();
        assertEquals(screen.getString(R.string.custom_nav_add_text_title_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }

    private static void slide(SeekBar seekBar, int progress) {
        // After the bar's progress is set, the listener is called directly with fromUser true, as
        // for a drag by the user.
        seekBar.setProgress(progress);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
    }

    private static float brightness(Activity activity) {
        // A screenBrightness below 0 means the window follows the system setting.
        return activity.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void brightnessFollowsTheSliderAndOnlyOkStoresIt() {
        List<Integer> told = new ArrayList<Integer>();
        // told collects each value that BrightnessManager announces to its listeners.
        BrightnessManager.getInstance().registListener(told::add);
        AdjustBrightnessDialog dialog = Robolectric.buildActivity(AdjustBrightnessDialog.class).setup().get();
        SeekBar seekBar = dialog.findViewById(R.id.modenight_seekbar);
        // A slide to 10 gives 35/255 rather than 10/255, so the lowest values are raised; a slide
        // to 200 gives 200/255.
        slide(seekBar, 10);
        assertEquals(35 / 255f, brightness(dialog), 0.001);
        slide(seekBar, 200);
        assertEquals(200 / 255f, brightness(dialog), 0.001);
        // Ticking follow-system announces -1 and makes the window brightness negative; unticking
        // it restores the slider's 200/255.
        dialog.findViewById(R.id.modenight_follow_system).performClick();
        assertEquals(List.of(-1), told);
        assertTrue(brightness(dialog) < 0);
        dialog.findViewById(R.id.modenight_follow_system).performClick();
        assertEquals(200 / 255f, brightness(dialog), 0.001);
        // Only OK stores 200 in BrightnessManager and saves the follow-system box as unticked.
        dialog.findViewById(R.id.modenight_ok).performClick();
        assertEquals(200, BrightnessManager.getInstance().getmBrightness());
        assertFalse(ConfigManager.getBrowserBightnessCheckBox(true));

        // Screens opened afterwards apply the stored 200/255 to their own windows.
        assertEquals(200 / 255f, brightness(Robolectric.buildActivity(InputActivity.class).setup().get()), 0.001);
        assertEquals(200 / 255f, brightness(Robolectric.buildActivity(BookmarksHistoryActivity.class).setup().get()),
                0.001);

        // Cancel and the back key each finish their dialog after a slide to 100 without storing
        // it, so the stored value stays 200.
        AdjustBrightnessDialog cancelled = Robolectric.buildActivity(AdjustBrightnessDialog.class).setup().get();
        slide((SeekBar) cancelled.findViewById(R.id.modenight_seekbar), 100);
        cancelled.findViewById(R.id.modenight_cancle).performClick();
        AdjustBrightnessDialog backed = Robolectric.buildActivity(AdjustBrightnessDialog.class).setup().get();
        slide((SeekBar) backed.findViewById(R.id.modenight_seekbar), 100);
        backed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(cancelled.isFinishing() && backed.isFinishing());
        assertEquals(200, BrightnessManager.getInstance().getmBrightness());
    }

    @Test
    public void defaultBrowserShowsTheSetUpPageWhenNoOtherBrowserIsTheDefault() {
        // With no other default browser, only the set-up button is shown; it starts
        // ResolverActivity on the defaultbrowser_url page with set_default_browser true.
        DefaultBrowserDialog dialog = Robolectric.buildActivity(DefaultBrowserDialog.class).setup().get();
        assertNull(dialog.findViewById(R.id.defaultbrowser_clear_button));
        assertEquals("Choose \"Always\" and then Maopao Browser",
                ((TextView) dialog.findViewById(R.id.step2)).getText().toString());
        dialog.findViewById(R.id.defaultbrowser_setting_button).performClick();
        Intent started = shadowOf(dialog).getNextStartedActivity();
        assertEquals("com.android.internal.app.ResolverActivity", started.getComponent().getClassName());
        assertEquals(dialog.getString(R.string.defaultbrowser_url), started.getDataString());
        assertTrue(started.getBooleanExtra("set_default_browser", false));
    }

    @Test
    public void defaultBrowserAsksToClearAnotherBrowsersDefaults() {
        // Registers another app's activity for http VIEW with the DEFAULT and BROWSABLE categories
        // and makes it preferred, so the dialog sees another default browser.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName other = new ComponentName("org.other.browser", "org.other.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        shadowOf(pm).addActivityIfNotPresent(other);
        shadowOf(pm).addIntentFilterForActivity(other, filter);
        pm.addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_SCHEME, new ComponentName[] {other}, other);

        DefaultBrowserDialog dialog = Robolectric.buildActivity(DefaultBrowserDialog.class).setup().get();
        // Now only the clear button is shown, and it opens the application details settings for
        // the other browser's package.
        assertNull(dialog.findViewById(R.id.defaultbrowser_setting_button));
        dialog.findViewById(R.id.defaultbrowser_clear_button).performClick();
        Intent started = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:org.other.browser", started.getDataString());
    }

    @Test
    public void homePageKeepsATypedAddressAndShowsItAgain() {
        HomepagePreferenceActivity screen = Robolectric.buildActivity(HomepagePreferenceActivity.class).setup().get();
        // idle runs work the screen has posted, such as spinner selection handling, before the
        // edit field is read.
        idle();
        EditText custom = screen.findViewById(R.id.SpinnerPreference_CustomEdit);
        // The home page starts as about:start with the custom field disabled; choosing position 2
        // enables the field and empties it for typing.
        assertEquals("about:start", custom.getText().toString());
        assertFalse(custom.isEnabled());
        ((Spinner) screen.findViewById(R.id.SpinnerPreference_Spinner)).setSelection(2);
        idle();
        assertTrue(custom.isEnabled());
        assertEquals("", custom.getText().toString());
        custom.setText("http://example.com/home");
        // OK stores the typed address under GeneralHomePage and finishes the screen.
        screen.findViewById(R.id.SpinnerPreference_BtnOk).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("http://example.com/home", PreferenceManager.getDefaultSharedPreferences(screen)
                .getString("GeneralHomePage", null));

        // A new screen reads the stored value back, selects position 2 again and refills the field
        // with the address.
        HomepagePreferenceActivity again = Robolectric.buildActivity(HomepagePreferenceActivity.class).setup().get();
        idle();
        assertEquals(2, ((Spinner) again.findViewById(R.id.SpinnerPreference_Spinner)).getSelectedItemPosition());
        assertEquals("http://example.com/home",
                ((TextView) again.findViewById(R.id.SpinnerPreference_CustomEdit)).getText().toString());
    }
}
