/*
 * Fetches recommended links from the server whose address ConfigManager reads from metadata under
 * Constants.URL_RECOMMEND, and replaces the stored entries of group 2 through
 * InputContentProviderProxy. sendRequest sends the RecommendedUrlRequestData built in the
 * constructor and hands the String reply to receiveResponse, which expects a JSON array of objects
 * with linkName and linkUrl keys.
 */
package com.mellario.browser.maopaobrw1942.update;

import android.content.Context;

import com.mellario.browser.maopaobrw1942.config.ConfigManager;
import com.mellario.browser.maopaobrw1942.input.InputContentProviderProxy;
import com.mellario.browser.maopaobrw1942.sessionid.SessionIdManager;
import com.mellario.browser.maopaobrw1942.utils.Constants;
import com.mellario.browser.maopaobrw1942.utils.RemoteService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Recommend urls request
 */
public class RecommendedUrlRequest {

    private Context mContext;
    /**
     * Built once per instance, so every sendRequest sends the session id that was current at
     * construction.
     */
    private RecommendedUrlRequestData mData;

    public RecommendedUrlRequest(Context context) {
        mContext = context;
        mData = new RecommendedUrlRequestData();
    }

    public void sendRequest() {
        RemoteService service = RemoteService.getInstant(ConfigManager.getMetaDataString(
                Constants.URL_RECOMMEND));
        try {
            // Runs synchronously on the caller's thread; if invoke throws, receiveResponse is
            // skipped and the stored rows stay as they were.
            String ret = service.invoke(mData, String.class, mContext);
            receiveResponse(ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void receiveResponse(String response) {
        try {
            // Parsing comes before the delete, so a reply that is not a JSON array leaves the old
            // links in place.
            JSONArray array = new JSONArray(response);

            // Clear data
            InputContentProviderProxy.delAllHotDOrReUrl(mContext.getContentResolver(), 2);

            // Insert data
            for (int i = 0; i < array.length(); i++) {

                JSONObject object = array.getJSONObject(i);
                // A missing key throws and ends the loop: links inserted so far stay, the rest are
                // skipped, and the old links are already deleted.
                String linkName = object.getString("linkName");
                String linkUrl = object.getString("linkUrl");
                InputContentProviderProxy.addHotWOrReUrl(mContext.getContentResolver(), linkName,
                        linkUrl, 2);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Payload passed to RemoteService.invoke; same tag as the other requests, with optype
     * hotLinks.
     */
    private class RecommendedUrlRequestData {

        private String tag;
        private String optype;
        private String browserid;
        private String version;
        private String sessionid;

        public RecommendedUrlRequestData() {
            tag = "SDFQ34RKL";
            optype = "hotLinks";
            browserid = ConfigManager.getBrowserId();
            version = ConfigManager.getVersion();
            sessionid = SessionIdManager.getInstance().getSessionId();
        }
    }
}
