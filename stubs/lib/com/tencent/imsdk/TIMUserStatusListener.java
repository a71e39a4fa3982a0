// Replacement for the Tencent IM SDK (not served): user status events (the relay sends none).
package com.tencent.imsdk;

public interface TIMUserStatusListener {
    void onForceOffline();

    void onUserSigExpired();
}
