// Replacement for the Tencent IM SDK (not served): a message of text and custom elements.
package com.tencent.imsdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TIMMessage {
    private final List<TIMElem> elems = new ArrayList<>();
    private TIMConversation conversation;
    private String sender, senderNickname;
    private long timestamp;

    public int addElement(TIMElem elem) {
        elems.add(elem);
        // Always returns 0, because every element is accepted; the Tencent SDK returns a nonzero
        // code when it rejects an element.
        return 0;
    }

    public int getElementCount() {
        return elems.size();
    }

    public TIMElem getElement(int i) {
        return elems.get(i);
    }

    public TIMConversation getConversation() {
        return conversation;
    }

    public String getSender() {
        return sender;
    }

    public String getSenderNickname() {
        return senderNickname;
    }

    /** Seconds, set by the relay. */
    public long timestamp() {
        return timestamp;
    }

    void set(TIMConversation conversation, String sender, String nick, long time) {
        this.conversation = conversation;
        this.sender = sender;
        this.senderNickname = nick;
        this.timestamp = time;
    }

    JSONArray toJson() {
        JSONArray a = new JSONArray();
        for (TIMElem e : elems) {
            JSONObject o = new JSONObject();
            o.put("t", e.getType().name());
            o.put("v", e.value());
            a.add(o);
        }
        return a;
    }

    /** A message the relay delivered: {type, peer, from, nick, time, elems: [{t, v}]}. */
    static TIMMessage fromJson(JSONObject m) {
        TIMMessage msg = new TIMMessage();
        msg.set(new TIMConversation(TIMConversationType.valueOf(m.getString("type")), m.getString("peer")),
                m.getString("from"), m.getString("nick"), m.getLongValue("time"));
        JSONArray a = m.getJSONArray("elems");
        for (int i = 0; i < a.size(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (TIMElemType.Text.name().equals(o.getString("t"))) {
                TIMTextElem e = new TIMTextElem();
                e.setText(o.getString("v"));
                msg.addElement(e);
            } else {
                TIMCustomElem e = new TIMCustomElem();
                e.setData(o.getString("v").getBytes(StandardCharsets.UTF_8));
                msg.addElement(e);
            }
        }
        return msg;
    }
}
