// Robolectric shadow standing in for the native library "PelvadorDispatchSwitch" behind
// com.pelvador.dispatchswitch.DispatchSwitch: keeps the dispatch data, and hands play
// URLs, stops and play events to the delegate set through SetDelegate.
package com.pelvador.stubs.nativelib;

import com.pelvador.dispatchswitch.DispatchSwitch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DispatchSwitch.class)
public class ShadowDispatchSwitch {
    private DispatchSwitch.DispatchSwitchDelegate delegate;
    private String dispatchData;

    /**
     * With this empty body, Robolectric runs nothing in place of DispatchSwitch's own static
     * initializer.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int SetDispatchData(String data) {
        dispatchData = data;
        return data == null || data.isEmpty() ? -1 : 0;
    }

    @Implementation
    protected void SetDelegate(Object obj) {
        delegate = (DispatchSwitch.DispatchSwitchDelegate) obj;
    }

    @Implementation
    protected int Start(String playUrl, String playUrlType) {
        if (delegate == null) return -1;
        delegate.OnStartWithUrl(playUrl, playUrlType);
        return 0;
    }

    @Implementation
    protected void Stop() {
        if (delegate != null) delegate.OnStopPlay();
    }

    @Implementation
    protected void SetPlayEvent(int code, String msg) {
        if (delegate != null) delegate.OnPlayEvent(code, msg);
    }

    @Implementation
    protected void Reset() {
        dispatchData = null;
    }

    @Implementation
    protected void DeleteDispatchSwitch() {
        delegate = null;
    }
}
