// Replacement for the Tencent IM SDK (not served): message element kinds; the names go over the wire.
package com.tencent.imsdk;

public enum TIMElemType {
    /**
     * Only Text and Custom; the SDK also has image, sound and other kinds.
     */
    Text, Custom
}
