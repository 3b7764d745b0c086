/*
 * Asks the server named by the statistics_switch_server meta-data whether reporting is on, stores
 * the answer and triggers a report. sendRequest makes the call on the calling thread and passes
 * the reply to receiveResponse. The request body is built once, in the constructor.
 */
package com.mellario.browser.maopaobrw1942.statistics;

import android.content.Context;

import com.mellario.browser.maopaobrw1942.config.ConfigManager;
import com.mellario.browser.maopaobrw1942.sessionid.SessionIdManager;
import com.mellario.browser.maopaobrw1942.utils.RemoteService;

import org.json.JSONObject;

/** Asks the server whether statistics are to be reported, and stores the answer. */
public class StatisticsSwitchRequset {

    private Context mContext;
    /**
     * Built once, so it carries the session id and version current at construction; building it
     * may itself fetch a session id.
     */
    private RequestData mData;

    public StatisticsSwitchRequset(Context context) {
        mContext = context;
        mData = new RequestData();
    }

    public void sendRequest() {
        RemoteService service = RemoteService.getInstant(ConfigManager
                .getMetaDataString("statistics_switch_server"));
        try {
            String ret = service.invoke(mData, String.class, mContext);
            receiveResponse(ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void receiveResponse(String response) {
        try {
            JSONObject object = new JSONObject(response);
            // A reply with any other tag or code is ignored, and the stored switch stays as it
            // was.
            if ("SDFQ34RKL".equals(object.getString("tag")) && object.getInt("code") == 200) {
                // The new value is stored first so that report, called next, sees it. Only a value
                // of 1 lets the kept events go out.
                ConfigManager.putLong(StatisticsManager.KEY_SWITCH, object.getLong("switch"));
                StatisticsManager.getInstance().report();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    private class RequestData {
        private String tag = "SDFQ34RKL";
        private String optype = "statisticsswitch";
        private String browserid = ConfigManager.getBrowserId();
        private String version = ConfigManager.getVersion();
        private String sessionid = SessionIdManager.getInstance().getSessionId();
    }
}
