/*
 * Fetches hot words from the server whose address ConfigManager reads from metadata under
 * Constants.URL_HOTWORD, and replaces the stored entries of group 3 through
 * InputContentProviderProxy. sendRequest sends the HotWordRequestData built in the constructor and
 * hands the String reply to receiveResponse, which expects a JSON array of objects with hotWord
 * and url keys.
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
 * Hotwords request
 */
public class HotWordRequest {

    private Context mContext;
    /**
     * Built once per instance, so every sendRequest sends the session id that was current at
     * construction.
     */
    private HotWordRequestData mData;

    public HotWordRequest(Context context) {
        mContext = context;
        mData = new HotWordRequestData();
    }

    public void sendRequest() {
        RemoteService service = RemoteService.getInstant(ConfigManager
                .getMetaDataString(Constants.URL_HOTWORD));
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
            // entries in place.
            JSONArray array = new JSONArray(response);

            // Clear data
            InputContentProviderProxy.delAllHotDOrReUrl(mContext.getContentResolver(), 3);

            // Insert data
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // A missing key throws and ends the loop: rows inserted so far stay, the rest are
                // skipped, and the old rows are already gone.
                String hotWord = object.getString("hotWord");
                String url = object.getString("url");
                InputContentProviderProxy.addHotWOrReUrl(mContext.getContentResolver(), hotWord, url,
                        3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Payload passed to RemoteService.invoke; its fields are set only here.
     */
    private class HotWordRequestData {

        private String tag;
        private String optype;
        private String browserid;
        private String version;
        private String sessionid;

        public HotWordRequestData() {
            tag = "SDFQ34RKL";
            optype = "hotWords";
            browserid = ConfigManager.getBrowserId();
            version = ConfigManager.getVersion();
            sessionid = SessionIdManager.getInstance().getSessionId();
        }
    }
}
