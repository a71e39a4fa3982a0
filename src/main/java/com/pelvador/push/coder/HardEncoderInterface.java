package com.pelvador.push.coder;

import android.view.Surface;

public interface HardEncoderInterface {

    interface OnEncodedListener {
        /**
         * 一帧 H.264
         * @param idr 1 关键帧或编码配置(SPS/PPS)，0 其它
         * @param pts 时间戳 ms
         */
        void onSample(byte[] buf, int idr, long pts);
    }

    void setOnEncodedListener(OnEncodedListener listener);

    /**
     * SurfaceHardEncoder puts bitrate straight into MediaFormat.KEY_BIT_RATE, which is bits per
     * second. So 1200 kbps from VHLivePushConfig must be passed as 1200000.
     */
    void init(int width, int height, int frameRate, int bitrate, int gop);

    /**
     * Order: setOnEncodedListener, init, start, then getInputSurface. stop ends the run.
     */
    void start();

    /** start 之后有效 */
    Surface getInputSurface();

    void stop();

    void release();
}
