/*
 * Static helpers for common UI tasks: a confirm dialog with OK and Cancel, sharing a page's
 * address, copying text to the clipboard with an optional toast, and asking the launcher for a
 * home-screen shortcut. It also holds the application context that other utilities read.
 */
package com.mellario.browser.maopaobrw1942.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.mellario.browser.maopaobrw1942.R;
import com.mellario.browser.maopaobrw1942.main.EntryActivity;

public class ApplicationUtils {

    /** The application context, set by SystemManager.initStep0. */
    public static android.content.Context Context = null;

    /** A dialog with both buttons; each runs its listener, when given, and closes the dialog. */
    public static void showDialogs(android.content.Context context, String title, String message,
            final View.OnClickListener yes, final View.OnClickListener no) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons share this one listener. The button index picks which View listener
                // runs, and that button's view is passed as the clicked view. The dialog closes
                // after either button.
                View.OnClickListener l = which == DialogInterface.BUTTON_POSITIVE ? yes : no;
                if (l != null) {
                    l.onClick(((AlertDialog) dialog).getButton(which));
                }
            }
        };
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.Commons_Ok, listener)
                .setNegativeButton(R.string.Commons_Cancel, listener).show();
    }

    public static void sharePage(Activity activity, String title, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        // The page title serves both as the share subject and as the chooser's heading.
        activity.startActivity(Intent.createChooser(intent, title));
    }

    public static void copyTextToClipboard(android.content.Context context, String text, String toast) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // The copied text is also used as the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        // With a null toast the copy happens silently.
        if (toast != null) {
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }
    }

    /** Asks the launcher for a home-screen shortcut that opens EntryActivity. */
    public static void createShortCut(android.content.Context context) {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setClass(context, EntryActivity.class);

        // Sent as a broadcast, so no result comes back and the caller cannot tell whether a
        // shortcut was made.
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.ApplicationName));
        // duplicate=false asks the launcher not to add a second shortcut with the same name.
        shortcut.putExtra("duplicate", false);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, R.drawable.addto_screen_icon));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        context.sendBroadcast(shortcut);
    }
}
