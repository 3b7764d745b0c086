package com.mellario.browser.maopaobrw1942.tools;

import android.app.Activity;
import android.view.WindowManager;

import com.mellario.browser.maopaobrw1942.config.ConfigManager;
import com.mellario.browser.maopaobrw1942.systemsetting.BrightnessManager;

public class SystemTools {

    /**
     * Applies the stored level to the window by AdjustBrightnessDialog's rules: night mode uses its
     * own level (35 when following the system), day mode BrightnessManager's level; -1 follows the
     * system.
     */
    public static void setActivityBrightness(Activity activity) {
        boolean followSystem = ConfigManager.getBrowserBightnessCheckBox(false);
        int level;
        if (ConfigManager.getBrowserModeNight(false)) {
            level = followSystem ? 35 : ConfigManager.getBrowserScreenBrightNight(35);
        } else {
            level = followSystem ? -1 : BrightnessManager.getInstance().getmBrightness();
        }
        setWindowBrightness(activity, level);
    }

    public static void setWindowBrightness(Activity activity, int level) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = level < 0 ? -1f : level / 255f;
        activity.getWindow().setAttributes(lp);
    }
}
