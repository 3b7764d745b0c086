/*
 * An activity that builds its layout in code: a message line above two equal-width buttons. Title,
 * message and file name come from the "BUNDLE_DOWNLOAD" extra. Install looks up the file name
 * inside IOUtils.getPackageUpdateFolder() and hands the file to the package installer through an
 * ACTION_VIEW intent. Cancel only closes the screen. Only initStep0 of SystemManager runs here.
 */
package com.mellario.browser.maopaobrw1942.download;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellario.browser.maopaobrw1942.R;
import com.mellario.browser.maopaobrw1942.main.SystemManager;
import com.mellario.browser.maopaobrw1942.utils.IOUtils;

import java.io.File;

/** Offers to install a downloaded update: the "BUNDLE_DOWNLOAD" Bundle gives title, message and file. */
public class DownloadApkDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemManager.createInstance(this);
        SystemManager.getInstance().initStep0();

        // The intent must carry this Bundle; getBundleExtra returns null otherwise, and the next
        // line then throws.
        final Bundle bundle = getIntent().getBundleExtra("BUNDLE_DOWNLOAD");
        setTitle(bundle.getString("BUNDLE_DOWNLOAD_TITLE"));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Padding values are raw pixels, not dp.
        root.setPadding(24, 24, 24, 24);
        TextView message = new TextView(this);
        message.setText(bundle.getString("BUNDLE_DOWNLOAD_MESSAGE"));
        root.addView(message);
        LinearLayout buttons = new LinearLayout(this);
        Button install = new Button(this);
        install.setText(R.string.install);
        Button cancel = new Button(this);
        cancel.setText(R.string.button_cancel);
        // Width 0 with weight 1 on each button splits the row evenly between them.
        buttons.addView(install, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        setContentView(root);

        install.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The file is resolved when Install is clicked, by name inside the update folder.
                File file = new File(IOUtils.getPackageUpdateFolder(), bundle.getString("BUNDLE_DOWNLOAD_FILENAME"));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK lets the installer run in its own task, because this screen finishes
                // right after starting it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The package-archive MIME type is what makes the system offer the installer for
                // this file: URI.
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                startActivity(intent);
                finish();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
