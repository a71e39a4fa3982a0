/*
 * Shared lifecycle for audio and video capture: configure with init, start and stop capturing, and
 * receive frames through a listener.
 */
package com.pelvador.push;

import com.pelvador.push.listener.OnDataReceivedListener;

/** 采集接口，start/stop/release 返回 -1 表示成功，其它为错误码 */
public interface IVHCapture {
    void init(VHLivePushConfig config);

    int startCapture();

    int stopCapture();

    int releaseCapture();

    void setOnDataReceivedListener(OnDataReceivedListener listener);

    boolean setEnable(boolean enable);
}
