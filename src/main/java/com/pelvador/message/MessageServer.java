/*
 * Connects with the connection token as a query parameter and sends join and leave requests as
 * JSON text frames of the form {"event": ..., "data": ...}.
 */
package com.pelvador.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息服务连接：带连接令牌接入，按频道 join/leave
 */
public class MessageServer extends ConnectServer {
    private String mToken = "";

    public void setToken(String token) {
        mToken = token;
    }

    @Override
    public void connect(String url) {
        // The token is read at connect time, so setToken must come before connect for it to take
        // effect.
        super.connect(url + "?token=" + mToken);
    }

    public void join(JSONObject data) {
        emit("join", data);
    }

    public void leave(JSONObject data) {
        emit("leave", data);
    }

    private void emit(String event, JSONObject data) {
        try {
            // send drops the frame silently when no socket exists.
            send(new JSONObject().put("event", event).put("data", data).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
