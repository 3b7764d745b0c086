package com.mellario.browser.maopaobrw1942.skin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mellario.browser.maopaobrw1942.config.ConfigManager;
import com.mellario.browser.maopaobrw1942.utils.ApplicationUtils;

import java.io.File;

/** Loads the background image of the chosen skin, kept as files/skin/&lt;id&gt;.png. */
public class SkinManager {

    private static SkinManager mInstance = null;

    private Bitmap mSkin = null;
    private int mSkinId = 0;

    public static SkinManager getInstance() {
        if (mInstance == null) {
            mInstance = new SkinManager();
        }
        return mInstance;
    }

    /** The bitmap of skin getSkinCurrentId(), or null when none can be loaded. */
    public Bitmap getSkin() {
        int id = ConfigManager.getSkinCurrentId(0);
        if (mSkin == null || mSkinId != id) {
            mSkinId = id;
            File file = new File(new File(ApplicationUtils.Context.getFilesDir(), "skin"), id + ".png");
            mSkin = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        }
        return mSkin;
    }

    public void destroy() {
        mSkin = null;
        mInstance = null;
    }
}
