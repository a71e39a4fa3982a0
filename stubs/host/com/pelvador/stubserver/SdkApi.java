// Stub server part: the SDK's cloud API under /sdk/ (init, message send, publish info, log intake) and its
// two websockets: the message socket /sdk/socket?token=<connection_token> (client frames
// {"event":"join"|"leave","data":{channel, third_party_user_id, ...}}) and the chat socket
// /sdk/chat/ws/<channel>/<channel>... Sent messages reach the channel's subscribers as
// {channel, type, data, sender_id, context}: type "service_im" on the chat socket, every other type on the message socket.
package com.pelvador.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class SdkApi {
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();           // connection token -> user
    private static final Map<String, Map<WebSocket, String>> subs = new ConcurrentHashMap<>(); // "msg:"/"chat:" + channel -> socket -> user
    static final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<JSONObject>());

    public static MockResponse dispatch(RecordedRequest r) {
        String host = r.getHeader("Host") != null ? r.getHeader("Host") : r.getHeader(":authority"); // HTTP/1.1 or h2
        HttpUrl url = HttpUrl.get("https://" + host + r.getPath());
        String path = url.encodedPath();
        if (path.equals("/sdk/socket")) return messageSocket(tokens.get(String.valueOf(url.queryParameter("token"))));
        if (path.startsWith("/sdk/chat/ws/")) return chatSocket(path.substring("/sdk/chat/ws/".length()).split("/"));
        if (path.equals("/sdk/v1/log")) {
            JSONObject event = JSON.parseObject(r.getBody().readUtf8());
            if (!app(event.getString("app_id"))) return AppBackend.answer(403, "unknown app", null);
            logs.add(event);
            return AppBackend.answer(200, "success", "ok");
        }
        HttpUrl p = HttpUrl.get("http://localhost/?" + r.getBody().readUtf8());
        String appId = p.queryParameter("app_id"), user = p.queryParameter("third_party_user_id");
        if (!app(appId)) return AppBackend.answer(403, "app_id不存在", null);
        switch (path) {
            case "/sdk/v1/init/start": {
                String token = StubServer.sign("conn", appId + ":" + user);
                tokens.put(token, user);
                return AppBackend.answer(200, "success", new JSONObject(true)
                        .fluentPut("socket_server", "wss://" + host + "/sdk/socket")
                        .fluentPut("nginx_server", "wss://" + host + "/sdk/chat")
                        .fluentPut("connection_token", token)
                        .fluentPut("log_server", "https://" + host + "/sdk/v1/log")
                        .fluentPut("document_config", new JSONObject().fluentPut("maxSize", 52428800)
                                .fluentPut("ext", JSON.parseArray("[\"doc\",\"docx\",\"pdf\",\"ppt\",\"pptx\",\"jpg\",\"png\"]")))
                        .fluentPut("log_info", new JSONObject().fluentPut("uid", user).fluentPut("app", appId)));
            }
            case "/sdk/v1/message/send": {
                String channel = p.queryParameter("channel_id"), room = p.queryParameter("room_id");
                if (!StubServer.sign("sdk", room != null ? room : channel).equals(p.queryParameter("access_token")))
                    return AppBackend.answer(401, "access_token无效", null);
                String type = p.queryParameter("type");
                String msg = new JSONObject(true).fluentPut("channel", channel).fluentPut("type", type)
                        .fluentPut("data", p.queryParameter("body")).fluentPut("sender_id", user)
                        .fluentPut("context", p.queryParameter("context")).toJSONString();
                Map<WebSocket, String> to = subs.get(("service_im".equals(type) ? "chat:" : "msg:") + channel);
                if (to != null) for (WebSocket ws : to.keySet()) ws.send(msg);
                return AppBackend.answer(200, "success", "ok");
            }
            case "/sdk/v1/lss/publish-info": {
                String room = p.queryParameter("room_id"), token = p.queryParameter("access_token");
                if (room == null || !StubServer.sign("sdk", room).equals(token)) return AppBackend.answer(401, "access_token无效", null);
                String ingest = "rtmp://" + url.host() + ":" + Ingest.port + "/live", push = StubServer.sign("push", room);
                return AppBackend.answer(200, "success", new JSONObject(true)
                        .fluentPut("push_urls", new JSONArray().fluentAdd(ingest + "/" + room + "?token=" + push))
                        .fluentPut("publish_server", new JSONObject(true)
                                .fluentPut("publish_domainname", new JSONArray().fluentAdd(ingest))
                                .fluentPut("publish_args", new JSONObject(true).fluentPut("accesstoken", token)
                                        .fluentPut("token", push).fluentPut("mixer", "").fluentPut("vhost", "live")))
                        .fluentPut("log_info", new JSONObject().fluentPut("room", room)));
            }
        }
        return new MockResponse().setResponseCode(404);
    }

    /** Users joined to a channel over the message socket. */
    public static Collection<String> members(String channel) {
        Map<WebSocket, String> m = subs.get("msg:" + channel);
        return m == null ? Collections.<String>emptyList() : new ArrayList<>(m.values());
    }

    private static MockResponse messageSocket(final String user) {
        if (user == null) return new MockResponse().setResponseCode(401);
        return new MockResponse().withWebSocketUpgrade(new Socket() {
            @Override
            public void onMessage(WebSocket ws, String text) {
                JSONObject o = JSON.parseObject(text), d = o.getJSONObject("data");
                if (d == null || !user.equals(d.getString("third_party_user_id"))) return;
                if ("join".equals(o.getString("event"))) channel("msg:" + d.getString("channel")).put(ws, user);
                if ("leave".equals(o.getString("event"))) channel("msg:" + d.getString("channel")).remove(ws);
            }
        });
    }

    private static MockResponse chatSocket(final String[] channels) {
        return new MockResponse().withWebSocketUpgrade(new Socket() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                for (String c : channels) channel("chat:" + c).put(ws, "");
            }
        });
    }

    private static Map<WebSocket, String> channel(String key) {
        Map<WebSocket, String> m = subs.get(key);
        if (m == null) {
            subs.putIfAbsent(key, new ConcurrentHashMap<WebSocket, String>());
            m = subs.get(key);
        }
        return m;
    }

    private static boolean app(String appId) {
        JSONArray apps = AppBackend.load().getJSONArray("apps");
        for (int i = 0; i < apps.size(); i++) if (apps.getJSONObject(i).getString("app_id").equals(appId)) return true;
        return false;
    }

    /** Drops a closed socket from every channel. */
    private static class Socket extends WebSocketListener {
        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
            onFailure(ws, null, null);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            for (Map<WebSocket, String> m : subs.values()) m.remove(ws);
        }
    }
}
