/*
 * Homepage picker built on a spinner-plus-text base screen, where spinner positions 0, 1 and 2
 * stand for about:start, about:blank and a custom address typed into the inherited text field. The
 * fixed choices fill the field and lock it, and onOk saves whatever text the field holds through
 * ConfigManager.
 */
package com.mellario.browser.maopaobrw1942.systemsetting;

import android.os.Bundle;
import android.preference.PreferenceManager;

import com.mellario.browser.maopaobrw1942.R;
import com.mellario.browser.maopaobrw1942.config.ConfigManager;

public class HomepagePreferenceActivity extends BaseSpinnerCustomPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getSpinnerPromptId() {
        return R.string.HomepagePreferenceActivity_Prompt;
    }

    @Override
    protected int getSpinnerValuesArrayId() {
        return R.array.HomepageValues;
    }

    @Override
    protected void onOk() {
        // The text is saved without any check, so custom mode can store an empty string.
        ConfigManager.setGeneralHomePage(mCustomEditText.getText().toString());
    }

    @Override
    protected void onSpinnerItemSelected(int position) {
        switch (position) {
        case 0:
            // about:start
            mCustomEditText.setEnabled(false);
            mCustomEditText.setText("about:start");
            break;
        case 1:
            // about:blank
            mCustomEditText.setEnabled(false);
            mCustomEditText.setText("about:blank");
            break;
        case 2:
            // custom
            mCustomEditText.setEnabled(true);

            // Switching to custom clears a fixed value so the user starts from an empty field, but
            // it keeps an address that was typed earlier.
            if (mCustomEditText.getText().toString().equals("about:start")
                    || mCustomEditText.getText().toString().equals("about:blank")) {
                mCustomEditText.setText(null);
            }

            break;
        // Any other position is handled the same way as position 0.
        default:
            // about:start
            mCustomEditText.setEnabled(false);
            mCustomEditText.setText("about:start");
            break;
        }
    }

    @Override
    protected void setSpinnerValueFromPreferences() {
        // Reads GeneralHomePage from the default shared preferences, using about:start when the
        // key is absent.
        String currentHomepage =
                PreferenceManager.getDefaultSharedPreferences(this).getString("GeneralHomePage",
                        "about:start");

        if (currentHomepage.equals("about:start")) {
            mSpinner.setSelection(0);
            mCustomEditText.setEnabled(false);
            mCustomEditText.setText("about:start");
        } else if (currentHomepage.equals("about:blank")) {
            mSpinner.setSelection(1);
            mCustomEditText.setEnabled(false);
            mCustomEditText.setText("about:blank");
        } else {
            mSpinner.setSelection(2);
            mCustomEditText.setEnabled(true);
            mCustomEditText.setText(currentHomepage);
        }
    }
}
