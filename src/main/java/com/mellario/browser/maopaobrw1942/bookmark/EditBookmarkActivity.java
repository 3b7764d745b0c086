/*
 * Screen for adding or editing a bookmark. It sets up SystemManager before any views, fills both
 * fields from the intent extras, and picks the add or edit heading. On OK the title is only
 * trimmed for the blank check. The raw title and address are then saved with the stored id through
 * BookmarkManager.setAsBookmarkSync, and the screen finishes.
 */
package com.mellario.browser.maopaobrw1942.bookmark;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mellario.browser.maopaobrw1942.R;
import com.mellario.browser.maopaobrw1942.main.SystemManager;

/**
 * Adds a bookmark (EXTRA_ID_BOOKMARK_ID -1) or edits one. OK with a title saves it and returns
 * RESULT_OK; a blank title shows a toast and keeps the screen open.
 */
public class EditBookmarkActivity extends Activity {

    private long mId = -1;
    private EditText mTitleEditText;
    private EditText mUrlEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // createInstance must run before getInstance is used on the next lines.
        SystemManager.createInstance(this);
        SystemManager.getInstance().initStep0();
        SystemManager.getInstance().initStep1();

        setContentView(R.layout.edit_bookmark_activity);
        mTitleEditText = (EditText) findViewById(R.id.EditBookmarkActivity_TitleValue);
        mUrlEditText = (EditText) findViewById(R.id.EditBookmarkActivity_UrlValue);

        boolean add = true;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras, mId stays -1 and the heading reads as add.
            mId = extras.getLong("EXTRA_ID_BOOKMARK_ID", -1);
            mTitleEditText.setText(extras.getString("EXTRA_ID_BOOKMARK_TITLE"));
            mUrlEditText.setText(extras.getString("EXTRA_ID_BOOKMARK_URL"));
            // BOOKMARK_EDIT_OR_ADD only chooses the heading; when absent, an id of -1 means add.
            // The save always uses mId, whatever the heading says.
            add = extras.getBoolean("BOOKMARK_EDIT_OR_ADD", mId == -1);
        }
        ((TextView) findViewById(R.id.diglog_title)).setText(add
                ? R.string.menu_add_bookmark : R.string.BookmarksListActivity_MenuEditBookmark);

        findViewById(R.id.EditBookmarkActivity_BtnOk).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String title = mTitleEditText.getText().toString();
                // A title of only spaces counts as blank, but a non-blank title is saved
                // untrimmed. The address is not checked at all.
                if (title.trim().length() == 0) {
                    Toast.makeText(EditBookmarkActivity.this, R.string.custom_nav_add_text_title_toast,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                BookmarkManager.setAsBookmarkSync(mId, title, mUrlEditText.getText().toString(), true);
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.EditBookmarkActivity_BtnCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel leaves without saving anything.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
