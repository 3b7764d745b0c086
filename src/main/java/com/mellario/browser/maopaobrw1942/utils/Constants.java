package com.mellario.browser.maopaobrw1942.utils;

public class Constants {

    /** Meta-data keys of the hot word and recommended address servers. */
    public static final String URL_HOTWORD = "hotword_server";
    public static final String URL_RECOMMEND = "recommend_server";

    /** Keys of the page-info reply, stored under the same names. */
    public static final String APPINFO_HOMEWEBURL = "homeweburl";
    public static final String APPINFO_SEARCHENGINE = "searchengine";
    public static final String LIMITLOGOSTARTTIME = "limitlogostarttime";
    public static final String LIMITLOGOENDTIME = "limitlogoendtime";

    /** File names of the downloaded logo images. */
    public static final String APPINFO_LOGOFILENAME = "logo.png";
    public static final String APPINFO_LIMITLOGOFILENAME = "limitlogo.png";
}
