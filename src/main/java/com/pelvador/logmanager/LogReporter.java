/*
 * Builds one JSON event per call and reports it. It starts from LogInfo's common fields, adds the
 * event key, success flag, pending error text, version, platform, app id, user id and a
 * millisecond timestamp, and then merges the caller's extras over them. Every event is written to
 * the local log. It is also POSTed as JSON through the shared OkHttp client whenever a host can be
 * found. The fields set by init and the setters are read at each call, so changes apply to the
 * next event.
 */
package com.pelvador.logmanager;

import android.content.Context;
import android.text.TextUtils;

import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.VHAPI;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 上报SDK事件：每个事件带上 LogInfo 的公共参数，发往初始化返回的 log_server（没有时只打本地日志）
 */
public final class LogReporter {
    private static final String TAG = "LogReporter";
    /**
     * Created lazily; getInstance is synchronized so concurrent first calls still share one
     * instance.
     */
    private static LogReporter sInstance;
    /**
     * When this is null the host is looked up from the SDK on every send, so a log_server that
     * arrives after init is still used.
     */
    private String mHost;
    private String mVersion = "";
    private int mPf;
    private String mAppId = "";
    private String mUserId = "";
    /**
     * Error text waiting for the next event; that event clears it whatever its outcome.
     */
    private String mErr = "";

    public static synchronized LogReporter getInstance() {
        if (sInstance == null) {
            sInstance = new LogReporter();
        }
        return sInstance;
    }

    /**
     * @param host 日志地址，为null时使用初始化返回的 log_server
     */
    public void init(Context context, String host, String version, int pf, String appId, String userId) {
        mHost = host;
        mVersion = version;
        mPf = pf;
        mAppId = appId;
        mUserId = userId;
    }

    public void setUserid(String userId) {
        mUserId = userId;
    }

    /**
     * The text only reaches the server if the very next onCollection call reports a failure; a
     * success in between discards it.
     */
    public void setErr(String err) {
        mErr = err;
    }

    public void onCollection(String key, JSONObject extra) {
        // Shorthand that records the event as a success, so err is sent empty.
        onCollection(key, true, extra);
    }

    public synchronized void onCollection(String key, boolean success, JSONObject extra) {
        // The fixed keys below are written into the object LogInfo returns, so any common field
        // with the same name is replaced by them.
        JSONObject event = LogInfo.getInstance().toJSON();
        try {
            // If any put throws, the keys after it are skipped, but the partly filled event is
            // still logged and sent.
            event.put("k", key).put("s", success ? 1 : 0).put("err", success ? "" : mErr)
                    .put("v", mVersion).put("pf", mPf).put("app_id", mAppId).put("uid", mUserId)
                    .put("ts", System.currentTimeMillis());
            // Extras are merged last, so an extra named like a fixed key (for example "ts")
            // replaces the built-in value.
            if (extra != null) {
                for (Iterator<String> it = extra.keys(); it.hasNext(); ) {
                    String k = it.next();
                    event.put(k, extra.opt(k));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Cleared after every event so an old error cannot attach to a later, unrelated failure.
        mErr = "";
        L.i(TAG, event.toString());
        // The host is chosen per call: init's host when it is not null, otherwise the SDK's log
        // host.
        String host = mHost != null ? mHost : PelvadorSDK.getInstance().mLogHost;
        // Without a host the event stays in the local log only.
        if (TextUtils.isEmpty(host)) {
            return;
        }
        Request request = new Request.Builder().url(host)
                .post(RequestBody.create(MediaType.parse("application/json"), event.toString())).build();
        // The request is queued asynchronously, so this returns before it completes, and its
        // outcome goes to VHAPI.DefaultCallback.
        VHAPI.getOkHttpClient().newCall(request).enqueue(new VHAPI.DefaultCallback());
    }
}
