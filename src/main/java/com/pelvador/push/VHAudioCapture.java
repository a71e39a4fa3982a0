/*
 * startCapture opens the recorder and, when encodeType is 1, the AAC encoder. It then starts a
 * thread that runs record until stopCapture clears mRunning and joins that thread. Recorder and
 * encoder are released only after the join, so the loop never uses a released object. In raw mode
 * each read is copied and handed on. In AAC mode each read is fed to the encoder, and every output
 * already ready is drained without waiting. The listener is called on the capture thread. init
 * must run before startCapture for its encodeType to apply.
 */
package com.pelvador.push;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import com.pelvador.push.listener.OnDataReceivedListener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 麦克风采集：44.1kHz 单声道 PCM(S16LE)，每帧 1024 个采样；encodeType 为 1 时经 MediaCodec 编成 AAC。
 * 每帧连同采集时间(ms)交给 OnDataReceivedListener。
 */
public class VHAudioCapture implements IVHCapture {
    private static final String TAG = "VHAudioCapture";
    private static final int SAMPLE_RATE = 44100;
    /**
     * 1024 samples times 2 bytes for mono 16-bit PCM.
     */
    private static final int FRAME_BYTES = 2048;
    public static final int ERROR_RECORDER_START_FAILED = 2;

    private OnDataReceivedListener listener;
    private int encodeType = 1;
    private AudioRecord mRecord;
    private MediaCodec mEncoder;
    private Thread mThread;
    /**
     * Volatile so the capture loop sees the false written by stopCapture.
     */
    private volatile boolean mRunning;

    @Override
    public void init(VHLivePushConfig config) {
        encodeType = config.encodeType;
    }

    @Override
    public int startCapture() {
        // A second start while running reports success and opens nothing new.
        if (mRunning) return -1;
        int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(min, FRAME_BYTES * 2));
        // The log message points to a missing microphone permission as the usual reason; nothing
        // is started and the error code is returned.
        if (mRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "audio record init failed,please check microphone permission");
            mRecord.release();
            return ERROR_RECORDER_START_FAILED;
        }
        if (encodeType == 1) {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            // 64000 bits per second for mono AAC-LC.
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            try {
                // If no AAC encoder can be created, the recorder is released and no thread starts.
                mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            } catch (IOException e) {
                mRecord.release();
                return ERROR_RECORDER_START_FAILED;
            }
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mEncoder.start();
        }
        // Recording begins only after the encoder is running, so the first read already has
        // somewhere to go.
        mRecord.startRecording();
        // Set before the thread starts so the loop does not exit on its first check.
        mRunning = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, TAG);
        mThread.start();
        return -1;
    }

    private void record() {
        byte[] pcm = new byte[FRAME_BYTES];
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (mRunning) {
            // Blocks until up to 2048 bytes arrive; zero or negative results (error codes) are
            // skipped and the read is retried.
            int n = mRecord.read(pcm, 0, pcm.length);
            if (n <= 0) continue;
            // Wall-clock time when the read returns, used as the frame time.
            long pts = System.currentTimeMillis();
            if (mEncoder == null) {
                // Copied because pcm is overwritten by the next read.
                if (listener != null) listener.onData(Arrays.copyOf(pcm, n), pts);
                continue;
            }
            // 按编码器输入缓冲的大小分段送入
            for (int off = 0, len; off < n; off += len) {
                // Waits at most 10 ms (10000 µs) for an input buffer; if none is free, the rest of
                // this read is dropped.
                int in = mEncoder.dequeueInputBuffer(10000);
                if (in < 0) break;
                ByteBuffer buf = mEncoder.getInputBuffer(in);
                buf.clear();
                len = Math.min(buf.remaining(), n - off);
                buf.put(pcm, off, len);
                // Each chunk's time is offset by its position: off bytes are off/2 samples, which
                // is off*500/44100 ms, and the total is converted to µs. Example: off 1024 gives
                // 512000/44100 = 11 ms after pts.
                mEncoder.queueInputBuffer(in, 0, len, (pts + off * 500L / SAMPLE_RATE) * 1000, 0);
            }
            int out;
            // A timeout of 0 drains only outputs already available; any negative result, including
            // format-changed, ends this drain until the next read.
            while ((out = mEncoder.dequeueOutputBuffer(info, 0)) >= 0) {
                ByteBuffer buf = mEncoder.getOutputBuffer(out);
                byte[] aac = new byte[info.size];
                buf.position(info.offset);
                buf.get(aac);
                // Outputs are not filtered by flags, so a codec-config buffer reaches the listener
                // like a frame; the time goes back from µs to ms.
                if (listener != null && info.size > 0) listener.onData(aac, info.presentationTimeUs / 1000);
                mEncoder.releaseOutputBuffer(out, false);
            }
        }
    }

    @Override
    public int stopCapture() {
        if (!mRunning) return -1;
        mRunning = false;
        try {
            // Joining first guarantees the loop has left read and the encoder calls before they
            // are stopped and released.
            mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mRecord.stop();
        mRecord.release();
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        return -1;
    }

    @Override
    public int releaseCapture() {
        // Releasing is the same as stopping, so the object can be started again afterwards.
        return stopCapture();
    }

    @Override
    public void setOnDataReceivedListener(OnDataReceivedListener lis) {
        listener = lis;
    }

    @Override
    public boolean setEnable(boolean enable) {
        return false;
    }
}
