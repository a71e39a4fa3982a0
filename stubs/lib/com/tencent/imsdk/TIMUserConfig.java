// Replacement for the Tencent IM SDK (not served): the listeners of the logged-in user.
package com.tencent.imsdk;

public class TIMUserConfig {
    TIMGroupEventListener groupEventListener;

    /**
     * The listener is discarded here, unlike the SDK.
     */
    public TIMUserConfig setUserStatusListener(TIMUserStatusListener listener) {
        return this; // the relay reports no status changes
    }

    public TIMUserConfig setGroupEventListener(TIMGroupEventListener listener) {
        groupEventListener = listener;
        return this;
    }

    /** Nothing is stored locally in this replacement anyway. */
    public TIMUserConfig disableStorage() {
        return this;
    }
}
