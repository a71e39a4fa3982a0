/*
 * Runs a bound foreground service that pushes the device screen and audio live. A client binds,
 * gets the instance from ScreenRecordServiceBinder, and calls start with a room id, token, push
 * config and a MediaProjection. On the first call start builds one LivePusher from a screen
 * capture and an audio capture; it then fetches publish info through VHLssApi and starts the
 * pusher on the URL built by DispatchParam.getURL. Pusher states, events and errors, including
 * those raised during dispatch, are relayed as broadcasts carrying state and msg extras. stop,
 * also run from onDestroy, stops the pusher and sends a live_over room message.
 */
package com.pelvador.lss.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.pelvador.framework.VHAPI;
import com.pelvador.logmanager.L;
import com.pelvador.logmanager.LogInfo;
import com.pelvador.logmanager.LogReporter;
import com.pelvador.lss.VHLssApi;
import com.pelvador.player.Constants;
import com.pelvador.player.VHPlayerListener;
import com.pelvador.push.LivePusher;
import com.pelvador.push.VHAudioCapture;
import com.pelvador.push.VHLivePushConfig;
import com.pelvador.push.VHScreenCapture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VHScreenRecordService extends Service {
    /**
     * Action set on every status broadcast, so receivers filter on this string.
     */
    public static final String BROADCAST_ACTION = "com.pelvador.aps.status";

    private static final String TAG = "VHScreenRecordService";
    private String mRoomId;
    private String mAccessToken;
    private String mURL;

    /**
     * Blocks overlapping publish-info requests; cleared at the start of both callbacks.
     */
    private boolean dispatching = false;

    /**
     * Created on the first start and reused, so later start calls do not apply a new config or
     * MediaProjection to it.
     */
    private LivePusher livePusher;
    // 广播状态：0 开始，1 停止，2 事件，3 错误
    private VHPlayerListener listener = new VHPlayerListener() {
        @Override
        public void onStateChanged(Constants.State state) {
            switch (state) {
                case START:
                    broadcastStateChanged(0, null);
                    // The message body holds only the type; the room is passed as a separate
                    // sendMsg argument.
                    JSONObject object = new JSONObject();
                    try {
                        object.put("type", "live_start");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    VHAPI.sendMsg(object.toString(), mAccessToken, "service_room", mRoomId, null, null);
                    break;
                case STOP:
                    broadcastStateChanged(1, null);
                    break;
            }
        }

        @Override
        public void onEvent(int type, String msg) {
            // Every event becomes state 2 carrying msg; the event type is not forwarded.
            broadcastStateChanged(2, msg);
        }

        @Override
        public void onError(int type, int what, String msg) {
            // Errors become state 3; only msg is forwarded, type and what are dropped.
            broadcastStateChanged(3, msg);
        }

    };

    public class ScreenRecordServiceBinder extends Binder {
        public VHScreenRecordService getService() {
            return VHScreenRecordService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned for each bind, but every one hands back this same service
        // instance.
        return new ScreenRecordServiceBinder();
    }


    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 大于Android8的设备必须执行，否则 直接异常
        Notification.Builder builder = new Notification.Builder(this);
        // Channels exist only from Android 8, so the channel id is set on the builder only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("pelvador_screen_record", "pelvador screenRecord", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            builder.setChannelId("pelvador_screen_record");// 应用内已存在的渠道 ID
        }

        Notification notification = builder.build();// 获取Notification
        // Foreground mode is entered as soon as the service is created, before any start call.
        startForeground(1, notification);
    }

    @Override
    public void onDestroy() {
        // Stopping runs before the base onDestroy so the pusher halts and live_over is sent while
        // the service is still alive.
        stop();
        super.onDestroy();
    }

    //录屏的内容通过mediaprojection传递过来，此mediaprojection需要由录屏的activity传递过来
    public void start(String roomid, String accessToken, VHLivePushConfig vhLiveParams, MediaProjection mediaprojection) {
        // The caller's config object itself is changed, forcing encodeType to 0 before the pusher
        // is built.
        vhLiveParams.encodeType=0;
        if (livePusher == null) {
            livePusher = new LivePusher(new VHScreenCapture(vhLiveParams, mediaprojection),
                    new VHAudioCapture(), vhLiveParams);
            livePusher.setListener(listener);
        }

        // The pusher is created even when the room id or token is empty; in that case no request
        // is made and nothing is broadcast.
        if (!TextUtils.isEmpty(roomid) && !TextUtils.isEmpty(accessToken)) {
            switch (livePusher.getState()) {
                case START:
                    L.w(TAG, "livepusher already started");
                    break;
                case IDLE:
                case STOP:
                    disPatchURL(roomid, accessToken);
                    break;
                case END:
                    L.e(TAG, "status error:audioCapture already released");
                    break;
            }
        }
    }


    public void stop() {
        if (livePusher != null) {
            // Runs whenever a pusher exists, so live_over is sent even if no stream ever started,
            // with the room and token from the last successful dispatch.
            livePusher.stop();
            try {
                JSONObject object = new JSONObject();
                object.put("type", "live_over");
                VHAPI.sendMsg(object.toString(), mAccessToken, "service_room", mRoomId, null, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * msg is null for the start and stop broadcasts, since onStateChanged passes no message.
     */
    private void broadcastStateChanged(int state, String msg) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION);
        intent.putExtra("state", state);
        intent.putExtra("msg", msg);
        sendBroadcast(intent);
    }


    /**
     * 获取推流地址
     */
    private void disPatchURL(final String roomid, final String accesstoken) {
        if (dispatching) return;
        dispatching = true;
        // Callbacks below call the listener without posting to another thread, so broadcasts and
        // livePusher.start run on the thread that delivers the VHLssApi callback.
        listener.onEvent(-257, "");
        listener.onStateChanged(Constants.State.BUFFER);
        VHLssApi.getPublishInfo(roomid, accesstoken, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                L.e(TAG, e.getMessage());
                // The failure is logged with error "-1" before state 3 is broadcast with the
                // network message.
                dispatching = false;
                LogReporter.getInstance().setErr("-1");
                LogReporter.getInstance().onCollection("2002", false, null);

                listener.onError(1, -1, "error network,please try later！");
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                dispatching = false;
                // The body is read once here; a second string() call on the same body would fail.
                String content = response.body().string();
                try {
                    JSONObject json = new JSONObject(content);
                    String msg = json.optString("msg");
                    int code = json.optInt("code");
                    if (code == 200) {
                        JSONObject data = json.optJSONObject("data");
                        JSONObject publishServer = data.optJSONObject("publish_server");
                        JSONObject logInfoObject = data.optJSONObject("log_info");
                        DispatchParam item = new DispatchParam();
                        // Here the target hosts come from publish_server.publish_domainname; an
                        // empty array makes getURL throw and ends in the catch with error "-2".
                        JSONArray domains = publishServer.optJSONArray("publish_domainname");
                        List<String> urls = new ArrayList<>();
                        for (int k = 0; k < domains.length(); k++) {
                            String url = domains.optString(k);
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
                        LogInfo.getInstance().roomId = mRoomId;
                        if (logInfoObject != null) {
                            LogInfo.getInstance().initBaseData(logInfoObject);
                        }
                        mAccessToken = accesstoken;
                        // The full target, with publish arguments appended to the first domain, is
                        // stored and then passed to the pusher.
                        mURL = item.getURL();
                        // Log parameters are set on the pusher before start so the stream begins
                        // with them.
                        livePusher.setLogParam(LogInfo.getInstance().toString());
                        livePusher.start(mURL);
                        LogReporter.getInstance().onCollection("2002", null);
                    } else {
                        // A non-200 code is recorded as "code:msg", for example "500:busy", then
                        // broadcast as state 3 with msg.
                        LogReporter.getInstance().setErr(code + ":" + msg);
                        LogReporter.getInstance().onCollection("2002", false, null);
                        listener.onError(1, -1, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onError(1, -1, "初始化视频信息失败！");
                    LogReporter.getInstance().setErr("-2");
                    LogReporter.getInstance().onCollection("2002", false, null);
                }

            }
        });
    }

    /**
     * Gathers one reply's publish arguments; getURL joins them into the push target.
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
