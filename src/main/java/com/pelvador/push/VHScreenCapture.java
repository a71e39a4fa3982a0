/*
 * Captures the screen through a MediaProjection into an ImageReader, converts each RGBA frame to
 * NV12 with native helpers, and hands frames to a listener at the configured frame rate. Two
 * threads share a three-slot CircleQueue. The reader callback runs on the Handler of the thread
 * that built this object; it converts frames and adds them to the queue. A separate push thread
 * takes queued frames and calls the listener with a wall-clock timestamp. startCapture starts the
 * push thread before creating the reader and the virtual display that feeds it, and stopCapture
 * releases those and joins the thread; success is returned as -1.
 */
package com.pelvador.push;

import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.util.Log;

import com.pelvador.jni.PelvadorLiveApi;
import com.pelvador.player.Constants;
import com.pelvador.push.listener.OnDataReceivedListener;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class VHScreenCapture implements IVHCapture {
    private final static String TAG = "VHScreenCapture";


    /**
     * Handler() binds to the looper of the constructing thread, so image callbacks run there.
     */
    private Handler mHandler;
    private MediaProjection mMediaProjection;
    private ImageReader mImgReader;
    private Thread captureThread;
    private Runnable captureTask;
    private AtomicBoolean mQuit = new AtomicBoolean(false);
    private AtomicBoolean mIsStart = new AtomicBoolean(false);
    private VirtualDisplay mVirtualDisplay = null;
    private byte[] inputData = null;
    /**
     * Padded copy of the reader buffer, allocated at the buffer's capacity on the first padded
     * frame and reused after that.
     */
    private byte[] bufferData = null;
    /**
     * 录屏得到的数据 传入outputData，从outputData获取YUV_YV12NV12(yuv420sp）
     */
    private byte[] outputData = null;
    /**
     * Separate from outputData: the push thread reads queued frames into it while the reader
     * callback keeps writing outputData.
     */
    private byte[] pushData = null;

    private int mWidth;
    private int mHeight;
    private int mFrameRate;
    private CircleQueue mCircleQueue = null;//线程共享数据，不加锁
    private OnDataReceivedListener listener;
    private Constants.State mStatus = Constants.State.IDLE;

    public VHScreenCapture(VHLivePushConfig config, MediaProjection mediaProjection) {
        mWidth = config.getVideoWidth();
        mHeight = config.getVideoHeight();
        mFrameRate = config.videoFrameRate;
        mMediaProjection = mediaProjection;
        mHandler = new Handler();
        // RGBA needs 4 bytes per pixel and NV12 needs 1.5, so 720 by 1280 gives 3686400 and
        // 1382400 bytes.
        inputData = new byte[mWidth * mHeight * 4];
        outputData = new byte[mWidth * mHeight * 3 / 2];
        pushData = new byte[mWidth * mHeight * 3 / 2];
        mCircleQueue = new CircleQueue(3);
        captureTask = new Runnable() {
            @Override
            public void run() {
                // Frame interval in milliseconds, one less than 1000/frameRate with integer
                // division: 25 fps gives 39 and 30 fps gives 32. The frame rate must be nonzero.
                long sleepTime = 1000 / mFrameRate - 1;
                long pushTime = 0, nowTime = 0;
                long targetTime = 0;
                long elapsedTime = 0;
                while (!mQuit.get()) {
                    nowTime = System.currentTimeMillis();
                    // targetTime grows by one interval per loop and elapsedTime by the real time
                    // since the previous loop, both skipped on the first pass. Sleeping their
                    // difference keeps the average pace on target even when a loop runs late; at
                    // 25 fps, if the second pass starts 2 ms after the first, the thread sleeps 37
                    // ms.
                    if (pushTime != 0) {
                        elapsedTime += (nowTime - pushTime);
                        targetTime += sleepTime;
                    }
                    // The listener is called only when the queue yields a frame; otherwise the
                    // loop still waits out the interval.
                    if (mCircleQueue.getCircleQueueItem(pushData)) {
                        if (listener != null) {
                            listener.onData(pushData, System.currentTimeMillis());
                        }
                    }
                    long freeTime = targetTime - elapsedTime;
                    if (freeTime > 0) {
                        try {
                            // An interrupt during sleep is only printed; the loop ends only
                            // through mQuit.
                            Thread.sleep(freeTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    pushTime = nowTime;
                }
            }
        };
        captureThread = new Thread(captureTask);
    }

    @Override
    public void init(VHLivePushConfig config) {

    }

    @Override
    public int startCapture() {
        // Returns -1 when the capture starts, 2 if it is already running and 1 after END.
        int result = -1;
        switch (mStatus) {
            case IDLE:
            case STOP:
                if (!mIsStart.get()) {
                    // A Thread can only be started once, so each start runs the push loop on a
                    // new one.
                    captureThread = new Thread(captureTask);
                    mQuit.set(false);
                    captureThread.start();
                    // The reader must exist before the virtual display, which renders into the
                    // reader's surface.
                    initImageReader();
                    createVirtualDisplay();

                    mIsStart.set(true);
                } else {
                    Log.e(TAG, "video capture start failed,please check camera permission");
                    result = 2;
                }
                break;
            case END:
                Log.e(TAG, "status error:videoCapture already released");
                result = 1;
                break;
        }
        return result;
    }

    @Override
    public int stopCapture() {
        // Stopping also releases the projection and reader; the quit flag ends the push loop after
        // its current iteration, which is waited for so a later start does not meet it.
        releaseCapture();
        mQuit.set(true);
        try {
            captureThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mIsStart.set(false);
        return -1;
    }

    @Override
    public int releaseCapture() {
        // The display is nulled, so a second call skips it; the projection and reader are stopped
        // and closed on each call.
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mMediaProjection != null) {
            mMediaProjection.stop();
        }
        if (mImgReader != null) {
            mImgReader.close();
        }
        return -1;
    }

    @Override
    public void setOnDataReceivedListener(OnDataReceivedListener lis) {
        listener = lis;
    }

    @Override
    public boolean setEnable(boolean enable) {
        return false;
    }

    private void initImageReader() {
        // RGBA_8888 at the configured size, with at most three images held at once.
        mImgReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 3);
        mImgReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                try {
                    // acquireLatestImage drops older pending frames, so a slow callback skips
                    // frames instead of falling behind.
                    Image image = mImgReader.acquireLatestImage();
                    if (image != null) {
                        Image.Plane[] plane = image.getPlanes();
                        if (plane[0].getBuffer() == null) {
                            return;
                        }
                        int width = mImgReader.getWidth();
                        int height = mImgReader.getHeight();
                        int pixelStride = plane[0].getPixelStride();
                        // A row stride can exceed the packed row length: at width 720 and 4 bytes
                        // per pixel a row is 2880 bytes, so a 2944-byte stride leaves 64 bytes of
                        // padding per row to strip.
                        int rowPadding = plane[0].getRowStride() - pixelStride * width;
                        ByteBuffer byteBuffer = plane[0].getBuffer();
                        int limit = byteBuffer.capacity();
                        // Padded buffers are copied whole into bufferData and the native helper
                        // packs them into inputData. Unpadded buffers are copied straight in, and
                        // that get reads exactly inputData.length bytes.
                        if (rowPadding > 0) {
                            if (bufferData == null) {
                                bufferData = new byte[limit];
                            }
                            byteBuffer.get(bufferData);
                            PelvadorLiveApi.ConvertABGRPlaneToData(bufferData, inputData, width, height, pixelStride, rowPadding);
                        } else {
                            byteBuffer.get(inputData);
                        }

                        PelvadorLiveApi.ConvertABGR8888ToYUV420SP(inputData,outputData,width,height);//mapping outputdata to NV12
                        mCircleQueue.add(outputData);
                        // Closing returns the image to the reader, which holds at most three.
                        image.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, mHandler);
    }

    /**
     * Mirrors the screen at the configured size into the reader's surface, with density 1 and no
     * callback, so initImageReader must run first.
     */
    private void createVirtualDisplay() {
        //创建虚拟显示器：1、可以理解为一个虚拟屏幕 获取屏幕帧 2、MediaProjection创建的虚拟区域被关闭释放前 任何其他的的MediaProjection不能起作用
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("VHScreenCapture-display",
                mWidth, mHeight, 1,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, mImgReader.getSurface(),
                null, null);
    }
}
