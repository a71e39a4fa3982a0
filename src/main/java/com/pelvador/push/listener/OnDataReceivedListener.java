package com.pelvador.push.listener;

/**
 * VHAudioCapture calls this on its own recording thread, not the main thread.
 */
public interface OnDataReceivedListener {
    /** 采集到的一帧数据及其时间(ms) */
    void onData(byte[] data, long pts);
}
