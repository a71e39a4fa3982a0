/*
 * Wraps one native live-streaming object, either a publisher or a player, chosen by the int passed
 * to CreateVinnyLive at construction. getPushInstance and getPlayInstance lazily create one shared
 * instance per LiveCreateType, though callers can still construct further instances directly. The
 * static native methods convert and rotate raw frame buffers without needing an instance. The
 * instance methods register observers and start, feed and stop a stream on the native object made
 * for that instance.
 */
package com.pelvador.jni;

import com.pelvador.dispatchswitch.JniObject;

public class PelvadorLiveApi extends JniObject {
    /**
     * Each role maps to the integer that CreateVinnyLive receives: kLivePublish passes 0 and
     * kLivePlayer passes 1.
     */
    public enum LiveCreateType {
        kLivePublish(0),
        kLivePlayer(1);

        private int _value;
        LiveCreateType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }
    }

    // 推流和拉流使用同一个库，这里提供静态的实例。
    private static volatile PelvadorLiveApi mNativeLivePush = null;
    /**
     * Both fields are volatile so that the double-checked locking below hands other threads a
     * fully constructed instance; each field is only written inside its getter while it is still
     * null.
     */
    private static volatile PelvadorLiveApi mNativeLivePlayer = null;

    // Loads the native libraries when the class is initialized.
    static {
        // The static initializer runs once, on first use of the class, so both libraries are
        // loaded before any native method here can be called; vhffmpeg is loaded first.
        System.loadLibrary("vhffmpeg");
        System.loadLibrary("PelvadorLiveApi");
    }

    public static PelvadorLiveApi getPushInstance(){
        // The outer check avoids locking once the instance exists, and the inner check stops two
        // racing threads from each creating a native publisher.
        if (mNativeLivePush == null) {
            synchronized (PelvadorLiveApi.class) {
                if (mNativeLivePush == null) {
                    mNativeLivePush = new PelvadorLiveApi(PelvadorLiveApi.LiveCreateType.kLivePublish.getValue());
                }
            }
        }
        return mNativeLivePush;
    }

    /**
     * Same pattern as getPushInstance, but it uses its own field, so the player is a separate
     * object with its own native object; both getters share one class lock.
     */
    public static PelvadorLiveApi getPlayInstance(){
        if (mNativeLivePlayer == null) {
            synchronized (PelvadorLiveApi.class) {
                if (mNativeLivePlayer == null) {
                    mNativeLivePlayer = new PelvadorLiveApi(PelvadorLiveApi.LiveCreateType.kLivePlayer.getValue());
                }
            }
        }
        return mNativeLivePlayer;
    }

    public PelvadorLiveApi(int nType)
    {
        super();
        // The native object is created before the constructor returns; the getters pass
        // LiveCreateType values as nType.
        CreateVinnyLive(nType);
    }

    private PelvadorLiveApi()
    {

    }

    /**
     * Releases the native object when the collector reclaims this instance; the two shared
     * instances stay reachable through their static fields, so theirs are not released this way.
     */
    @Override
    protected void finalize() throws Throwable {
        DestoryVinnyLive();
        super.finalize();
    }

    /**
     * Native methods implemented by the 'PelvadorLiveApi' native library.
     */
    //[-------------------------Basic-------------------------]
    public static native String GetMCSDKVersion();
    /**
     * Private and called only from the public constructor; DestoryVinnyLive is public and is also
     * called from finalize.
     */
    private native void CreateVinnyLive(int nType);
    public native void DestoryVinnyLive();
    public static native void EnableDebug(boolean bEnable);
    public static native String TokenTransition(String strRtmpurl);
    public static native void SwapYV122YuvPlanar(byte[] pYv12, byte[] pYuvplanar, int width, int height);
    public static native void SwapNV212SemiPlanar(byte[] pNv21, byte[] pNv12, int width, int height);
    public static native void SwapNV212YuvPlanar(byte[] pNv21, byte[] pYuv, int width, int height);
    public static native void SwapYV122SemiPlanar(byte[] pYv12, byte[] pNv12, int width, int height);
    public static native void ConvertARGB8888ToYUV420SP(byte [] pARGB, byte[] pYUV420SP, int width, int height);
    public static native void ConvertRGBA8888ToYUV420SP(byte [] pRGBA, byte[] pYUV420SP, int width, int height);
    public static native void ConvertABGR8888ToYUV420SP(byte [] pABGR, byte[] pYUV420SP, int width, int height);
    public static native void ConvertABGRPlaneToData(byte []pABGRPlane, byte []pABGR, int width, int height, int stride, int rowpadding);
    public static native void GLReadPixels(int x, int y, int width, int height, int pixel_format, int frame_format);
    public static native void RGBARotate(byte [] srcRGBA, byte [] dstRGBA, int width, int height, int angle);
    public static native void YUV420spRotate90(byte [] srcYUV420sp, byte[] dstYUV420sp, int srcWidth, int srcHeight, int degrees);
    public static native void YUV420spToRBGA(byte [] srcYUV420sp, byte[] dstRBGA, int width, int height);

    //[-------------------------Player-------------------------]
    public native int SetMonitorLogParam(String strAppKey);
    public native int StartRecv(String strUrl);
    public native int StartPublish(String strUrl);
    public native int GetRealityBufferTime();

    public native int OpenNoiseCancelling(boolean bNCancelling);
    public native int AddPushObs(Object obj);
    public native int AddPlayerObs(Object obj);
    public native int SetParam(String key_param, int value_param);
    public native int StopPublish();
    public native int StopRecv();
    public native int SetVolumeAmplificateSize(float level);

    /**
     * The Ms variants take a caller-supplied timestamp parameter ms, while PushAudioData and
     * PushVideoData below take none.
     */
    public native int PushAudioDataMs(byte[] data /*PCM(S16LE) */, int data_size, long ms);
    public native int PushVideoDataMs(byte[] data /*yuv420sp*/, int data_size, long ms);
    public native int PushAACData(byte[] buffer, int buffer_size, long ms);
    public native int PushH264Data(byte[] buffer, int buffer_size, int IDR, long ms);

    public native int PushAudioData(byte[] data /*PCM(S16LE) */, int data_size);
    public native int PushVideoData(byte[] data /*yuv420sp*/, int data_size);
    public native int  PushAACDataTs(byte[] buffer, int buffer_size, int iFormat, long Pts);
    public native int  PushH264DataTs(byte[] buffer, int buffer_size, int FrameType, long Pts);


    /**
     * I, P and B are derived from GOP, so changing GOP to 5 would make them 4, 5 and 6 while
     * FRAME_TYPE_HEAD stays 0.
     */
    public static final int GOP = 4;
    public static final int FRAME_TYPE_HEAD = 0;
    public static final int FRAME_TYPE_I = FRAME_TYPE_HEAD + GOP  -1;//3
    public static final int FRAME_TYPE_P = FRAME_TYPE_I + 1;//4
    public static final int FRAME_TYPE_B = FRAME_TYPE_P + 1;//5

}
