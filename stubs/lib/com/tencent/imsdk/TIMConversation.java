// Replacement for the Tencent IM SDK (not served): a group or one-to-one conversation.
package com.tencent.imsdk;

import com.alibaba.fastjson.JSONObject;

public class TIMConversation {
    private final TIMConversationType type;
    private final String peer;

    TIMConversation(TIMConversationType type, String peer) {
        this.type = type;
        this.peer = peer;
    }

    public TIMConversationType getType() {
        return type;
    }

    public String getPeer() {
        return peer;
    }

    /** The relay delivers it to the group's other members or to the peer; cb gets it with sender and time. */
    public void sendMessage(final TIMMessage msg, final TIMValueCallBack<TIMMessage> cb) {
        final TIMManager im = TIMManager.getInstance();
        JSONObject req = new JSONObject();
        req.put("op", "send");
        req.put("type", type.name());
        req.put("peer", peer);
        req.put("elems", msg.toJson());
        im.request(req, new TIMValueCallBack<JSONObject>() {
            @Override
            public void onError(int code, String desc) {
                cb.onError(code, desc);
            }

            @Override
            public void onSuccess(JSONObject ack) {
                msg.set(TIMConversation.this, im.user, "", ack.getLongValue("time"));
                cb.onSuccess(msg);
            }
        });
    }
}
