/*
 * A lazily created singleton gathers shared log fields into one JSONObject. setBiz, initStaticData
 * and initBaseData all write keys through the synchronized put, and toJSON returns a copy with the
 * public roomId added.
 */
package com.pelvador.logmanager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * 日志公共参数：业务、应用与服务端下发的 log_info；toString 为推流库的监控日志参数(JSON)
 */
public final class LogInfo {
    private static LogInfo sInstance;
    public String roomId = "";
    private final JSONObject mData = new JSONObject();

    public static synchronized LogInfo getInstance() {
        if (sInstance == null) {
            sInstance = new LogInfo();
        }
        return sInstance;
    }

    public void setBiz(String biz, String from, String clientType, String customerKey) {
        put("biz", biz);
        put("from", from);
        put("ct", clientType);
        put("ck", customerKey);
    }

    public void initStaticData(String appId, String imei, String logHost, int platform, int type) {
        put("app_id", appId);
        put("imei", imei);
        put("host", logHost);
        put("pf", platform);
        put("type", type);
    }

    public void initBaseData(JSONObject obj) {
        for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
            String key = it.next();
            // Server keys replace any earlier key of the same name, and a later setBiz or
            // initStaticData call replaces them in turn.
            put(key, obj.opt(key));
        }
    }

    public synchronized JSONObject toJSON() {
        try {
            // Copied through a string round trip, so changes to the result never reach mData.
            // room_id is added to the copy only, and it is an empty string if never set.
            return new JSONObject(mData.toString()).put("room_id", roomId);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private synchronized void put(String key, Object value) {
        try {
            // With org.json, a null value removes the key instead of storing it.
            mData.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
