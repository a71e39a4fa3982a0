// Replacement for the Tencent IM SDK (not served): one element of a message.
package com.tencent.imsdk;

public abstract class TIMElem {
    public abstract TIMElemType getType();

    /** The element's content as sent to the relay. */
    abstract String value();
}
