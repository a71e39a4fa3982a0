/*
 * init only builds the MediaFormat; start creates and configures the codec, takes its input
 * surface, starts it and launches a drain thread. The producer draws frames into getInputSurface.
 * The thread polls for output and hands each non-empty buffer to the listener with a key/config
 * flag and a millisecond time. stop clears the flag, joins the thread, and then releases the codec
 * and surface. init must precede start because configure uses mFormat.
 */
package com.pelvador.push.coder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/** MediaCodec H.264 硬编码，输入为 Surface，输出帧交给 OnEncodedListener */
public class SurfaceHardEncoder implements HardEncoderInterface {
    private static final String TAG = "SurfaceHardEncoder";
    private MediaFormat mFormat;
    private MediaCodec mCodec;
    private Surface mSurface;
    private OnEncodedListener mListener;
    private Thread mThread;
    /**
     * Volatile so the drain loop sees the false set by stop.
     */
    private volatile boolean mRunning;

    @Override
    public void setOnEncodedListener(OnEncodedListener listener) {
        mListener = listener;
    }

    @Override
    public void init(int width, int height, int frameRate, int bitrate, int gop) {
        mFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // Surface input requires this colour format; createInputSurface depends on it.
        mFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // MediaFormat reads KEY_BIT_RATE as bits per second.
        mFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        mFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // KEY_I_FRAME_INTERVAL is in seconds, so a gop of 4 asks for a key frame every 4 seconds.
        mFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, gop);
    }

    @Override
    public void start() {
        // A repeated start while running is ignored.
        if (mRunning) return;
        try {
            mCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            Log.e(TAG, "create encoder failed", e);
            // mRunning stays false after this failure, so a later stop does nothing.
            return;
        }
        mCodec.configure(mFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires createInputSurface after configure and before start.
        mSurface = mCodec.createInputSurface();
        mCodec.start();
        mRunning = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                drain();
            }
        }, TAG);
        mThread.start();
    }

    private void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (mRunning) {
            // A 10 ms timeout lets the loop recheck mRunning regularly.
            int index = mCodec.dequeueOutputBuffer(info, 10000);
            // Negative indices (try-again, format or buffer changes) carry no data and are
            // skipped.
            if (index < 0) continue;
            ByteBuffer out = mCodec.getOutputBuffer(index);
            byte[] data = new byte[info.size];
            out.position(info.offset);
            out.get(data);
            // Key frames and codec config (SPS/PPS) are both marked 1, so a receiver can treat
            // either as a starting point.
            int idr = (info.flags & (MediaCodec.BUFFER_FLAG_KEY_FRAME | MediaCodec.BUFFER_FLAG_CODEC_CONFIG)) != 0 ? 1 : 0;
            if (mListener != null && info.size > 0) mListener.onSample(data, idr, info.presentationTimeUs / 1000);
            mCodec.releaseOutputBuffer(index, false);
        }
    }

    @Override
    public Surface getInputSurface() {
        return mSurface;
    }

    @Override
    public void stop() {
        if (!mRunning) return;
        mRunning = false;
        try {
            // The join must finish before stop so the drain thread never calls a stopped codec.
            mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mCodec.stop();
        mCodec.release();
        mCodec = null;
        // The input surface is released after the codec that created it.
        if (mSurface != null) mSurface.release();
        mSurface = null;
    }

    @Override
    public void release() {
        // The same as stop; mFormat is kept, so start can be called again.
        stop();
    }
}
