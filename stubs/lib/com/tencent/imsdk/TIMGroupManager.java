// Replacement for the Tencent IM SDK (not served): joins and leaves groups through the relay.
package com.tencent.imsdk;

import com.alibaba.fastjson.JSONObject;

public class TIMGroupManager {
    private static final TIMGroupManager instance = new TIMGroupManager();

    public static TIMGroupManager getInstance() {
        return instance;
    }

    /** The relay makes the group on first join and sends every member a Join tip. */
    public void applyJoinGroup(String groupId, String reason, TIMCallBack cb) {
        // The reason is ignored here; the SDK sends it with the join request.
        group("join", groupId, cb);
    }

    public void quitGroup(String groupId, TIMCallBack cb) {
        group("quit", groupId, cb);
    }

    private void group(String op, String groupId, TIMCallBack cb) {
        JSONObject req = new JSONObject();
        req.put("op", op);
        req.put("group", groupId);
        TIMManager.getInstance().request(req, TIMManager.plain(cb));
    }
}
