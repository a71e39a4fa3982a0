// Replacement for the Tencent IM SDK (not served): one connection to the stub server's IM relay,
// line-delimited JSON over TCP. The relay's address is the system property im.host
// (default localhost:18444), since no caller hands this class a Context.
// Requests carry an id the relay's ack answers; callbacks and listeners run on the main thread.
package com.tencent.imsdk;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class TIMManager {
    private static final TIMManager instance = new TIMManager();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final List<TIMMessageListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Integer, TIMValueCallBack<JSONObject>> pending = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private volatile TIMUserConfig userConfig;
    private volatile boolean loggedIn;
    volatile String user;
    private Socket socket;
    private Writer out;

    public static TIMManager getInstance() {
        return instance;
    }

    /** 1 when logged in, 3 when not. */
    public int getLoginStatus() {
        // Never returns 2, the status the Tencent SDK reports while a login is under way; here
        // loggedIn stays false until the relay's ack arrives.
        return loggedIn ? 1 : 3;
    }

    /** The relay checks userSig against the id and answers 70003 when it does not match. */
    public void login(final String identifier, String userSig, final TIMCallBack cb) {
        JSONObject req = new JSONObject();
        req.put("op", "login");
        req.put("user", identifier);
        req.put("sig", userSig);
        request(req, new TIMValueCallBack<JSONObject>() {
            @Override
            public void onError(int code, String desc) {
                cb.onError(code, desc);
            }

            @Override
            public void onSuccess(JSONObject ack) {
                user = identifier;
                loggedIn = true;
                cb.onSuccess();
            }
        });
    }

    public void setUserConfig(TIMUserConfig config) {
        userConfig = config;
    }

    public void addMessageListener(TIMMessageListener listener) {
        listeners.add(listener);
    }

    public void removeMessageListener(TIMMessageListener listener) {
        listeners.remove(listener);
    }

    public TIMConversation getConversation(TIMConversationType type, String peer) {
        return new TIMConversation(type, peer);
    }

    static TIMValueCallBack<JSONObject> plain(final TIMCallBack cb) {
        return cb == null ? null : new TIMValueCallBack<JSONObject>() {
            @Override
            public void onError(int code, String desc) {
                cb.onError(code, desc);
            }

            @Override
            public void onSuccess(JSONObject ack) {
                cb.onSuccess();
            }
        };
    }

    /** Sends req with a fresh id; the relay's ack (code 0 or an error) goes to cb on the main thread. */
    void request(final JSONObject req, final TIMValueCallBack<JSONObject> cb) {
        final int id = ids.incrementAndGet();
        req.put("id", id);
        if (cb != null) {
            pending.put(id, cb);
        }
        io.execute(() -> {
            try {
                if (socket == null || socket.isClosed()) {
                    connect();
                }
                out.write(req.toJSONString() + "\n");
                out.flush();
            } catch (IOException e) {
                pending.remove(id);
                if (cb != null) {
                    main.post(() -> cb.onError(6010, "IM relay not reachable: " + e.getMessage()));
                }
            }
        });
    }

    private void connect() throws IOException {
        String[] host = System.getProperty("im.host", "localhost:18444").split(":");
        final Socket s = new Socket(host[0], Integer.parseInt(host[1]));
        final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
        socket = s;
        Thread reader = new Thread(() -> {
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    receive(JSON.parseObject(line));
                }
            } catch (IOException ignored) {
            }
            // When the relay connection ends, the status only drops back to 3, and no listener in
            // the user config is told.
            loggedIn = false;
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }, "im-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void receive(final JSONObject m) {
        String op = m.getString("op");
        if ("ack".equals(op)) {
            final TIMValueCallBack<JSONObject> cb = pending.remove(m.getIntValue("id"));
            if (cb != null) {
                final int code = m.getIntValue("code");
                main.post(() -> {
                    if (code == 0) {
                        cb.onSuccess(m);
                    } else {
                        cb.onError(code, m.getString("desc"));
                    }
                });
            }
        } else if ("msg".equals(op)) {
            final List<TIMMessage> msgs = Collections.singletonList(TIMMessage.fromJson(m));
            main.post(() -> {
                for (TIMMessageListener l : listeners) {
                    if (l.onNewMessages(msgs)) {
                        break;
                    }
                }
            });
        } else if ("tip".equals(op)) {
            final TIMGroupTipsElem tip = new TIMGroupTipsElem(TIMGroupTipsType.valueOf(m.getString("tip")),
                    new TIMUserProfile(m.getString("user"), m.getString("nick")));
            main.post(() -> {
                TIMUserConfig config = userConfig;
                if (config != null && config.groupEventListener != null) {
                    config.groupEventListener.onGroupTipsEvent(tip);
                }
            });
        }
    }
}
