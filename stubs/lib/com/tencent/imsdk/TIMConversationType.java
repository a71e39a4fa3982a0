// Replacement for the Tencent IM SDK (not served): conversation kinds; the names go over the wire.
package com.tencent.imsdk;

public enum TIMConversationType {
    /**
     * Only C2C and Group; the SDK also has System and Invalid.
     */
    C2C, Group
}
