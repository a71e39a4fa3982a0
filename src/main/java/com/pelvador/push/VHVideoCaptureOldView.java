/*
 * Captures camera preview with the legacy Camera API and draws it through a VHFilterRenderer on a
 * GL surface, with push on or off driven by a small state machine. Surface creation opens the
 * camera and starts the preview, and surface destruction releases it, so the camera lives only
 * while the surface exists. init(config) must run while the state is IDLE to set the size and
 * frame rate; startCapture, stopCapture and releaseCapture then move mStatus between IDLE, START,
 * STOP and END. Touches drive pinch zoom, and setCameraDrawMode resizes the view inside its
 * parent.
 */
package com.pelvador.push;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelvador.player.Constants;
import com.pelvador.push.listener.OnDataReceivedListener;
import com.pelvador.push.renderer.VHFilterRenderer;
import com.pelvador.push.renderer.filter.VHBeautyFilter;
import com.pelvador.push.renderer.filter.VHImageFilter;
import com.pelvador.push.util.CGRectUtil;
import com.pelvador.push.util.CameraHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * CameraView，
 * 该view支持相机采集，预览，推流<br/>
 * 该view支持滤镜，美颜<br/>
 *
 * <p>
 *     1.支持渲染模式<br/>
 *     2.支持手势变焦<br/>
 *@see VHFilterRenderer#VHFilterRenderer(VHImageFilter)
 */

public class VHVideoCaptureOldView extends GLSurfaceView implements IVHVideoCapture {

    /**
     * Returned by startCapture once releaseCapture has moved the state to END.
     */
    public static final int ERROR_STATE=1;
    /**
     * Returned by startCapture when the last startPreview could not open or configure the camera.
     */
    public static final int ERROR_RECORDER_START_FAILED=2;
    private static final String TAG = "VHVideoCaptureView";
    /**
     * Frame rate, overwritten by init(config) and also handed to the renderer there.
     */
    private int mVideoFps = 15;
    private Camera mCamera;
    private Activity mActivity;
    /**
     * Preview size in landscape terms; portrait code paths swap width and height, and startPreview
     * refuses to open the camera if either is zero.
     */
    protected int mPreviewWidth = 640;
    protected int mPreviewHeight =480;
    private VHFilterRenderer mRenderer;
    private CameraHelper mCameraHelper;
    private int mDrawMode=0;
    /**
     * Capture state: IDLE until the first start, START while pushing, STOP after stopCapture, END
     * after releaseCapture, which blocks any restart.
     */
    private Constants.State mStatus=Constants.State.IDLE;
    /**
     * Read in the constructor-time init, when the view is normally not yet attached, so
     * setCameraDrawMode fetches it again if it is still null.
     */
    private ViewGroup mParentViewGroup;
    private boolean mGestureEnable=true;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * Index passed to CameraHelper; changeCamera and switchCamera change it between a release and
     * a reopen.
     */
    private int mCameraId=0;
    /**
     * Time of the last camera switch in milliseconds; starting at 0 lets the first switch through.
     */
    private long preTS=0;
    /**
     * Cleared when opening or configuring the camera fails; it blocks startCapture and touch
     * gestures until a later startPreview succeeds.
     */
    private boolean mCameraEnable=true;
    /**
     * The context must be an Activity outside edit mode, because it is cast directly; in the
     * layout editor mActivity stays null.
     */
    public VHVideoCaptureOldView(Context context) {
        super(context);
        if (!this.isInEditMode()) {
            this.mActivity = (Activity) context;
        }
        init();
    }

    public VHVideoCaptureOldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!this.isInEditMode()) {
            this.mActivity = (Activity) context;
        }
        init();
    }

    /**
     * The GL version and config chooser are set before setRenderer, because GLSurfaceView does not
     * accept them after a renderer is attached. The RGBA formats keep an alpha channel so the
     * layer can be transparent.
     */
    private void init(){
        mRenderer = new VHFilterRenderer(null);
        setEGLContextClientVersion(2);
        //通过getHolder().setFormat() 设置透明图层
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        setRenderer(mRenderer);
        requestRender();
        mCameraHelper = new CameraHelper();
        mParentViewGroup=(ViewGroup) getParent();
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                Log.i(TAG,"surfaceCreated...");
                // The camera is opened here rather than in the constructor, so preview starts only
                // once there is a surface to draw on.
                startPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                Log.i(TAG,"surfaceChanged:width="+width+",height:"+height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                Log.i(TAG,"surfaceDestoryed...");
                // Freeing the camera here lets other apps use it while the surface is gone; the
                // next surfaceCreated reopens it.
                releaseCamera();
            }
        });
        /** 拖拽，滑动，缩放相关的手势类 */
        mGestureDetector = new GestureDetector(mActivity, new VHGestureDetector());
        mScaleGestureDetector=new ScaleGestureDetector(mActivity,new VHScaleGestureDetector());
    }
    /**
     * 初始化
     *
     * @param config {@link VHLivePushConfig} 为传入的配置类
     */
    @Override
    public void init(VHLivePushConfig config) {
        // Settings are ignored once capture has started or ended, so the preview size cannot
        // change under a running push.
        if (mStatus!=Constants.State.IDLE){
            return ;
        }
        mPreviewWidth=config.getVideoWidth();
        mPreviewHeight=config.getVideoHeight();
        mVideoFps=config.videoFrameRate;
        mRenderer.setVideoFps(config.videoFrameRate);
        //获取手机方向
        int orientation = mActivity.getRequestedOrientation();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            // Landscape keeps the configured size as the buffer size; otherwise it is swapped, so
            // a 640x480 config gives a 480x640 buffer in portrait.
            getHolder().setFixedSize(mPreviewWidth,mPreviewHeight);
        } else {
            getHolder().setFixedSize(mPreviewHeight,mPreviewWidth);
        }
    }

    @Override
    public void release() {
        if (mRenderer!=null)
            mRenderer.release();

    }
    /**
     * 开始视频采集
     *
     * @return -1正常 ERROR_STATE状态错误 ERROR_RECORDER_START_FAILED启动失败
     */
    @Override
    public int startCapture() {
        // IDLE and STOP start pushing, START is a no-op, and END is rejected; the start succeeds
        // only if the camera opened.
        switch (mStatus) {
            case IDLE:
            case STOP:
                if (mCameraEnable){
                    mStatus= Constants.State.START;
                    mRenderer.startPush();
                 }else{
                    Log.e(TAG,"video capture start failed,please check camera permission");
                      return ERROR_RECORDER_START_FAILED;
                }
                break;
            case END:
                Log.e(TAG,"status error:videoCapture already released");
                return ERROR_STATE;
            case START:
                break;
            default:
                break;
        }
        // -1 is the success value, kept for compatibility with the documented return codes.
        return -1;

    }

    /**
     * 停止采集
     *
     * @return -1
     */
    @Override
    public int stopCapture() {
        // Only a running capture is stopped; calling from any other state changes nothing.
        if (mStatus == Constants.State.START) {
            mRenderer.stopPush();
            mStatus = Constants.State.STOP;
        }
        return -1;
    }

    @Override
    public void setOnDataReceivedListener(OnDataReceivedListener onDataReceivedListener){
        mRenderer.setOnDataReceivedListener(onDataReceivedListener);
    }

    /**
     * 停止采集并标记为已释放
     *
     * @return -1
     */
    @Override
    public int releaseCapture() {
        stopCapture();
        // END is set even if capture never started, so every later startCapture returns
        // ERROR_STATE.
        mStatus=Constants.State.END;
        return -1;
    }

    @Override
    public boolean setEnable(boolean enable) {
        // Does nothing in this view and always reports false.
        return false;
    }

    @Override
    public void setEncSurface(Surface encSurface) {

    }

    /**
     * 切换摄像头
     * @return 当前摄像头id
     */
    @Override
    public int changeCamera(int pos) {
        //设置时间间隔减少切换过快导致的卡顿现象（选择2s）
        long curTS = System.currentTimeMillis();
        // A switch happens only if more than 2000 ms have passed, or if the clock went backwards
        // and the difference is negative. For example, after a switch at 5000 ms, a call at 6500
        // ms is ignored and returns the unchanged id.
        if (curTS - preTS > 2 * 1000 || curTS - preTS < 0) {
            releaseCamera();
            // pos is used as given; CameraHelper.openCamera decides what happens with an invalid
            // id, and a failure there only sets mCameraEnable to false.
            mCameraId = pos;
            startPreview();
            preTS = curTS;
        }
        return mCameraId;
    }

    /**
     * 切换摄像头
     * @return 0后置  1前置
     */
    @Override
    public int switchCamera() {
        //设置时间间隔减少切换过快导致的卡顿现象（选择2s）
        long curTS = System.currentTimeMillis();
        if (curTS - preTS > 2 * 1000 || curTS - preTS < 0) {
            releaseCamera();
            // Cycles through the device's cameras: with two cameras the id goes 0, 1, 0.
            mCameraId = (mCameraId + 1) % mCameraHelper.getNumberOfCameras();
            startPreview();
            preTS = curTS;
        }
        return mCameraId;
    }

    /**
     * 设置滤镜
     * @param filter 传入的滤镜类
     */
    @Override
    public void setFilter(VHImageFilter filter) {
        // A null filter is replaced by a plain VHImageFilter, so the renderer always has a filter.
        if (null==filter){
            filter=new VHImageFilter();
        }
        mRenderer.setFilter(filter);
    }

    /**
     * 此视图中调用无效
     */
    @Override
    public void setFilterEnable(boolean enable) {

    }

    /**
     * 设置美颜等级
     */
    @Override
    public void setBeautyLevel(int level) {
        // Only a beauty filter has a level; with any other filter the call is silently ignored.
        if (mRenderer.getFilter() instanceof VHBeautyFilter) {
            ((VHBeautyFilter) mRenderer.getFilter()).setBeautyLevel(level);
        }
    }

    /**
     * 对焦，此视图中调用无效
     *
     * @param x 触摸 x
     * @param y 触摸 y
     */
    @Override
    public void focus(int x, int y) {

    }

    /**
     * 设置缩放
     *
     */
    @Override
    public void setZoom(int value) {
        // The value is passed to the camera unchecked; the pinch handler keeps it between 0 and
        // getMaxZoom.
        if (mCamera.getParameters().isZoomSupported()) {
            Log.i(TAG, "setZoom:" + value);
            Camera.Parameters params = mCamera.getParameters();
            params.setZoom(value);
            mCamera.setParameters(params);
        }
    }

    /**
     * 切换闪光灯
     * @param flag  true 为开  false为关
     */
    @Override
    public boolean changeFlash(boolean flag) {
        if (flag) {
            // The torch is tried only on camera id 0; any other id is treated as front-facing and
            // returns false. The result is true only when the torch was switched on.
            if (mCameraId == 0) {
                Camera.Parameters param = mCamera.getParameters();
                param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(param);
                return true;
            } else {
                Log.w(TAG, "前置摄像头，无闪光灯！");
                return false;
            }
        } else {
            Camera.Parameters param = mCamera.getParameters();
            param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(param);
            return false;
        }
    }
    @Override
    public void setGestureEnable(boolean enable){
        mGestureEnable=enable;
    }
    /**
     * 设置采集的渲染模式,或者时绘制适应。填充。拉伸
     * @param mode 0拉伸 1适应 2填充
     */
    @Override
    public void setCameraDrawMode(final int mode) {
        if (mParentViewGroup == null) {
            mParentViewGroup=(ViewGroup) getParent();
        }
        if (mParentViewGroup == null) {
            return;
        }
        // Posting delays the work until after the parent's next layout pass, so the measured width
        // and height are valid.
        mParentViewGroup.post(new Runnable() {
            @Override
            public void run() {
                int viewWidth=mParentViewGroup.getMeasuredWidth();
                int viewHeight=mParentViewGroup.getMeasuredHeight();
                mDrawMode=mode;
                int previewWidth=mPreviewWidth;
                int previewHeight=mPreviewHeight;
                //获取手机方向
                int orientation = mActivity.getRequestedOrientation();
                // Landscape keeps the configured size; portrait swaps it so the aspect ratio
                // matches the rotated preview.
                if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    previewWidth=mPreviewWidth;
                    previewHeight=mPreviewHeight;
                } else {
                    previewHeight=mPreviewWidth;
                    previewWidth=mPreviewHeight;
                }

                CGRectUtil.CGRect cameraFrame=null;
                // Mode 1 fits the preview inside the parent and mode 2 fills the parent, both
                // through CGRectUtil; any other value stretches the view to the parent's full
                // size.
                if (mode == 1) {
                    cameraFrame=CGRectUtil.adjustFitScreenFrame(new CGRectUtil.CGRect(0,0,previewWidth,previewHeight),new CGRectUtil.CGRect(0,0,viewWidth,viewHeight));
                } else if (mode == 2) {
                     cameraFrame=CGRectUtil.adjustFullScreenFrame(new CGRectUtil.CGRect(0,0,previewWidth,previewHeight),new CGRectUtil.CGRect(0,0,viewWidth,viewHeight));
                } else {
                    cameraFrame=new CGRectUtil.CGRect(0,0,viewWidth,viewHeight);
                }
                // A new params object of the parent's layout type is built with the computed size,
                // centred, with the frame's x and y used as margins on both sides. Other layout
                // types leave the view unchanged.
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                if (layoutParams instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams((int)cameraFrame.width, (int)cameraFrame.height);
                    layoutParams1.addRule(RelativeLayout.CENTER_IN_PARENT);
                    layoutParams1.setMargins((int)cameraFrame.x, (int)cameraFrame.y, (int)cameraFrame.x, (int)cameraFrame.y);
                    setLayoutParams(layoutParams1);
                } else if (layoutParams instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams((int)cameraFrame.width, (int)cameraFrame.height);
                    layoutParams1.setMargins((int)cameraFrame.x, (int)cameraFrame.y, (int)cameraFrame.x, (int)cameraFrame.y);
                    layoutParams1.gravity= Gravity.CENTER;
                    setLayoutParams(layoutParams1);
                } else if (layoutParams instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams((int)cameraFrame.width, (int)cameraFrame.height);
                    layoutParams1.setMargins((int)cameraFrame.x, (int)cameraFrame.y, (int)cameraFrame.x, (int)cameraFrame.y);
                    layoutParams1.gravity= Gravity.CENTER;
                    setLayoutParams(layoutParams1);
                }


            }
        });
    }

    private boolean startPreview() {
        // Returns before touching the camera when no size has been set.
        if (mPreviewWidth == 0 || mPreviewHeight == 0) {
            return false;
        }
        Camera.Parameters parameters = null;
        // Reset before each attempt, so a failure from an earlier switch does not block a later
        // success.
        mCameraEnable=true;
        try {
            mCamera = mCameraHelper.openCamera(mCameraId);
            parameters = mCamera.getParameters();
            parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
            //设置白平衡效果
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        } catch (Exception e) {
            // Any failure to open the camera or read its parameters leaves the preview off and
            // reports the camera as unusable.
            mCameraEnable=false;
            e.printStackTrace();
        }
        if (!mCameraEnable){
            return false;
        }
        //设置对焦
        List<String> supportFocusModes = parameters.getSupportedFocusModes();
        Log.d(TAG, "supportFocusModes --> " + supportFocusModes);
        if (supportFocusModes != null) {
            // Continuous video focus is used only when listed; otherwise the camera keeps its
            // default focus mode.
            if (supportFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else {
                Log.w(TAG, "不支持视频连续自动对焦！");
            }
        }
        try {
            mCamera.setParameters(parameters);
        } catch (RuntimeException ex) {
            Log.e(TAG, "Camera parameters is failed");
            mCameraEnable=false;
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        int rotation = mCameraHelper.getCameraDisplayOrientation(mActivity, mCameraId);
        Camera.CameraInfo info = new Camera.CameraInfo();
        mCameraHelper.getCameraInfo(mCameraId, info);
        boolean mirror = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        boolean flip = false;
        //获取手机方向
        int orientation = mActivity.getRequestedOrientation();
        boolean isLand=(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Tracing the cases, flip ends up true only for a front camera in landscape. That is also
        // the only case where mirror and flip are both true, so rotation is replaced by 180. A
        // front camera in portrait keeps the helper's rotation with mirror only.
        if (mirror||!isLand){
            flip =isLand;
        }
        //水平和垂直都翻转时，旋转角度设为180度
        if (flip&&mirror)
            rotation=180;

        Log.d(TAG, "cameraid: "+mCameraId+" flipHorizontal: " + mirror + " flipVertical: " + flip + " orientation: " +rotation);
        // Continuous mode makes the renderer draw every frame instead of waiting for
        // requestRender.
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        mRenderer.startPreview(mCamera, rotation, mirror, flip);
        return mCameraEnable;
    }
    private void releaseCamera(){
        if (mCamera != null) {
            // Callbacks are cleared before stopping and releasing, so no preview frame reaches a
            // released camera. Nulling the field lets repeated calls do nothing.
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A single pointer goes to the tap detector and two or more go to the pinch detector; the
        // base view gets the event when gestures are off or the camera failed.
        if (mGestureEnable && mCameraEnable) {
            if (event.getPointerCount() == 1) {
                return mGestureDetector.onTouchEvent(event);
            } else {
                return mScaleGestureDetector.onTouchEvent(event);
            }
        } else {
            return super.onTouchEvent(event);
        }
    }

    class VHGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        //点击屏幕调用对焦功能
        @Override
        public boolean onSingleTapUp(final MotionEvent event) {
            Log.i(TAG, "onSingleTapUp:X=" + event.getX() + ",Y=" + event.getY());

            // The tap is forwarded to focus(), which does nothing in this view.
            focus((int) event.getX(), (int) event.getY());

            return false;
        }
    }
    /**
     * Pinch state shared between the scale callbacks: the previous finger span and the current
     * zoom step.
     */
    float span = 0;
    int zoom = 0;
    class VHScaleGestureDetector implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            // Each scale event moves the zoom by exactly one step, whatever the span change. For
            // example, at zoom 3 with a maximum of 30, spreading the fingers gives 4 and pinching
            // gives 2, clamped to 0 and the maximum.
            float curSpan = scaleGestureDetector.getCurrentSpan();
            if (curSpan - span > 0) {
                zoom++;
                if (zoom > mCamera.getParameters().getMaxZoom()) {
                    zoom = mCamera.getParameters().getMaxZoom();
                }
            } else {
                zoom--;
                if (zoom < 0) {
                    zoom = 0;
                }
            }
            setZoom(zoom);
            span = curSpan;

            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            span = scaleGestureDetector.getCurrentSpan();
            // Starting from the camera's current zoom keeps a new pinch from jumping back to 0.
            zoom = mCamera.getParameters().getZoom();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
            // Reset so that no value is carried over to the next pinch; onScaleBegin reads the
            // real zoom again.
            span = 0;
            zoom = 0;
        }
    }
    private void focusOnTouch(int x, int y) {
        Rect focusRect = new Rect(x - 100, y - 100, x + 100, y + 100);
        // 映射到相机对焦坐标系 [-1000, 1000]
        int left = focusRect.left * 2000 / getWidth() - 1000;
        int top = focusRect.top * 2000 / getHeight() - 1000;
        int right = focusRect.right * 2000 / getWidth() - 1000;
        int bottom = focusRect.bottom * 2000 / getHeight() - 1000;
        if (left < -1000) {
            left = -1000;
        }
        if (top < -1000) {
            top = -1000;
        }
        if (right > 1000) {
            right = 1000;
        }
        if (bottom > 1000) {
            bottom = 1000;
        }
        focusOnRect(new Rect(left, top, right, bottom));
    }

    /**
     * The rect must already be in the camera's area coordinates, from -1000 to 1000. It is set as
     * the only focus area, weighted 1000, only when the camera supports focus areas. Any running
     * autofocus is cancelled before the parameters are applied, and the call does nothing without
     * an open camera.
     */
    protected void focusOnRect(Rect rect) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            Log.d(TAG, "parameters.getMaxNumFocusAreas() : " + parameters.getMaxNumFocusAreas());
            if (parameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> focusAreas = new ArrayList<>();
                focusAreas.add(new Camera.Area(rect, 1000));
                parameters.setFocusAreas(focusAreas);
            }
            mCamera.cancelAutoFocus();
            mCamera.setParameters(parameters);
        }
    }

    /**
     * Returns the context cast in the constructor, or null in edit mode.
     */
    public Activity getActivity(){
        return this.mActivity;
    }

}
