/*
 * Builds a preference screen with a spinner, a custom-value field, OK and Cancel. onCreate sets up
 * the system manager, inflates the layout, fills the spinner from the subclass's string array and
 * lets the subclass load the stored value, all before the selection listener is attached. Choices
 * then go to onSpinnerItemSelected. OK calls onOk and then closes the screen; Cancel only closes
 * it. Subclasses supply the prompt, the values array, and the load, select and save steps.
 */
package com.mellario.browser.maopaobrw1942.systemsetting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.mellario.browser.maopaobrw1942.R;
import com.mellario.browser.maopaobrw1942.main.SystemManager;

/**
 * A preference screen with a spinner of choices, a field for a custom value, OK and Cancel.
 * Subclasses fill the spinner, react to a choice and save on OK.
 */
public abstract class BaseSpinnerCustomPreferenceActivity extends Activity {

    protected Spinner mSpinner;
    protected EditText mCustomEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The system manager is created and its first init step run before any view is made, so
        // the subclass hooks called later in onCreate run after it.
        SystemManager.createInstance(this);
        SystemManager.getInstance().initStep0();

        setContentView(R.layout.spinner_custom_preference);
        // The same string resource serves as the window title and as the spinner's prompt.
        setTitle(getSpinnerPromptId());

        mCustomEditText = (EditText) findViewById(R.id.SpinnerPreference_CustomEdit);
        mSpinner = (Spinner) findViewById(R.id.SpinnerPreference_Spinner);
        mSpinner.setPromptId(getSpinnerPromptId());
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                getSpinnerValuesArrayId(), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);

        // The stored value is set while no listener is attached, so this call does not itself
        // reach onSpinnerItemSelected; a Spinner may still report its current selection to the
        // listener once laid out.
        setSpinnerValueFromPreferences();

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onSpinnerItemSelected(position);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        findViewById(R.id.SpinnerPreference_BtnOk).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // onOk runs before finish, so the subclass saves while its views still hold the
                // user's input.
                onOk();
                finish();
            }
        });
        findViewById(R.id.SpinnerPreference_BtnCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing is saved here, though anything onSpinnerItemSelected already did stays
                // done.
                finish();
            }
        });
    }

    protected abstract int getSpinnerPromptId();

    /**
     * The entries of this array resource become the spinner items, and positions passed to
     * onSpinnerItemSelected index into it.
     */
    protected abstract int getSpinnerValuesArrayId();

    protected abstract void setSpinnerValueFromPreferences();

    protected abstract void onSpinnerItemSelected(int position);

    protected abstract void onOk();
}
