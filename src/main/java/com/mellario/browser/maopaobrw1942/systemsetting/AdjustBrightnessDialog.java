/*
 * Lets the user pick a screen brightness with a slider, or tick a box to follow the system, and
 * previews each choice on this activity's own window until OK or Cancel. The starting level is the
 * saved night-mode value when night mode is on, otherwise the level held by BrightnessManager, and
 * the system setting is read when that level is negative. OK writes the level to ConfigManager in
 * night mode or to BrightnessManager otherwise, saves the box state, and tells BrightnessManager's
 * listeners about a fixed level, while ticking the box tells them at once. Cancel and Back close
 * without saving.
 */
package com.mellario.browser.maopaobrw1942.systemsetting;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.mellario.browser.maopaobrw1942.R;
import com.mellario.browser.maopaobrw1942.config.ConfigManager;
import com.mellario.browser.maopaobrw1942.main.SystemManager;

public class AdjustBrightnessDialog extends Activity {

    private SeekBar mSeekBar;
    private ImageView mCheckBox;
    private RelativeLayout mRelativeLayout;
    private Button mOkButton;
    private Button mCancleButton;

    private Drawable mThumb;
    private Drawable mThumbPress;
    /**
     * Level on the 0–255 scale that is divided by 255 for screenBrightness; 35 is also the floor
     * that slider drags are held to.
     */
    private int mBrightness = 35;
    /**
     * True while the box is ticked and the window follows the system (or 35 in night mode) instead
     * of mBrightness.
     */
    private boolean mCheck = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SystemManager.createInstance(this);
        SystemManager.getInstance().initStep0();
        SystemManager.getInstance().initStep1();

        Window window = getWindow();
        // requestFeature has to come before setContentView; calling it afterwards throws an
        // AndroidRuntimeException.
        window.requestFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.seekbar_modenight);

        mSeekBar = (SeekBar) window.findViewById(R.id.modenight_seekbar);
        mCheckBox = (ImageView) window.findViewById(R.id.modenight_checkbox);
        mRelativeLayout = (RelativeLayout) window
                .findViewById(R.id.modenight_follow_system);
        mOkButton = (Button) window.findViewById(R.id.modenight_ok);
        mCancleButton = (Button) window.findViewById(R.id.modenight_cancle);

        // Night mode keeps its own stored level with 35 as the default; day mode reads the
        // in-memory level, which is -1 in a freshly created BrightnessManager.
        if (ConfigManager.getBrowserModeNight(false)) {
            mBrightness = ConfigManager.getBrowserScreenBrightNight(35);
        } else {
            mBrightness = BrightnessManager.getInstance().getmBrightness();
        }

        // A negative level means none was set, so the system brightness (0–255) is read instead,
        // or 240 if that setting is missing.
        if (mBrightness < 0) {
            try {
                mBrightness = android.provider.Settings.System.getInt(
                        this.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException e) {
                mBrightness = 240;
            }
        }

        mSeekBar.setProgress(mBrightness);
        mThumb = getResources().getDrawable(R.drawable.progress_thumb);
        mThumbPress = getResources().getDrawable(R.drawable.progress_thumb_press);

        mCheck = ConfigManager.getBrowserBightnessCheckBox(false);

        // When the box is ticked, day mode follows the system, but night mode pins the window at
        // 35/255 (about 0.137).
        if (mCheck) {
            mCheckBox.setBackgroundResource(R.drawable.setting_item_checkbox_open);
            mThumb.setBounds(mThumb.getBounds());
            mSeekBar.setThumb(mThumb);

            if (ConfigManager.getBrowserModeNight(false)) {
                android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.screenBrightness = 35f / 255;
                getWindow().setAttributes(lp);
            } else {
                android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
                // -1/255 is below zero, which Android treats as no override, so the window uses
                // the system brightness.
                lp.screenBrightness = -1f / 255;
                getWindow().setAttributes(lp);
            }
        } else {
            mCheckBox.setBackgroundResource(R.drawable.setting_item_checkbox_close);
            mThumbPress.setBounds(mThumbPress.getBounds());
            mSeekBar.setThumb(mThumbPress);

            // When the box is unticked, the stored level is applied directly; for example, 128
            // gives 128/255 ≈ 0.502.
            android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = (float) mBrightness / 255;
            getWindow().setAttributes(lp);
        }

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching the slider unticks the box and swaps the thumb, but it leaves the
                // window brightness for onProgressChanged to set.
                if (mCheck) {
                    mCheck = false;
                    mCheckBox.setBackgroundResource(R.drawable.setting_item_checkbox_close);
                    // Copies the current thumb's bounds, so the swapped drawable keeps its place
                    // on the track.
                    mThumbPress.setBounds(mThumb.getBounds());
                    mSeekBar.setThumb(mThumbPress);
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user update the level; setProgress calls from code are ignored
                // here.
                if (fromUser) {

                    mBrightness = seekBar.getProgress();
                    // Levels below 35 are raised to 35, so the window is never set below 35/255;
                    // for example, progress 10 gives 35/255 while the slider itself stays at 10.
                    if (mBrightness < 35) {
                        mBrightness = 35;
                    }
                    android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.screenBrightness = (float) mBrightness / 255;
                    getWindow().setAttributes(lp);
                }
            }
        });

        mRelativeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unticking puts the slider's level back on the window; listeners hear about it
                // only when OK is pressed.
                if (mCheck) {
                    mCheck = false;

                    mCheckBox
                            .setBackgroundResource(R.drawable.setting_item_checkbox_close);
                    mThumbPress.setBounds(mThumb.getBounds());
                    mSeekBar.setThumb(mThumbPress);

                    android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.screenBrightness = (float) mBrightness / 255;
                    getWindow().setAttributes(lp);

                } else {
                    mCheck = true;

                    mCheckBox.setBackgroundResource(R.drawable.setting_item_checkbox_open);
                    mThumb.setBounds(mThumbPress.getBounds());
                    mSeekBar.setThumb(mThumb);

                    // -1 stands for following the system in day mode; night mode uses a fixed 35
                    // instead.
                    int brightness = -1;
                    if (ConfigManager.getBrowserModeNight(false)) {
                        brightness = 35;
                    }

                    android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.screenBrightness = (float) brightness / 255;
                    getWindow().setAttributes(lp);

                    // Checking the box notifies listeners at once, before OK is pressed; a
                    // fixed level is told to them on OK.
                    BrightnessManager.getInstance().onBrightnessChange(brightness);

                }
            }
        });

        mOkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The level is saved even while the box is ticked, so the next time the dialog
                // opens it starts from this value.
                if (ConfigManager.getBrowserModeNight(false)) {
                    ConfigManager.setBrowserScreenBrightNight(mBrightness);
                } else {
                    BrightnessManager.getInstance().setmBrightness(mBrightness);
                }
                ConfigManager.setBrowserBightnessCheckBox(mCheck);
                // Following the system was told to the listeners on ticking; a fixed level is told here.
                if (!mCheck) {
                    BrightnessManager.getInstance().onBrightnessChange(mBrightness);
                }
                // OK and Cancel both report RESULT_CANCELED, so a caller cannot tell them apart by
                // result code.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }

        });

        mCancleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes without saving; a listener notice already sent by ticking the box is not
                // taken back.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }

        });

    }

    /**
     * Returns true for every key, so all key-down events are consumed here, and only Back closes
     * the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }

        return true;
    }
}
