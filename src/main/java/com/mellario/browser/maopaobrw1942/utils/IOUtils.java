package com.mellario.browser.maopaobrw1942.utils;

import java.io.Closeable;
import java.io.File;

public class IOUtils {

    /** The folder update APKs are downloaded to, made when missing. */
    public static File getPackageUpdateFolder() {
        File base = ApplicationUtils.Context.getExternalFilesDir(null);
        if (base == null) {
            base = ApplicationUtils.Context.getFilesDir();
        }
        File folder = new File(base, "update");
        if (!folder.exists() && !folder.mkdirs()) {
            return null;
        }
        return folder;
    }

    /** Closes a stream that may be null, printing a failure instead of throwing it. */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
