// Replacement for the Tencent IM SDK (not served): a custom element; its bytes travel as UTF-8 text.
package com.tencent.imsdk;

import java.nio.charset.StandardCharsets;

public class TIMCustomElem extends TIMElem {
    private byte[] data = new byte[0];

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public TIMElemType getType() {
        return TIMElemType.Custom;
    }

    @Override
    String value() {
        // Bytes that are not valid UTF-8 come back altered, unlike the SDK, which carries any
        // bytes.
        return new String(data, StandardCharsets.UTF_8);
    }
}
