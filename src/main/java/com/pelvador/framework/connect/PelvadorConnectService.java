/*
 * An Android bound service that keeps two socket links open: a message server and a chat server.
 * Each link serves the IVHService listeners, which are grouped by channel id. Binding reads the
 * user id, user info and hide flag from the intent, drops both links and starts a timer. Until the
 * SDK init request succeeds, each timer tick retries it; init supplies the server URLs and token.
 * After that, each tick reconnects any server reported as disconnected, provided listeners exist
 * and a network is available. When the message server connects, every known channel is joined. The
 * chat URL path is built from all channels. State changes and messages from both servers are
 * posted to the main thread and handed to matching listeners.
 */
package com.pelvador.framework.connect;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.pelvador.framework.VHAPI;
import com.pelvador.framework.PelvadorSDK;
import com.pelvador.logmanager.L;
import com.pelvador.logmanager.LogInfo;
import com.pelvador.logmanager.LogReporter;
import com.pelvador.message.ChatServer;
import com.pelvador.message.ConnectServer;
import com.pelvador.message.MessageServer;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 连接服务
 */
public class PelvadorConnectService extends Service {
    private static final String TAG = "PelvadorConnectService";
    /**
     * Period of the protect timer; the first tick runs at once because the delay is 0.
     */
    private static final int PROTECT_MIL_SECONDS = 5 * 1000;
    /**
     * serverType values passed to IVHService.onConnectStateChanged to tell the two links apart.
     */
    public static final int SERVER_MSG = 1;
    public static final int SERVER_CHAT = 2;

    public ConnectBinder mBinder;
    /**
     * Bound to the main looper, so every listener callback runs on the main thread.
     */
    private Handler mDelivery;//数据分发

    private MessageServer mMsgServer;
    private ChatServer mChatServer;

    private String mUserId = "";
    private String mMsgServerURL = "";//消息服务器url
    private String mChatServerURL = "";//聊天服务器url
    /**
     * Empty or null makes connect2MsgServer do nothing, which holds off the message link until
     * InitTask fetches a token.
     */
    private String mMsgToken = "";
    /**
     * Set true only by a successful InitTask; while false, each protect tick retries init instead
     * of reconnecting.
     */
    private boolean isInited = false;

    private String userInfoStr = "";
    private boolean hide = false;
    private Timer mTimer;
    private ProtectTask mProTask;


    /**
     * Copy-on-write so main-thread runnables and the timer thread can iterate while join and leave
     * modify it.
     */
    private CopyOnWriteArraySet<IVHService> services = new CopyOnWriteArraySet<>();
    /**
     * Distinct channel ids of the listeners; each is joined on the message server and all of them
     * form the chat URL path.
     */
    private CopyOnWriteArraySet<String> channels = new CopyOnWriteArraySet<>();
    /**
     * Non-null while an init request runs, so attemptInit never starts a second one.
     */
    private InitTask mInitTask;

    @Override
    public void onCreate() {
        super.onCreate();
        mBinder = new ConnectBinder();
        mDelivery = new Handler(getMainLooper());
        mMsgServer = new MessageServer();
        mMsgServer.setEventCallback(msgCallback);
        mChatServer = new ChatServer();
        mChatServer.setEventCallback(chatCallback);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onBind and onRebind share init, so every new binding resets the user data from its
        // intent.
        init(intent);
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        init(intent);
    }

    private void init(Intent intent) {
        mUserId = intent.getStringExtra("third_party_user_id");
        userInfoStr = intent.getStringExtra("userInfo");
        hide = intent.getBooleanExtra("hide", false);
        // Forces the next protect tick to rerun SDK init, which refreshes URLs and token before
        // any reconnect.
        isInited = false;
        disConnect();
        startProtect();
    }

    private void startProtect() {
        // Cancels the previous timer first, so only one ProtectTask runs at a time.
        stopProtect();
        mProTask = new ProtectTask();
        mTimer = new Timer(true);
        // The timer thread is a daemon and does not keep the process alive.
        mTimer.schedule(mProTask, 0, PROTECT_MIL_SECONDS);
    }

    private void stopProtect() {
        if (mProTask != null) {
            mProTask.cancel();
            mProTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }


    /*连接到消息服务器*/
    private void connect2MsgServer() {
        // Before init, or after the token is cleared on an id change, connecting is skipped and
        // the protect timer tries again later.
        if (TextUtils.isEmpty(mMsgToken) || TextUtils.isEmpty(mMsgServerURL)) {
            return;
        }
        mMsgServer.setToken(mMsgToken);
        mMsgServer.connect(mMsgServerURL);
    }

    private void connect2ChatServer() {
        // The URL is rebuilt from the current channel set each time, so a channel change
        // reconnects the chat link with the new path.
        mChatServer.connect(getChatURL());
    }

    private void disConnect() {
        if (mMsgServer != null) {
            mMsgServer.disconnect();
        }
        if (mChatServer != null) {
            mChatServer.disconnect();
        }
    }

    private void reConnect() {
        // A disconnected server only needs connecting, since its STATE_CONNECTED callback joins
        // all channels; a live one rejoins so the new hide flag is sent.
        if (mMsgServer.getState() == ConnectServer.State.STATE_DISCONNECT) {
            connect2MsgServer();
        } else {
            joinAllChannel();
        }
        connect2ChatServer();
    }

    /**
     * The chat link is left alone here, because its URL carries only channel ids and not user
     * info.
     */
    private void reConnectForUpdateUserInfo() {
        if (mMsgServer.getState() == ConnectServer.State.STATE_DISCONNECT) {
            connect2MsgServer();
        } else {
            //先退出后加入
            leaveAllChannelForInfoChange();
            joinAllChannel();
        }
    }

    private void reConnectForIdChange() {
        if (mMsgServer != null) {
            mMsgServer.disconnect();
            // A null token blocks connect2MsgServer until InitTask supplies a new one; isInited
            // false makes the timer rerun init.
            mMsgToken = null;
        }
        isInited = false;
        startProtect();
    }

    public void setUserId(String userId) {
        // The same id is a no-op; otherwise the id is also written into the userInfo JSON, so the
        // context sent on join carries it.
        if (mUserId.equals(userId)) {
            return;
        }
        mUserId = userId;
        try {
            JSONObject obj = new JSONObject(userInfoStr);
            obj.put("third_party_user_id", mUserId);
            userInfoStr = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        reConnectForIdChange();
    }

    public void setHide(Boolean hide) {
        // Resends the join for every channel and reconnects the chat link so the server sees the
        // new flag.
        this.hide = hide;
        reConnect();
    }

    public boolean setUserInfo(String userInfo) {
        try {
            JSONObject json = new JSONObject(userInfo);
            // optString yields "" when the key is missing, so the id becomes empty rather than the
            // call failing.
            mUserId = json.optString("third_party_user_id");
            userInfoStr = userInfo;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        reConnectForIdChange();
        return true;
    }

    public boolean updateUserInfo(String userInfo) {
        // The string is not parsed here and is sent as-is in the context field, so this always
        // returns true.
        userInfoStr = userInfo;
        reConnectForUpdateUserInfo();
        return true;
    }

    private void joinAllChannel() {
        if (channels.size() > 0) {
            for (String one : channels) {
                try {
                    JSONObject object = new JSONObject();
                    // Example payload:
                    // {"channel":"c1","third_party_user_id":"u1","context":"<userInfo>","hide":false},
                    // sent once per channel.
                    object.put("channel", one)
                            .put("third_party_user_id", mUserId)
                            .put("context", userInfoStr)
                            .put("hide", hide);
                    mMsgServer.join(object);
                    L.i(TAG, "emit:" + object.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void leaveAllChannelForInfoChange() {
        if (channels.size() > 0) {
            for (String one : channels) {
                try {
                    JSONObject object = new JSONObject();
                    // Same payload as a join but without hide.
                    object.put("channel", one)
                            .put("third_party_user_id", mUserId)
                            .put("context", userInfoStr);
                    mMsgServer.leave(object);
                    L.i(TAG, "service leave:" + one);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }




    private String getChatURL() {
        // Returns null when init has not supplied a chat URL or no channel is registered.
        if (TextUtils.isEmpty(mChatServerURL) || channels.size() <= 0) {
            return null;
        }
        String channel = "";
        if (channels.size() > 0) {
            for (String id : channels) {
                // Example: chat URL "U" with channels a then b gives
                // "U/ws/a/b?_=<millis>&tag=0&time=&eventid="; the order follows insertion order in
                // the set.
                channel = channel + "/" + id;
            }
        }
        return mChatServerURL + "/ws" + channel + "?_=" + System.currentTimeMillis() + "&tag=0&time=&eventid=";
    }


    public void disPatchMsg(final String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // Parsing and delivery happen on the main thread; only listeners whose channel id equals
        // the message's "channel" get it, and a missing key yields "".
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(message);
                    String channel = json.optString("channel");
                    for (IVHService one : services) {
                        if (one.getChannelId().equals(channel)) {
                            one.onMessage(message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void join(IVHService service) {
        if (service == null) {
            return;
        }
        if (TextUtils.isEmpty(service.getChannelId())) {
            return;
        }
        // services.add runs first, so a new listener on an already known channel is recorded but
        // triggers no join or chat reconnect; a listener already present stops before channels is
        // touched.
        if (services.add(service) && channels.add(service.getChannelId())) {
            // When disconnected, connecting is enough because the STATE_CONNECTED handler joins
            // every channel, including this one.
            if (mMsgServer.getState() == ConnectServer.State.STATE_DISCONNECT) {
                connect2MsgServer();
            } else {
                try {
                    JSONObject object = new JSONObject();
                    object.put("channel", service.getChannelId())
                            .put("third_party_user_id", mUserId)
                            .put("context", userInfoStr)
                            .put("hide", hide);
                    mMsgServer.join(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            connect2ChatServer();
        }
    }

    public void leave(IVHService service) {
        if (service == null) {
            return;
        }
        if (TextUtils.isEmpty(service.getChannelId())) {
            return;
        }
        if (services.remove(service)) {
            // The channel is left only when no remaining listener has the same id.
            boolean isExist = false;
            for (IVHService one : services) {
                if (one.getChannelId().equals(service.getChannelId())) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                if (channels.contains(service.getChannelId())) {
                    channels.remove(service.getChannelId());
                }

                if (mMsgServer.getState() == ConnectServer.State.STATE_DISCONNECT) {
                    connect2MsgServer();
                } else {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("channel", service.getChannelId())
                                .put("third_party_user_id", mUserId)
                                .put("context", userInfoStr);
                        mMsgServer.leave(object);
                        L.i(TAG, "service leave:" + service.getChannelId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reconnects the chat link with the remaining channels; with none left, getChatURL
                // yields null.
                connect2ChatServer();
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopProtect();
        disConnect();
        // true asks for onRebind when a client binds again, which runs init once more.
        return true;
    }

    @Override
    public void onDestroy() {
        disConnect();
        stopProtect();
        super.onDestroy();
    }

    /**
     * Same-process clients get the service instance here and call join, leave and the setters
     * directly.
     */
    public class ConnectBinder extends Binder {
        public PelvadorConnectService getService() {
            return PelvadorConnectService.this;
        }
    }

    /**
     * True only when an active network exists and reports itself available.
     */
    private boolean checkConnect() {
        ConnectivityManager manager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.isAvailable();
        }
        return false;
    }

    /**
     * Forwards state changes to listeners; each STATE_CONNECTED rejoins every channel, which the
     * disconnected branches of join, leave and reConnect rely on.
     */
    ConnectServer.EventCallback msgCallback = new ConnectServer.EventCallback() {
        @Override
        public void onStateChanged(ConnectServer.State state) {
            Log.e(TAG, "onStateChanged: " + state.toString());
            sendConnectEvent(state, SERVER_MSG);
            switch (state) {
                case STATE_CONNECTED:
                    joinAllChannel();
                    break;
            }
        }

        @Override
        public void onMsg(String msg) {
            disPatchMsg(msg);
        }
    };
    /**
     * Only forwards events; no join is sent because the channels already travel in the chat URL
     * path.
     */
    ConnectServer.EventCallback chatCallback = new ConnectServer.EventCallback() {
        @Override
        public void onStateChanged(ConnectServer.State state) {
            sendConnectEvent(state, SERVER_CHAT);
        }

        @Override
        public void onMsg(String msg) {
            disPatchMsg(msg);
        }
    };

    public void sendConnectEvent(final ConnectServer.State state, final int serverType) {
        // With no listeners nothing is posted, so state changes reported then are dropped.
        if (services.size() <= 0) {
            return;
        }
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                // The set is read when the runnable runs, so listeners added after the post also
                // receive the event.
                for (IVHService one : services) {
                    one.onConnectStateChanged(state, serverType);
                }
            }
        });
    }


    private void attemptInit() {
        // An init request is already in flight, so this tick does nothing.
        if (mInitTask != null) {
            return;
        }
        mInitTask = new InitTask();
        mInitTask.execute((Void) null);
    }

    public boolean isInited() {
        return isInited;
    }

    public class InitTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs the blocking SDK request off the main thread; onPostExecute parses the returned
            // string on the main thread.
            return VHAPI.initSDK();
        }

        @Override
        protected void onPostExecute(String s) {
            // Cleared first, so a later tick can start a new attempt whatever this one's outcome.
            mInitTask = null;
            try {
                JSONObject object = new JSONObject(s);
                String msg = object.optString("msg");
                final int code = object.optInt("code");
                // Success needs code 200 and a data object; getString throws if socket_server,
                // nginx_server or connection_token is missing, which lands in the catch.
                if (code == 200) {
                    JSONObject data = object.optJSONObject("data");
                    if (data != null) {
                        mMsgServerURL = data.getString("socket_server");
                        mChatServerURL = data.getString("nginx_server");
                        mMsgToken = data.getString("connection_token");
                        PelvadorSDK.getInstance().mDocHost = data.optString("document_server");
                        PelvadorSDK.getInstance().mLogHost = data.optString("log_server");
                        JSONObject doc_config = data.optJSONObject("document_config");
                        if (doc_config != null) {
                            PelvadorSDK.getInstance().documentExt = doc_config.optJSONArray("ext").toString();
                            PelvadorSDK.getInstance().documentMaxSize = doc_config.optInt("maxSize");
                        }
                        getLogInfo(data.optJSONObject("log_info"));
                        LogReporter.getInstance().onCollection("2001", null);
                        // Set only after all fields are stored, so any earlier failure keeps
                        // isInited false and the timer retries on each tick.
                        isInited = true;
                        L.i(TAG, "SDK初始化完成！");
                        return;
                    }
                }
                // A code other than 200, or a missing data object, ends here with isInited still
                // false.
                L.e(TAG, "初始化失败:" + msg);
                LogReporter.getInstance().setErr(code + ":" + msg);
                LogReporter.getInstance().onCollection("2001", false, null);
            } catch (Exception e) {
                L.e(TAG, "初始化失败:" + e.getMessage());
                isInited = false;
                LogReporter.getInstance().setErr("-2");
                LogReporter.getInstance().onCollection("2001", false, null);
                e.printStackTrace();
            }
        }


        @Override
        protected void onCancelled() {
            mInitTask = null;
            // A cancelled task frees the slot so attemptInit can start a new one.
            isInited = false;
        }
    }

    class ProtectTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer thread; with no listeners or no network, nothing is reconnected on
            // this tick.
            if (!isInited) {
                attemptInit();
            } else {
                if (services.size() > 0) {
                    if (checkConnect()) {
                        if (mMsgServer.getState() == ConnectServer.State.STATE_DISCONNECT) {
                            connect2MsgServer();
                        }
                        if (mChatServer.getState() == ConnectServer.State.STATE_DISCONNECT) {
                            connect2ChatServer();
                        }
                    }
                }
            }
        }
    }

    private void getLogInfo(JSONObject obj) {
        LogInfo logInfo = LogInfo.getInstance();
        // Log settings are initialised only when the init response includes log_info.
        if (obj != null) {
            logInfo.initStaticData(PelvadorSDK.getInstance().getAPP_ID(), PelvadorSDK.getInstance().mIMEI
                    , PelvadorSDK.getInstance().mLogHost, 5, 1);
            logInfo.initBaseData(obj);
        }
    }

    public interface OnConnectStateChangedListener {
        void onStateChanged(ConnectServer.State newState, int serverType);
    }
}
