package com.mellario.browser.maopaobrw1942.navigation;

/** WebViewPageAdvertDao is the page's data access object; this holds its listener. */
public class NavGridDao {

    public interface NavPageDataLoaderListener {
        void onNavPageDataUpdated(NavPageData oldData, NavPageData newData);
    }
}
