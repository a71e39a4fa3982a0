/*
 * Receives streaming callbacks on the Java side and relays them to the one LiveCallback given at
 * construction. onEvent sends HTTPS_REQUEST_MSG to HttpRequest's background GET queue and forwards
 * every other event id. The raw audio, raw video and hardware-decode methods pass their data
 * straight through. With a null callback nothing is forwarded and each method returns its fixed
 * fallback. The int constants name the event ids, grouped under banners by the PelvadorLiveApi
 * registration they belong to.
 */
package com.pelvador.jni;

import android.util.Log;

public class PelvadorLiveObs {

    private static final String TAG = "LiveObs";

    /**
     * Ids 0 through 22 reach notifyEvent unchanged as nID when they come through onEvent.
     */
    public static final int OK_PublishConnect = 0;
    public static final int ERROR_PublishConnect = 1;
    public static final int OK_WatchConnect = 2;
    public static final int ERROR_WatchConnect = 3;
    public static final int StartBuffering 	= 4 ;
    public static final int StopBuffering 	= 5 ;
    public static final int ERROR_Param 		= 6 ;
    public static final int ERROR_Recv 		= 7 ;
    public static final int ERROR_Send 		= 8 ;
    public static final int INFO_Speed_Upload = 9 ;
    public static final int INFO_Speed_Download 	= 10 ;
    public static final int INFO_NetWork_Status 	= 11 ;
    public static final int INFO_Decoded_Video 	= 12 ;
    public static final int INFO_Decoded_Audio 	= 13 ;
    public static final int Upload_Network_Exception 	= 14 ;
    public static final int Upload_Network_OK 	= 15 ;
    public static final int CDN_Start_Switch   = 16;
    public static final int Recv_Stream_Type   = 17;
    public static final int VIDEO_QUEUE_FULL = 18;
    public static final int AUDIO_QUEUE_FULL = 19;
    public static final int VIDEO_ENCODE_BUSY = 20;
    public static final int VIDEO_ENCODE_OK = 21;
    public static final int RECONNECTING = 22; //player & publisher 重连的状态。


    /**
     * 回调接口
     */
    public interface LiveCallback {
        void notifyEvent(final int nID, final String desc);

        void notifyVideoData(final byte[] buffer, final int data_size, final int format);

        int notifyAudioData(byte[] data, int datasie);


        /**
         * 硬解码数据回调
         * @param data
         * @param size
         * @param dropCount
         * @param decode_fps
         * @param timestamp 当前时间戳MS
         */
        public void onHardDecodeVideoData(byte[] data, int size, int dropCount, int decode_fps, long timestamp);

        /**
         * 插入硬解码的数据
         * @return VideoInfo
         */
        public VideoInfo insertHardDecodedData();
    }

    /**
     * May be null; every relay method checks it before use, so with no callback events and data
     * are silently dropped.
     */
    private LiveCallback mObserver = null;
    public PelvadorLiveObs(LiveCallback call){
        mObserver = call;
    }
    public void release(){
    }

    // Event 202 carries a URL that is requested in the background instead of being forwarded.
    public void onEvent(final int nID, final String desc ) {
        // Event 202 never reaches notifyEvent; desc is logged and then used as the URL, so a
        // malformed value only shows up as a stack trace on the executor thread.
        if (nID == HTTPS_REQUEST_MSG) {
            Log.d(TAG, desc);
            HttpRequest.httpGetAsyncRequest(desc);
        }
        else {
            if(mObserver != null){
                mObserver.notifyEvent(nID, desc);
            }
        }
    }
    /**
     * The reserved argument is dropped; only buffer, data_size and format reach notifyVideoData.
     */
    public void onRawVideo(final byte[] buffer, int reserved, final int data_size, final int format) {
        if(mObserver != null){
            mObserver.notifyVideoData(buffer, data_size, format);
        }
    }
    public int onRawAudio(final byte[] buffer, int data_size) {
        if(mObserver != null){
            return mObserver.notifyAudioData(buffer, data_size);
        }
        // -1 means only that no callback is set; otherwise the callback's own return value passes
        // through.
        return -1;
    }

    /**
     * 硬解码 放数据
     * @param pbuffer
     * @param size
     * @param dropCount
     * @param count
     * @param ts 时间戳MS
     */
    public int onHWDecodeVideo(byte[] pbuffer, int size, int dropCount, int count, long ts){
        // count is passed in the decode_fps position; 1 is returned whether or not a callback
        // exists.
        if(mObserver != null){
            mObserver.onHardDecodeVideoData(pbuffer, size, dropCount, count, ts);
        }
        return 1; //默认成功
    }

    //获取数据
    public Object getHWDecodeVideo() {
        // Declared as Object, but with a callback it is the callback's VideoInfo, and null without
        // one.
        if(mObserver != null){
            return mObserver.insertHardDecodedData();
        }
        return null;
    }

    /*****************--------------PelvadorLiveApi.AddPlayerObs() / AddPushObs()-------------****************************************/
    public static final int AUDIO_RECORD_INIT_ERROR = 101; //录音设备打开错误
    /**
     * 101 is also the value of AUDIO_RECORD_INIT_ERROR, so a handler that switches on the number
     * sees both as the same id.
     */
    public static final int HWDecoder_Video_Init = 101;
    public static final int HWDecoder_Video_Destory = 102;

    /*****************--------------PelvadorLiveApi.AddPlayerObs()-------------****************************************/
    public static final int DEMUX_METADATA_SUCCESS              = 201;
    public static final int HTTPS_REQUEST_MSG                   = 202;
    /**
     * 23 continues the 0–22 sequence rather than the 2xx range of this banner; onEvent forwards it
     * like any other id.
     */
    public static final int ONCUEPOINT_AMF_MSG                  = 23;

}
