/*
 * Starts a live push from a room id and access token rather than a URL: it requests publish info
 * through VHLssApi, takes the first entry of the returned push_urls, and passes it to the
 * inherited single-argument start. The response is read in the request callback, while parsing,
 * logging setup and the start call are posted to mDispatcher. The room id and token are saved only
 * after a code 200 reply, and pause and the START transition reuse them to send live_over and
 * live_start room messages through VHAPI.sendMsg. The dispatching flag stops a second publish-info
 * request while one is pending.
 */
package com.pelvador.lss.push;

import android.text.TextUtils;

import com.pelvador.framework.VHAPI;
import com.pelvador.logmanager.L;
import com.pelvador.logmanager.LogInfo;
import com.pelvador.logmanager.LogReporter;
import com.pelvador.lss.VHLssApi;
import com.pelvador.player.Constants;
import com.pelvador.push.IVHCapture;
import com.pelvador.push.LivePusher;
import com.pelvador.push.VHLivePushConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VHLivePusher extends LivePusher {
    private static final String TAG = "VHLivePusher";

    public VHLivePusher(IVHCapture videoCapture, IVHCapture audioCapture, VHLivePushConfig mVHliveParams) {
        super(videoCapture, audioCapture, mVHliveParams);
    }


    /**
     * Room id and token stay null until the first successful dispatch; pause and the START branch
     * of changeState send whatever is stored here.
     */
    private String mRoomId;
    private String mAccessToken;
    private String mURL;
    /**
     * Set when a request goes out and cleared at the top of both callbacks, so a retry is possible
     * as soon as a reply or failure arrives.
     */
    private boolean dispatching = false;

    /*推流需要传下面两个参数
    accessToken
    roomId
    */
    public void start(String roomid, String accessToken) {
        // An empty room id or token makes the call do nothing, with no event or error reported.
        if (!TextUtils.isEmpty(roomid) && !TextUtils.isEmpty(accessToken)) {
            switch (getState()) {
                case START:
                    L.w(TAG, "livepusher already started");
                    break;
                case IDLE:
                case STOP:
                    // Only the IDLE and STOP states lead to a new request; START and END are just
                    // logged.
                    disPatchURL(roomid, accessToken);
                    break;
                case END:
                    L.e(TAG, "status error:audioCapture already released");
                    break;
            }
        }
    }

    @Override
    public void pause() {
        // The base pause runs first, then live_over is sent for the stored room.
        super.pause();
        JSONObject object = new JSONObject();
        try {
            object.put("type", "live_over");
            object.put("room", mRoomId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        VHAPI.sendMsg(object.toString(), mAccessToken, "service_room", mRoomId, null, null);
    }

    @Override
    protected void changeState(Constants.State state) {
        // The base state is updated before messaging; only START sends live_start, so the BUFFER
        // change made by disPatchURL sends nothing.
        super.changeState(state);
        switch (state) {
            case START:
                JSONObject object = new JSONObject();
                try {
                    object.put("type", "live_start");
                    object.put("room", mRoomId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                VHAPI.sendMsg(object.toString(), mAccessToken, "service_room", mRoomId, null, null);
                break;
        }
    }

    /**
     * 获取推流地址
     */
    private void disPatchURL(final String roomid, final String accesstoken) {
        if (dispatching) return;
        dispatching = true;
        // Event -257 and the BUFFER state are issued before the request goes out, so listeners see
        // buffering while the publish info is fetched.
        sendEvent(-257, "");
        changeState(Constants.State.BUFFER);
        VHLssApi.getPublishInfo(roomid, accesstoken, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                L.e(TAG, e.getMessage());
                dispatching = false;
                LogReporter.getInstance().setErr("-1");
                LogReporter.getInstance().onCollection("2002", false, null);
                // The network failure is reported on mDispatcher as type 1, what -1, after the log
                // collection is marked failed with error "-1".
                mDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        sendError(1, -1, "error network,please try later！");
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                dispatching = false;
                // The body is read on the callback thread; only the resulting string is handed to
                // the posted task.
                final String content = response.body().string();
                mDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject json = new JSONObject(content);
                            String msg = json.optString("msg");
                            int code = json.optInt("code");
                            // Any other code is logged as "code:msg" (for example 403 with msg
                            // "denied" gives "403:denied") and msg is passed to sendError.
                            if (code == 200) {
                                JSONObject data = json.optJSONObject("data");
                                JSONObject publishServer = data.optJSONObject("publish_server");
                                JSONObject logInfoObject = data.optJSONObject("log_info");
                                DispatchParam item = new DispatchParam();
                                JSONArray domains = publishServer.optJSONArray("publish_domainname");
                                // The push targets come from data.push_urls; an empty array makes
                                // urls.get(0) below throw, which lands in the catch and is
                                // reported as error "-2".
                                JSONArray pushurls = data.optJSONArray("push_urls");
                                List<String> urls = new ArrayList<>();
                                for (int k = 0; k < pushurls.length(); k++) {
                                    String url = pushurls.optString(k);
                                    urls.add(url);
                                }
                                item.urls = urls;

                                JSONObject publishArgs = publishServer.optJSONObject("publish_args");
                                item.accesstoken = publishArgs.optString("accesstoken");
                                item.token = publishArgs.optString("token");
                                item.mixer = publishArgs.optString("mixer");
                                item.vhost = publishArgs.optString("vhost");
                                item.roomId = roomid;
                                mRoomId = roomid;
                                mAccessToken = accesstoken;
                                mURL = item.urls.get(0);
                                LogInfo.getInstance().roomId = mRoomId;
                                if(logInfoObject!=null){
                                    LogInfo.getInstance().initBaseData(logInfoObject);
                                }
                                // Log parameters are handed over before start(mURL) so they are in
                                // place when streaming begins.
                                setLogParam(LogInfo.getInstance().toString());
                                // This is the inherited URL overload, not the two-argument start
                                // above.
                                start(mURL);

                                LogReporter.getInstance().onCollection("2002", null);
                            } else {
                                LogReporter.getInstance().setErr(code + ":" + msg);
                                LogReporter.getInstance().onCollection("2002", false, null);
                                sendError(1, -1, msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            sendError(1, -1, "初始化视频信息失败！");
                            LogReporter.getInstance().setErr("-2");
                            LogReporter.getInstance().onCollection("2002", false, null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Holds the publish arguments from one reply; here only urls is read back after filling.
     */
    private class DispatchParam {
        List<String> urls;
        String token = "";
        String mixer = "";
        String accesstoken = "";
        String vhost = "";
        String roomId;

        String getURL() {
            return urls.get(0) + "?vhost=" + vhost +
                    "?token=" + token + "?webinar_id=" + roomId +
                    "?ismix=0?mixserver=" + mixer + "?accesstoken=" + accesstoken + "/" + roomId;
        }
    }
}
