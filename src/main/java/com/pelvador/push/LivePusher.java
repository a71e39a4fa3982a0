/*
 * Drives one live publish session. It wires audio and video capture callbacks to the native push
 * API and, in hardware mode, feeds video through a surface-based H.264 encoder. It also turns
 * native events into state changes, errors and events for a VHPlayerListener. start launches the
 * captures, passes the config string to the native side and begins publishing; captured data is
 * dropped until the native side reports a successful connect. Native events are relayed through a
 * main-looper Handler, so connect and error handling, including any pause they trigger, run on the
 * main thread. pause keeps the URL for resume, stop clears it, and release frees the captures,
 * encoder and observer.
 */
package com.pelvador.push;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.pelvador.jni.PelvadorLiveApi;
import com.pelvador.jni.PelvadorLiveObs;
import com.pelvador.jni.VideoInfo;
import com.pelvador.player.Constants;
import com.pelvador.player.VHPlayerListener;
import com.pelvador.push.coder.HardEncoderInterface;
import com.pelvador.push.coder.SurfaceHardEncoder;
import com.pelvador.push.listener.OnDataReceivedListener;

public class LivePusher implements IVHLivePusher {
    private static final String TAG = "LivePusher";
    private IVHCapture mAudioCapture;
    private IVHCapture mVideoCapture;
    protected Handler mDispatcher;
    private HardEncoderInterface mSurfaceHardEncoder;
    /**
     * Set to START as soon as start requests publishing, but listeners are told about START only
     * when the connect event arrives.
     */
    private Constants.State mState = Constants.State.IDLE;

    //推流地址
    private String mUrl;
    private String mLog;
    //推流参数
    private String mConfigParam = "";
    //推流api
    private PelvadorLiveApi mApi;
    //推流状态回调
    private PelvadorLiveObs mObs;

    /**
     * 1 means video goes through the hardware surface encoder and audio is pushed as AAC; any
     * other value pushes raw captured frames.
     */
    private int encodeType = 0;
    protected VHPlayerListener mListener;
    /**
     * Gate for both capture callbacks: set only by a successful connect event and cleared on
     * errors and pause, so frames captured while connecting are discarded.
     */
    private boolean mIsConnected = false;

    public LivePusher(IVHCapture videoCapture, IVHCapture audioCapture, VHLivePushConfig config) {
        // Bitrates up to 2000 are read as kilobits per second and turned into bits per second, so
        // 800 becomes 800000 while 1500000 is left as is. The config object itself is changed,
        // before toString and before the captures and encoder read it.
        if (config.videoBitrate <= 2000) {
            config.videoBitrate *= 1000;
        }
        mConfigParam = config.toString();
        mAudioCapture = audioCapture;
        mVideoCapture = videoCapture;
        mApi = PelvadorLiveApi.getPushInstance();
        mObs = new PelvadorLiveObs(new VHApiEventCallback());
        mApi.AddPushObs(mObs);
        //用于处理推流api回调事件
        mDispatcher = new Handler(Looper.getMainLooper(), new OpenHandlerCallback());

        if (mAudioCapture != null) {
            mAudioCapture.setOnDataReceivedListener(new OnDataReceivedListener() {
                @Override
                public void onData(byte[] data, long pts) {
                    if (!mIsConnected) return;
                    // encodeType is read at call time, so the value assigned further below is the
                    // one used even though this listener is registered first.
                    if (encodeType == 1) {
                        mApi.PushAACData(data, data.length, pts);
                    } else {
                        mApi.PushAudioDataMs(data, data.length, pts);
                    }
                }
            });
            mAudioCapture.init(config);
        }
        if (mVideoCapture != null) {
            mVideoCapture.setOnDataReceivedListener(new OnDataReceivedListener() {
                @Override
                public void onData(byte[] data, long pts) {
                    if (!mIsConnected) return;
                    // In hardware mode the encoder's input surface supplies video, so these raw
                    // frames are skipped.
                    if (encodeType != 1)
                        mApi.PushVideoDataMs(data, data.length, pts);
                }
            });
            mVideoCapture.init(config);
        }

        encodeType = config.encodeType;
        if (encodeType == 1) {
            mSurfaceHardEncoder = new SurfaceHardEncoder();
            mSurfaceHardEncoder.setOnEncodedListener(new HardEncoderInterface.OnEncodedListener() {
                @Override
                public void onSample(byte[] buf, int size, long pts) {
                    mApi.PushH264Data(buf, buf.length, size, pts);
                }
            });
            // Any screenOri other than 0 passes the config height as the encoder width and the
            // config width as its height.
            if (config.screenOri == 0) {
                mSurfaceHardEncoder.init(config.getVideoWidth(), config.getVideoHeight(), config.videoFrameRate, config.videoBitrate, config.getGop());
            } else {
                mSurfaceHardEncoder.init(config.getVideoHeight(), config.getVideoWidth(), config.videoFrameRate, config.videoBitrate, config.getGop());
            }
        }
    }


    class VHApiEventCallback implements PelvadorLiveObs.LiveCallback {
        @Override
        public void notifyEvent(int what, String msg) {
            // The event code and text are packed into a Message and posted, so OpenHandlerCallback
            // handles them on the main looper thread rather than the calling thread.
            Message message = new Message();
            message.what = what;
            message.obj = msg;
            mDispatcher.sendMessage(message);
        }

        /**
         * The pusher uses only notifyEvent; the data and decode hooks do nothing and return 0 or
         * null.
         */
        @Override
        public void notifyVideoData(byte[] data, int length, int type) {

        }

        @Override
        public int notifyAudioData(byte[] buffer, int length) {

            return 0;
        }

        @Override
        public void onHardDecodeVideoData(byte[] buffer, int width, int height, int format, long time) {

        }

        @Override
        public VideoInfo insertHardDecodedData() {
            return null;
        }
    }

    class OpenHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            String data = (String) msg.obj;
            switch (msg.what) {
                // On connect the data gate opens and the hardware encoder starts; its input
                // surface is then handed to the video capture, which must be an IVHVideoCapture in
                // hardware mode.
                case PelvadorLiveObs.OK_PublishConnect:
                    mIsConnected = true;
                    mState = Constants.State.START;
                    changeState(mState);
                    if (mSurfaceHardEncoder != null && encodeType == 1) {
                        mSurfaceHardEncoder.start();
                        ((IVHVideoCapture) mVideoCapture).setEncSurface(mSurfaceHardEncoder.getInputSurface());
                    }
                    //连接成功
                    break;
                // Each failure closes the data gate and reports error type 1 with its own code (-1
                // for connect, 3 for parameters, 2 for send). It then pauses, which stops
                // publishing and capture and reports STOP.
                case PelvadorLiveObs.ERROR_PublishConnect://连接服务器失败
                    mIsConnected = false;
                    sendError(1, -1, "连接服务器失败！");
                    pause();
                    break;
                case PelvadorLiveObs.ERROR_Param://参数设置有误
                    mIsConnected = false;
                    sendError(1, 3, "参数设置有误!");
                    pause();
                    break;
                case PelvadorLiveObs.ERROR_Send://发送数据失败
                    mIsConnected = false;
                    sendError(1, 2, "发送数据失败！");
                    pause();
                    break;
                // Speed info forwards the native message string as event 4; blocked and recovered
                // network become events 5 and 6 with fixed text.
                case PelvadorLiveObs.INFO_Speed_Upload:
                    sendEvent(4, data);
                    break;
                case PelvadorLiveObs.Upload_Network_Exception:
                    sendEvent(5, "网络阻塞");
                    break;
                case PelvadorLiveObs.Upload_Network_OK:
                    sendEvent(6, "网络恢复");
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well; this Handler is
            // built with only a callback, so nothing more happens.
            return false;
        }
    }

    @Override
    public Constants.State getState() {
        return mState;
    }

    @Override
    public void start(String url) {
        // A null or empty URL is ignored without any error report.
        if (TextUtils.isEmpty(url)) return;
        mUrl = url;
        if (mVideoCapture != null) {
            // Captures report success as -1, and any other value is passed on as the error code.
            // Video starts first, so an audio failure stops the running video capture before
            // reporting.
            int r = mVideoCapture.startCapture();
            if (r != -1) {
                sendError(2, r, "视频采集启动失败！");
                return;
            }
        }
        if (mAudioCapture != null) {
            int r = mAudioCapture.startCapture();
            if (r != -1) {
                if (mVideoCapture != null) {
                    mVideoCapture.stopCapture();
                }
                sendError(3, r, "音频采集启动失败");
                return;
            }
        }
        // A nonzero SetParam result stops both captures and reports error type 2 with code 3.
        if (0 != mApi.SetParam(mConfigParam, PelvadorLiveApi.LiveCreateType.kLivePublish.getValue())) {
            if (mVideoCapture != null) {
                mVideoCapture.stopCapture();
            }
            if (mAudioCapture != null) {
                mAudioCapture.stopCapture();
            }
            sendError(2, 3, "直播参数有误");
            return;
        }
        if (null != mLog) {
            mApi.SetMonitorLogParam(mLog);
        }
        // StartPublish only begins connecting; OK_PublishConnect or an error arrives later through
        // the dispatcher.
        mApi.StartPublish(url);
        mState = Constants.State.START;
    }

    @Override
    public void stop() {
        // Clearing the URL makes resumeAble false, so resume does nothing after stop.
        pause();
        mUrl = "";
    }

    @Override
    public void pause() {
        // The gate is closed first so capture callbacks stop pushing into a publish that is being
        // stopped.
        mIsConnected = false;
        mApi.StopPublish();
        if (mVideoCapture != null) {
            mVideoCapture.stopCapture();
        }
        if (mAudioCapture != null) {
            mAudioCapture.stopCapture();
        }
        // Only hardware mode creates an encoder, so the same encodeType check guards its use here
        // and in release.
        if (encodeType == 1) {
            mSurfaceHardEncoder.stop();
        }
        mState = Constants.State.STOP;
        changeState(mState);
    }

    @Override
    public void resume() {
        // Resuming reruns the whole start sequence with the saved URL, restarting both captures.
        if (resumeAble()) start(mUrl);
    }

    public boolean resumeAble() {
        return !TextUtils.isEmpty(mUrl);
    }

    @Override
    public void release() {
        // Only a START state triggers stop here; after pause the state is already STOP, so the
        // captures are only released.
        if (mState == Constants.State.START) {
            stop();
        }
        if (mVideoCapture != null) {
            mVideoCapture.releaseCapture();
        }
        if (mAudioCapture != null) {
            mAudioCapture.releaseCapture();
        }
        if (encodeType == 1) {
            mSurfaceHardEncoder.release();
        }
        if (mObs != null) {
            mObs.release();
        }
        mState = Constants.State.END;
    }

    /**
     * Applied on the next start, just before StartPublish.
     */
    public void setLogParam(String logParam) {
        mLog = logParam;
    }

    @Override
    public void setListener(VHPlayerListener listener) {
        mListener = listener;
    }

    protected void sendError(int errorType, int code, String err) {
        if (mListener != null) mListener.onError(errorType, code, err);
    }

    protected void sendEvent(int eventType, String msg) {
        if (mListener != null) mListener.onEvent(eventType, msg);
    }

    protected void changeState(Constants.State type) {
        if (mListener != null) mListener.onStateChanged(type);
    }

    /**
     * These pass straight through to the native API and return -1 when there is no API instance.
     */
    public int pushAACDataTs(byte[] data, int length, int profile, long ts) {
        return mApi != null ? mApi.PushAACDataTs(data, length, profile, ts) : -1;
    }

    public int pushH264DataTs(byte[] data, int length, int type, long ts) {
        return mApi != null ? mApi.PushH264DataTs(data, length, type, ts) : -1;
    }

    public int setVolumeAmplificateSize(float size) {
        return mApi != null ? mApi.SetVolumeAmplificateSize(size) : -1;
    }

    public int openNoiseCancelling(boolean enable) {
        return mApi != null ? mApi.OpenNoiseCancelling(enable) : -1;
    }
}
