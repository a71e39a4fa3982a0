/*
 * Takes width, height and default bitrate from LEVELS by level index, which must be 0 to 3. Any
 * other index throws ArrayIndexOutOfBoundsException. The public fields may be changed after
 * construction, and toString reads them at call time.
 */
package com.pelvador.push;

/**
 * 推流参数。构造时传分辨率等级：0 640x480，1 960x540，2 1280x720，3 1920x1080。
 * videoBitrate 单位 kbps；encodeType 1 为硬编码(默认)，0 为软编码(推原始数据)。
 */
public class VHLivePushConfig {
    /**
     * Rows are {width, height, bitrate in kbps}; for example, level 2 gives 1280x720 at 1200.
     */
    private static final int[][] LEVELS = {{640, 480, 500}, {960, 540, 800}, {1280, 720, 1200}, {1920, 1080, 2000}};
    private int videoWidth;
    private int videoHeight;
    private int gop = 4;
    public int videoFrameRate = 15;
    public int videoBitrate;
    public int screenOri = 0;
    public int streamType = 0;
    public int encodeType = 1;

    public VHLivePushConfig(int level) {
        videoWidth = LEVELS[level][0];
        videoHeight = LEVELS[level][1];
        videoBitrate = LEVELS[level][2];
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getGop() {
        return gop;
    }

    /** SetParam 接收的参数串(JSON) */
    @Override
    public String toString() {
        // All values are ints, so plain concatenation yields valid JSON. With level 0 and defaults
        // it gives
        // {"width":640,"height":480,"frame_rate":15,"bitrate":500,"gop":4,"screen_ori":0,"stream_type":0,"encode_type":1}.
        return "{\"width\":" + videoWidth + ",\"height\":" + videoHeight + ",\"frame_rate\":" + videoFrameRate
                + ",\"bitrate\":" + videoBitrate + ",\"gop\":" + gop + ",\"screen_ori\":" + screenOri
                + ",\"stream_type\":" + streamType + ",\"encode_type\":" + encodeType + "}";
    }
}
