package com.mellario.browser.maopaobrw1942.main;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What the web cache keeps of a response's headers. */
public class Headers {

    private static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d+)");

    private long mContentLength = -1;
    private String mCacheControl;
    private long mExpires = 0;

    /** Reads the headers of a response received at the given time. */
    public Headers(Map<String, List<String>> fields, long date) {
        mContentLength = parseLong(first(fields, "Content-Length"), -1);
        mCacheControl = first(fields, "Cache-Control");
        Matcher m = mCacheControl == null ? null : MAX_AGE.matcher(mCacheControl);
        if (m != null && m.find()) {
            mExpires = date + Long.parseLong(m.group(1)) * 1000;
        } else if (first(fields, "Expires") != null) {
            try {
                mExpires = new Date(first(fields, "Expires")).getTime();
            } catch (IllegalArgumentException e) {
                mExpires = 0;
            }
        }
    }

    private static String first(Map<String, List<String>> fields, String name) {
        for (Map.Entry<String, List<String>> e : fields.entrySet()) {
            if (name.equalsIgnoreCase(e.getKey()) && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return null;
    }

    private static long parseLong(String value, long def) {
        try {
            return value == null ? def : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public long getContentLength() {
        return mContentLength;
    }

    /** Whether the response may be stored at all. */
    public boolean isStorable() {
        return mCacheControl == null || !(mCacheControl.contains("no-store") || mCacheControl.contains("no-cache")
                || mCacheControl.contains("private"));
    }

    /** When the response stops being fresh, 0 when it never is. */
    public long getExpires() {
        return mExpires;
    }
}
