package com.mellario.browser.maopaobrw1942.utils;

import java.util.regex.Pattern;

public class UrlUtils {

    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:.*");

    /** A host name with a dot, localhost or an IPv4 address, with an optional port and path. */
    private static final Pattern ADDRESS = Pattern.compile(
            "^(localhost|[\\w-]+(\\.[\\w-]+)*\\.[a-zA-Z]{2,}|\\d{1,3}(\\.\\d{1,3}){3})(:\\d+)?([/?#].*)?$");

    /** Whether the text is an address rather than words to search for. */
    public static boolean isUrl(String text) {
        if (text == null) {
            return false;
        }
        String s = text.trim();
        if (s.length() == 0 || s.contains(" ")) {
            return false;
        }
        if (s.startsWith("about:") || s.contains("://")) {
            return true;
        }
        return ADDRESS.matcher(s).matches();
    }

    /** Adds http:// to an address that names no scheme. */
    public static String checkUrl(String url) {
        String s = url.trim();
        if (s.contains("://") || (SCHEME.matcher(s).matches() && !ADDRESS.matcher(s).matches())) {
            return s;
        }
        return "http://" + s;
    }
}
