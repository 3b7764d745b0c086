/*
 * Static access to settings and manifest meta-data, with no instance to pass around.
 * createInstance stores the application context, the default SharedPreferences and the
 * application's meta-data Bundle, and every accessor reads through these statics. destroy drops
 * only the preferences, so prefs() reloads them from the kept context or from
 * ApplicationUtils.Context. Setters write with commit, so each call blocks until the value is
 * stored.
 */
package com.mellario.browser.maopaobrw1942.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.mellario.browser.maopaobrw1942.utils.ApplicationUtils;
import com.mellario.browser.maopaobrw1942.utils.Constants;

/**
 * Settings in the default SharedPreferences, and the application meta-data of the manifest.
 * Each getter reads the key its setter writes.
 */
public class ConfigManager {

    /**
     * getLogoUrl reads this as a preferences key, not as meta-data.
     */
    public static final String APP_INFO_NAME_LOGO_URL = "logourl";
    public static final String APP_INFO_NAME_WELCOME_URL = "welcomeurl";

    /**
     * mContext survives destroy, which lets prefs() reload from it.
     */
    private static Context mContext = null;
    private static SharedPreferences mPreferences = null;
    private static Bundle mMetaData = null;

    public static void createInstance(Context context) {
        // The application context is stored rather than the caller's, so the static field does not
        // keep an activity.
        mContext = context.getApplicationContext();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        try {
            mMetaData = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void destroy() {
        mPreferences = null;
    }

    /** Threads still running after destroy() read the preferences again through the app context. */
    private static SharedPreferences prefs() {
        if (mPreferences == null) {
            createInstance(mContext != null ? mContext : ApplicationUtils.Context);
        }
        return mPreferences;
    }

    public static String getMetaDataString(String key) {
        // Meta-data is loaded lazily, but only when ApplicationUtils.Context is set; otherwise
        // every key reads as null.
        if (mMetaData == null && ApplicationUtils.Context != null) {
            createInstance(ApplicationUtils.Context);
        }
        Object value = mMetaData == null ? null : mMetaData.get(key);
        // A meta-data value may be a number or a boolean, so any value is returned in its string
        // form.
        return value == null ? null : value.toString();
    }

    public static int getMetaDataInt(String key) {
        String value = getMetaDataString(key);
        // A missing key gives 0; a value that is not an integer throws NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value);
    }

    public static String getBrowserId() {
        return getMetaDataString("browserid");
    }

    public static String getVersion() {
        return getMetaDataString("browserver");
    }

    public static int getVersionCode() {
        try {
            // Uses mContext directly, so createInstance must already have run. A missing package
            // gives 0.
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        // commit writes synchronously, and its success result is ignored.
        prefs().edit().putLong(key, value).commit();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    /**
     * Every getter returns the caller's default while the key has never been written.
     */
    private static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    private static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    private static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static int getSkinCurrentId(int defValue) {
        return getInt("SkinCurrentId", defValue);
    }

    public static boolean getBrowserModeNight(boolean defValue) {
        return getBoolean("BrowserModeNight", defValue);
    }

    public static int getBrowserScreenBrightNight(int defValue) {
        return getInt("BrowserScreenBrightNight", defValue);
    }

    public static void setBrowserScreenBrightNight(int value) {
        prefs().edit().putInt("BrowserScreenBrightNight", value).commit();
    }

    public static boolean getBrowserBightnessCheckBox(boolean defValue) {
        return getBoolean("BrowserBightnessCheckBox", defValue);
    }

    public static void setBrowserBightnessCheckBox(boolean value) {
        putBoolean("BrowserBightnessCheckBox", value);
    }

    public static boolean getBrowserExitClear(boolean defValue) {
        return getBoolean("BrowserExitClear", defValue);
    }

    public static void setBrowserExitClear(boolean value) {
        putBoolean("BrowserExitClear", value);
    }

    public static boolean getBrowserEnableExit(boolean defValue) {
        return getBoolean("BrowserEnableExit", defValue);
    }

    public static void setBrowserEnableExit(boolean value) {
        putBoolean("BrowserEnableExit", value);
    }

    public static boolean getBrowserEnableNoTrace(boolean defValue) {
        return getBoolean("BrowserEnableNoTrace", defValue);
    }

    public static String getBrowserHistorySize(String defValue) {
        return getString("BrowserHistorySize", defValue);
    }

    public static String getGeneralHomePage(String defValue) {
        return getString("GeneralHomePage", defValue);
    }

    public static void setGeneralHomePage(String value) {
        putString("GeneralHomePage", value);
    }

    public static boolean getFristEntryBrowser(boolean defValue) {
        return getBoolean("FristEntryBrowser", defValue);
    }

    public static void setFristEntryBrowser(boolean value) {
        putBoolean("FristEntryBrowser", value);
    }

    public static boolean getCreateShortcutAlready(boolean defValue) {
        return getBoolean("CreateShortcutAlready", defValue);
    }

    public static void setCreateShortcutAlready(boolean value) {
        putBoolean("CreateShortcutAlready", value);
    }

    public static String getHomeWebUrl() {
        // Returns an empty string when no home web address is stored.
        return getString(Constants.APPINFO_HOMEWEBURL, "");
    }

    public static void setHomeWebUrl(String value) {
        putString(Constants.APPINFO_HOMEWEBURL, value);
    }

    public static String getSearchEngine() {
        // Falls back to the Wikipedia search address when no engine is stored.
        return getString(Constants.APPINFO_SEARCHENGINE, "https://en.wikipedia.org/w/index.php?search=");
    }

    public static String getLogoUrl() {
        return getString(APP_INFO_NAME_LOGO_URL, "");
    }
}
