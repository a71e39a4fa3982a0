// Stub server part: the IM relay that the app's replacement com.tencent.imsdk talks to, one
// line-delimited JSON object per line over plain TCP on localhost. Client requests (each with an
// "id" that the {"op":"ack","id","code","desc"[,"time"]} reply carries back):
//   login {user, sig[, nick]}  sig must be StubServer.sign("im", user); nick is the profile name
//   join {group}  quit {group}  send {type: Group|C2C, peer, elems: [{t: Text|Custom, v}]}
// Pushed to clients: msg {type, peer, from, nick, time (s), elems} and tip {tip: Join, group, user, nick}.
package com.pelvador.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ImRelay {
    private static final Map<String, Conn> users = new ConcurrentHashMap<>();
    private static final Map<String, Set<Conn>> groups = new ConcurrentHashMap<>();
    private static boolean started;

    /** Listens on localhost:port; does nothing if this class already did or the port is taken. */
    static synchronized void start(int port) {
        if (started) {
            return;
        }
        final ServerSocket server;
        try {
            server = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
        } catch (IOException e) {
            return;
        }
        started = true;
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    new Conn(server.accept()).start();
                }
            } catch (IOException ignored) {
            }
        }, "im-relay");
        t.setDaemon(true);
        t.start();
    }

    /** A custom element from the back end to the group's members other than fromUserId. */
    static void sendToGroup(String groupId, String fromUserId, String customData) {
        Set<Conn> members = groups.get(groupId);
        if (members != null) {
            JSONObject m = msg("Group", groupId, fromUserId, custom(customData));
            for (Conn c : members) {
                if (!fromUserId.equals(c.user)) {
                    c.send(m);
                }
            }
        }
    }

    /** A one-to-one custom element from the back end, delivered if toUserId is online. */
    static void sendToUser(String toUserId, String fromUserId, String customData) {
        Conn c = users.get(toUserId);
        if (c != null) {
            c.send(msg("C2C", fromUserId, fromUserId, custom(customData)));
        }
    }

    private static JSONArray custom(String data) {
        JSONObject e = new JSONObject();
        e.put("t", "Custom");
        e.put("v", data);
        JSONArray a = new JSONArray();
        a.add(e);
        return a;
    }

    private static JSONObject msg(String type, String peer, String from, JSONArray elems) {
        Conn sender = users.get(from);
        JSONObject m = new JSONObject();
        m.put("op", "msg");
        m.put("type", type);
        m.put("peer", peer);
        m.put("from", from);
        m.put("nick", sender == null ? "" : sender.nick);
        m.put("time", System.currentTimeMillis() / 1000);
        m.put("elems", elems);
        return m;
    }

    static class Conn extends Thread {
        private final Socket socket;
        private Writer out;
        volatile String user, nick = "";

        Conn(Socket socket) {
            this.socket = socket;
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                String line;
                while ((line = in.readLine()) != null) {
                    handle(JSON.parseObject(line));
                }
            } catch (IOException ignored) {
            }
            for (Set<Conn> members : groups.values()) {
                members.remove(this);
            }
            if (user != null) {
                users.remove(user, this);
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        synchronized void send(JSONObject m) {
            try {
                out.write(m.toJSONString() + "\n");
                out.flush();
            } catch (IOException ignored) {
            }
        }

        private void handle(JSONObject r) {
            String op = r.getString("op");
            JSONObject ack = new JSONObject();
            ack.put("op", "ack");
            ack.put("id", r.get("id"));
            int code = 0;
            String desc = "";
            if ("login".equals(op)) {
                String u = r.getString("user");
                if (u == null || !StubServer.sign("im", u).equals(r.getString("sig"))) {
                    code = 70003;
                    desc = "invalid user signature";
                } else {
                    user = u;
                    nick = r.getString("nick") == null ? "" : r.getString("nick");
                    users.put(u, this);
                }
            } else if (user == null) {
                code = 6014;
                desc = "not logged in";
            } else if ("join".equals(op)) {
                String g = r.getString("group");
                Set<Conn> members = groups.computeIfAbsent(g, k -> ConcurrentHashMap.newKeySet());
                if (members.add(this)) {
                    JSONObject tip = new JSONObject();
                    tip.put("op", "tip");
                    tip.put("tip", "Join");
                    tip.put("group", g);
                    tip.put("user", user);
                    tip.put("nick", nick);
                    for (Conn c : members) {
                        c.send(tip);
                    }
                }
            } else if ("quit".equals(op)) {
                String g = r.getString("group");
                Set<Conn> members = g == null ? null : groups.get(g);
                if (members == null || !members.remove(this)) {
                    code = 10007;
                    desc = "not a group member";
                }
            } else if ("send".equals(op)) {
                String peer = r.getString("peer");
                JSONObject m = msg(r.getString("type"), peer, user, r.getJSONArray("elems"));
                if ("C2C".equals(r.getString("type"))) {
                    m.put("peer", user);
                    Conn c = users.get(peer);
                    // A C2C message to a user with no open connection is dropped here, whereas
                    // Tencent IM keeps such messages for later delivery.
                    if (c != null) {
                        c.send(m);
                    }
                } else {
                    Set<Conn> members = groups.get(peer);
                    if (members == null || !members.contains(this)) {
                        code = 10007;
                        desc = "not a group member";
                    } else {
                        for (Conn c : members) {
                            if (c != this) {
                                c.send(m);
                            }
                        }
                    }
                }
                ack.put("time", m.getLongValue("time"));
            }
            ack.put("code", code);
            ack.put("desc", desc);
            send(ack);
        }
    }
}
