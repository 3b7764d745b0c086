/*
 * Parses an update-check reply into public fields read by UpdateAppRequest. Fields are read in a
 * fixed order and every error is caught, so a missing or malformed field leaves it and all later
 * fields at null or 0 instead of throwing.
 */
package com.mellario.browser.maopaobrw1942.update;

import org.json.JSONObject;

public class UpdateAppResponseInfo {

    public String mTag;

    public int mCode;

    public int mAppVersion;

    public String mAppName;

    public int mUpdateType;

    public String mUpdateMessage;

    public String mUpdateUrl;

    public long mServerTime;

    public UpdateAppResponseInfo(JSONObject jsonObj) {
        try {
            mTag = jsonObj.getString("tag");
            // The code arrives as a JSON string and is converted with parseInt.
            mCode = Integer.parseInt(jsonObj.getString("code"));
            mAppVersion = jsonObj.getInt("browserver");
            mAppName = jsonObj.getString("browsername")+".apk";
            mUpdateType = jsonObj.getInt("updatetype");
            mUpdateMessage = jsonObj.getString("updatemsg");
            mUpdateUrl = jsonObj.getString("updateurl");
            mServerTime = jsonObj.getLong("servertime");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
