/*
 * Wraps an inner VideoView in a frame layout, adding an optional watermark image over it and a
 * one-shot capture of the next played frame. Player calls such as init, play, isReady, setDrawMode
 * and release are forwarded to the inner VideoView. A screenshot request only sets a flag and
 * stores the callback. The next play call posts a task to the view's UI thread that converts that
 * frame to a Bitmap and hands it to the callback, then clears the flag. Watermark placement lives
 * in one LayoutParams object; its setters update it and reapply it once the ImageView exists.
 */
package com.pelvador.player.stream.play.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelvador.jni.PelvadorLiveApi;
import com.pelvador.player.stream.play.IVHVideoPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class VHVideoPlayerView extends FrameLayout implements IVHVideoPlayer {
    private VideoView videoView;
    //水印控件
    private ImageView waterMark;
    //水印布局默认参数
    private LayoutParams markParams;
    //是否开始截图
    private boolean screenShot;
    //截图回调
    private ScreenShotCallback callback;
    public VHVideoPlayerView(Context context) {
        super(context);
        initView();
    }

    public VHVideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VHVideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView(){
        //创建videoview用于观看画面
        videoView=new VideoView(getContext());
        // The video is added first, so the watermark view added later is drawn on top of it.
        videoView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        addView(videoView);
        //初始化水印参数
        markParams=new LayoutParams(200,80);
        markParams.topMargin=40;
        markParams.bottomMargin=40;
        markParams.leftMargin=60;
        markParams.rightMargin=60;
    }

    /**
     * 设置水印
     * @param wm
     */
    public void setWaterMark(Drawable wm){
        if (wm!=null){
            // The ImageView is created on the first non-null drawable and reused afterwards; it
            // shares markParams, so earlier gravity and margin changes already apply.
            if (waterMark==null){
                waterMark=new ImageView(getContext());
                waterMark.setLayoutParams(markParams);
                waterMark.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                addView(waterMark);
            }
            waterMark.setImageDrawable(wm);
            waterMark.setVisibility(VISIBLE);
        }else {
            // A null drawable hides the watermark but keeps the view, so a later non-null drawable
            // shows it again.
            if (waterMark!=null)
                waterMark.setVisibility(GONE);
        }
    }

    /**
     * 设置水印位置
     * @param gravity
     */
    public void setWaterMarkGravity(int gravity){
        // markParams is the same object the ImageView holds, so setLayoutParams is called again to
        // make the new gravity take effect in layout.
        markParams.gravity=gravity;
        if (waterMark!=null)
            waterMark.setLayoutParams(markParams);
    }

    /**
     * 设置水印与边界值
     * @param left 左边距
     * @param top 顶边距
     * @param right 右边距
     * @param bottom 底边距
     */
    public void setWaterMarkMargin(int left,int top,int right,int bottom){
        markParams.leftMargin=left;
        markParams.topMargin=top;
        markParams.rightMargin=right;
        markParams.bottomMargin=bottom;
        if (waterMark!=null)
            waterMark.setLayoutParams(markParams);

    }

    /**
     * 设置水印内边距
     * @param left 左边距
     * @param top 顶边距
     * @param right 右边距
     * @param bottom 底边距
     */
    public void setWaterMarkPadding(int left,int top,int right,int bottom){
        // Padding set before any watermark exists is not stored and is lost.
        if (waterMark!=null)
            waterMark.setPadding(left,top,right,bottom);
    }
    /**
     * 获取水印
     * @return
     */
    public Drawable getWaterMark(){
        return waterMark!=null?waterMark.getDrawable():null;
    }

    /**
     * 获取VideoView
     * @return
     */
    public VideoView getVideoView(){
        return videoView;
    }

    @Override
    public boolean init(int w, int h) {
         return videoView.init(w,h);
    }

    @Override
    public void play(final byte[] data, final int w, final int h) {
        //截屏
        if (screenShot) {
            // The frame array is captured by the posted task, so the caller must not reuse that
            // buffer before the conversion runs on the handler thread. While the view is detached
            // the task waits until it is attached again.
            post(new Runnable() {
                @Override
                public void run() {
                    if (callback!=null)
                        callback.screenBack(saveYUV420ToBitmap(data,w,h));
                }
            });
            // Cleared right after posting, so only this one frame is captured and a new
            // takeVideoScreenshot call can arm the next capture.
            screenShot=false;
        }
        // The frame is always drawn, whether or not a screenshot was taken from it.
        videoView.play(data,w,h);
    }

    /**
     * 截屏
     * @param callback
     */
    public void takeVideoScreenshot(ScreenShotCallback callback){
        // While a capture is pending, a new request is ignored and its callback is not stored.
        if (screenShot) return;
        this.callback=callback;
        this.screenShot = true;
    }
    private class ScreenShotThread extends Thread{
        private byte[] data;
        int w,h;
        public ScreenShotThread(byte[] data,int w,int h){
            this.data = data;
            this.w=w;
            this.h=h;
        }
        @Override
        public void run() {
            super.run();
            // Converts the frame on this worker thread, then posts the Bitmap to the view's
            // handler so the callback runs on the UI thread.
            final Bitmap bitmap=saveYUV420ToBitmap(data,w,h);
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (callback!=null)
                        callback.screenBack(bitmap);
                }
            });
        }
    }

    /**
     * 回调接口
     */
    public interface ScreenShotCallback{
        void screenBack(Bitmap bitmap);
    }

    /**
     * 将 YV12 数据转换并保存为 Bitmap
     *
     * @param data
     * @param width
     * @param height
     */
    private Bitmap saveYUV420ToBitmap(byte[] data, int width, int height) {

        // NV21 uses the same 12 bits per pixel as YV12, so the output matches the input length,
        // e.g. 640x480 gives 460800 bytes.
        byte[] datanv21= new byte[data.length];
        // The native call must fill datanv21 in the NV21 layout that YuvImage is told to read.
        PelvadorLiveApi.SwapYV122SemiPlanar(data, datanv21, width, height);
        YuvImage newImage = new YuvImage(datanv21, ImageFormat.NV21, width, height,
                null);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // YuvImage can only produce JPEG, so the full frame is encoded at quality 100 and decoded
        // back into a Bitmap.
        newImage.compressToJpeg(
                new Rect(0, 0, width,  height), 100,
                outputStream);
        Bitmap frame;
        final byte[] byteArray = outputStream.toByteArray();
        frame = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        try {
            // The stream is closed only after its bytes have been copied out; an IOException is
            // just printed and the decoded frame is still returned.
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return frame;
    }
    @Override
    public boolean isReady() {
        return videoView.isReady();
    }

    @Override
    public void setDrawMode(int drawMode) {
        videoView.setDrawMode(drawMode);
    }


    @Override
    public void release() {
        videoView.release();
    }

    /**
     * 设置视图是否准备好
     */
    public void setReady(boolean ready) {
        // Sets readiness directly on the inner VideoView, which isReady then reports.
        videoView.setReady(ready);
    }
}
