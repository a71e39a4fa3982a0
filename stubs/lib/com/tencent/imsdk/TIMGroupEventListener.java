// Replacement for the Tencent IM SDK (not served): receives group tips on the main thread.
package com.tencent.imsdk;

public interface TIMGroupEventListener {
    void onGroupTipsEvent(TIMGroupTipsElem elem);
}
