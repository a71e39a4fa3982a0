// Replacement for the Tencent IM SDK (not served): group tip kinds; the names go over the wire.
package com.tencent.imsdk;

public enum TIMGroupTipsType {
    /**
     * Only Join; the SDK also has quit, kick and other tip kinds.
     */
    Join
}
