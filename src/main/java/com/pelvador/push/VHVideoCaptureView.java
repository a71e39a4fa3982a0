/*
 * A camera preview view for live pushing: it opens an Android camera, binds its preview to the
 * renderer's input SurfaceTexture, and on every frame-available callback asks the renderer to draw
 * the frame onto the view surface and onto any encoder surface it was given.
 * init(VHLivePushConfig) must run before the surface is created, because surfaceCreated starts the
 * preview and hands the view surface to the renderer it builds. Capture moves through mStatus from
 * IDLE to START, STOP and END, which only gates the renderer's push. Two-finger pinches step the
 * camera zoom, and camera switches are limited to one per two seconds.
 */
package com.pelvador.push;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelvador.gpuimage.Rotation;
import com.pelvador.player.Constants;
import com.pelvador.push.listener.OnDataReceivedListener;
import com.pelvador.push.renderer.VHGLVideoRender;
import com.pelvador.push.renderer.filter.VHBeautyFilter;
import com.pelvador.push.renderer.filter.VHImageFilter;
import com.pelvador.push.util.CGRectUtil;
import com.pelvador.push.util.CameraHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VHVideoCaptureView extends SurfaceView implements IVHVideoCapture {
    private final static String TAG = "VHVideoCaptureNewView";

    /**
     * Opens cameras, reports their info and count, and is asked for display orientation in
     * startPreview.
     */
    private CameraHelper mCameraHelper;
    /**
     * The renderer's input texture; startPreview binds the camera preview to it, so it must exist
     * before any preview is started.
     */
    private SurfaceTexture mSurfaceTexture;
    private VHGLVideoRender mRenderer;
    private ViewGroup mParentViewGroup;
    /**
     * Kept here so values set before init, when there is no renderer yet, can be handed to the
     * renderer once init builds it.
     */
    private boolean filterEnable = true;
    private int filterLevel = 1;

    private int mVideoFps = 15;

    protected int mPreviewWidth = 1280;
    protected int mPreviewHeight = 720;
    /**
     * Stores the last mode passed to setCameraDrawMode: 1 fits via
     * CGRectUtil.adjustFitScreenFrame, 2 uses adjustFullScreenFrame, any other value fills the
     * parent.
     */
    private int mDrawMode = 0; //模式
    /**
     * Capture state: init only works in IDLE, startCapture works from IDLE or STOP, stopCapture
     * only from START, and releaseCapture makes END final.
     */
    private Constants.State mStatus = Constants.State.IDLE;
    public static final int ERROR_STATE = 1;
    public static final int ERROR_RECORDER_START_FAILED = 2;

    private boolean mGestureEnable = true;//手势控制是否可用，true:可用，false:不可用，默认为true
    private GestureDetector mGestureDetector = null;
    private ScaleGestureDetector mScaleGestureDetector = null;

    /**
     * Fires once per camera frame written into mSurfaceTexture; releaseCamera detaches it and
     * startPreview attaches it again, so no draw is requested while no camera is open.
     */
    private SurfaceTexture.OnFrameAvailableListener onFrameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            //显示一帧图像到SurfaceView的Surface里
            mRenderer.drawFrame();
        }
    };
    private Camera mCamera;
    private int mCameraId = 0;
    private Activity mActivity;
    /**
     * Time of the last accepted camera switch in milliseconds; starting at 0 lets the first switch
     * through at once.
     */
    private long preTS = 0;
    //相机是否使用可用表示
    private boolean mCameraEnable = true;


    public VHVideoCaptureView(Context context) {
        super(context);
        if (!isInEditMode()) {
            mActivity = (Activity) context;
        }
        init();
    }

    public VHVideoCaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            mActivity = (Activity) context;
        }
        init();
    }

    private void init() {
        mCameraHelper = new CameraHelper();
        // At construction the view is normally not attached yet, so this is usually null;
        // setCameraDrawMode looks the parent up again.
        mParentViewGroup = (ViewGroup) this.getParent();
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                Log.i(TAG, "surfaceCreated...");
                startPreview();
                // mRenderer is only built by init(VHLivePushConfig), so that call must come before
                // the surface exists.
                mRenderer.setViewSurface(surfaceHolder.getSurface());

            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                Log.i(TAG, "surfaceChanged:width=" + width + ",height:" + height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                Log.i(TAG, "surfaceDestoryed...");
                // The camera is released before the renderer loses its surface, so no frame
                // callback tries to draw after the surface is gone.
                releaseCamera();
                mRenderer.setViewSurface(null);
            }
        });
        mGestureDetector = new GestureDetector(mActivity, new VHGestureDetector());
        mScaleGestureDetector = new ScaleGestureDetector(mActivity, new VHScaleGestureDetector());
    }

    @Override
    public void init(VHLivePushConfig encoderConfig) {
        // Calls made after capture has started are ignored, so the renderer and texture are built
        // only once.
        if (mStatus != Constants.State.IDLE) {
            return;
        }
        // 配置视频宽、高尺寸和帧率
        mPreviewWidth = encoderConfig.getVideoWidth();
        mPreviewHeight = encoderConfig.getVideoHeight();
        mVideoFps = encoderConfig.videoFrameRate;

        //非横屏时交换宽高，让surface与屏幕上显示保持一致
        int previewWidth, previewHeight;
        // Only an explicit landscape request keeps the configured order; for example a 1280x720
        // config in portrait gives a 720x1280 surface and renderer, while startPreview still asks
        // the camera for 1280x720.
        if (mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            previewWidth = mPreviewWidth;
            previewHeight = mPreviewHeight;
        } else {
            previewWidth = mPreviewHeight;
            previewHeight = mPreviewWidth;
        }
        getHolder().setFixedSize(previewWidth, previewHeight);

        mRenderer = new VHGLVideoRender(previewWidth, previewHeight);
        mRenderer.prepare();
        mRenderer.setBeautifyLevel(filterLevel);
        mRenderer.setFilterEnable(filterEnable);
        mRenderer.setVideoFps(encoderConfig.videoFrameRate);
        mSurfaceTexture = mRenderer.getInputSurfaceTexture();
        // Camera frames arriving in this texture now trigger a draw through
        // onFrameAvailableListener.
        mSurfaceTexture.setOnFrameAvailableListener(this.onFrameAvailableListener);

    }

    @Override
    public void setEncSurface(Surface surface) {
        //将编码器的输入Surface交给渲染器
        mRenderer.setEncSurface(surface);
    }

    @Override
    public void release() {
        if (mRenderer != null) {
            mRenderer.release();
        }
    }

    @Override
    public int startCapture() {
        // A START state matches no case and falls through to return -1 without starting the push
        // again; END returns ERROR_STATE because releaseCapture has ended capture.
        switch (mStatus) {
            case IDLE:
            case STOP:
                // mCameraEnable is false only after the last startPreview failed to open or
                // configure the camera.
                if (mCameraEnable) {
                    mStatus = Constants.State.START;
                    mRenderer.startPush();
                    return -1;
                } else {
                    Log.e(TAG, "video capture start failed,please check camera permission");
                    return ERROR_RECORDER_START_FAILED;
                }
            case END:
                Log.e(TAG, "status error:videoCapture already released");
                return ERROR_STATE;
        }

        return -1;
    }

    @Override
    public int stopCapture() {
        // Outside START this does nothing, so repeated calls are harmless.
        if (mStatus == Constants.State.START) {
            mRenderer.stopPush();
            mStatus = Constants.State.STOP;
        }
        return -1;
    }

    @Override
    public int releaseCapture() {
        // Stops the push first if it is running, then moves to END so any later startCapture
        // returns ERROR_STATE; the camera and renderer stay open.
        stopCapture();
        //释放采集资源
        mStatus = Constants.State.END;
        return -1;
    }


    @Override
    public boolean setEnable(boolean enable) {
        return false;
    }

    //切换到指定摄像头，返回摄像头id
    @Override
    public int changeCamera(int cameraId) {
        long cts = System.currentTimeMillis();
        // Allows a switch only when more than 2000 ms have passed or the clock went backwards; a
        // second call 1500 ms after the first is ignored and returns the unchanged id.
        if (cts - preTS > 2000 || cts - preTS < 0) {
            releaseCamera();
            mCameraId = cameraId;
            startPreview();
            preTS = cts;
        }
        return mCameraId;
    }

    //切换到下一个摄像头，返回摄像头id
    @Override
    public int switchCamera() {
        long cts = System.currentTimeMillis();
        if (cts - preTS > 2000 || cts - preTS < 0) {
            releaseCamera();
            // Steps to the next camera and wraps around; with two cameras, id 1 becomes 0.
            mCameraId = (mCameraId + 1) % mCameraHelper.getNumberOfCameras();
            // The renderer's drop buffer is reset before the new camera starts sending frames.
            mRenderer.resetDropBuffer();
            startPreview();
            preTS = cts;
        }
        return mCameraId;
    }


    @Override
    public void setOnDataReceivedListener(OnDataReceivedListener onDataReceivedListener) {

    }

    @Deprecated
    @Override
    public void setFilter(final VHImageFilter filter) {
        //根据滤镜类型判断该做什么
        if (filter != null && filter instanceof VHBeautyFilter) {
            //打开美颜开关
            this.setFilterEnable(true);
        } else {
            //关闭美颜开关
            this.setFilterEnable(false);
        }

    }

    public boolean isFilterEnable() {
        return filterEnable;
    }

    @Override
    public void setFilterEnable(boolean enable) {
        this.filterEnable = enable;
        // Before init there is no renderer yet; init hands it the stored value.
        if (mRenderer != null) {
            mRenderer.setFilterEnable(this.filterEnable);
        }
    }

    public int getBeautifyLevel() {
        return filterLevel;
    }

    @Override
    public void setBeautyLevel(int level) {
        this.filterLevel = level;
        if (mRenderer != null) {
            mRenderer.setBeautifyLevel(this.filterLevel);
        }
    }


    /**
     * Pinch state shared by the scale listener: the finger distance seen at the previous callback
     * and the zoom step last applied.
     */
    float span = 0;
    int zoom = 0;

    @Override
    public void setZoom(int zoom) {
        // Parameters are read from the open camera, so this needs mCamera to be set by a
        // successful startPreview.
        if (mCamera.getParameters().isZoomSupported()) {
            Log.i(TAG, "setZoom:" + zoom);
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setZoom(zoom);
            mCamera.setParameters(parameters);

        }
    }

    @Override
    public boolean changeFlash(boolean enableFlash) {
        if (enableFlash) {
            // Camera id 0 is treated as the camera with a torch; any other id is logged as
            // front-facing and left unchanged.
            if (mCameraId == 0) {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(parameters);
                return true;
            } else {
                Log.w(TAG, "前置摄像头，无闪光灯！");
                return false;
            }
        } else {
            // Turning the flash off always returns false, so the result tells whether the torch is
            // now on.
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(parameters);
            return false;
        }
    }

    //获取上下文对象
    public Activity getActivity() {
        return mActivity;
    }

    @Override
    public void setGestureEnable(boolean enable) {
        this.mGestureEnable = enable;
    }

    @Override
    public void setCameraDrawMode(final int viewRatioMode) {

        // The parent is looked up again because the constructor usually runs before the view is
        // attached.
        if (mParentViewGroup == null) {//没有父View
            mParentViewGroup = (ViewGroup) this.getParent();
        }
        if (mParentViewGroup == null)//还没有添加到父View
            return;
        // Posted so the parent's measured width and height are read after layout has happened
        // instead of while they may still be zero.
        mParentViewGroup.post(new Runnable() {
            @Override
            public void run() {
                int parentWidth = mParentViewGroup.getMeasuredWidth();
                int parentHeight = mParentViewGroup.getMeasuredHeight();
                mDrawMode = viewRatioMode;
                //适配长度和宽度
                int previewWidth, previewHeight;
                // The content rectangle uses the same width and height swap as init, so it matches
                // the shape of the surface.
                if (mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    previewWidth = mPreviewWidth;
                    previewHeight = mPreviewHeight;
                } else {
                    previewWidth = mPreviewHeight;
                    previewHeight = mPreviewWidth;
                }
                CGRectUtil.CGRect vrect = null;
                //虚拟外框，适配布局
                if (viewRatioMode == 1) {
                    CGRectUtil.CGRect drect = new CGRectUtil.CGRect(0, 0, previewWidth, previewHeight);
                    CGRectUtil.CGRect srect = new CGRectUtil.CGRect(0, 0, parentWidth, parentHeight);
                    vrect = CGRectUtil.adjustFitScreenFrame(drect, srect);
                } else if (viewRatioMode == 2) {
                    CGRectUtil.CGRect drect = new CGRectUtil.CGRect(0, 0, previewWidth, previewHeight);
                    CGRectUtil.CGRect srect = new CGRectUtil.CGRect(0, 0, parentWidth, parentHeight);
                    vrect = CGRectUtil.adjustFullScreenFrame(drect, srect);
                } else {
                    vrect = new CGRectUtil.CGRect(0, 0, parentWidth, parentHeight);
                }
                // Only RelativeLayout, FrameLayout and LinearLayout parameters are replaced, each
                // centred with equal margins on opposite sides; any other layout type keeps its
                // current size.
                ViewGroup.LayoutParams tmpLayoutParams = getLayoutParams();
                if (tmpLayoutParams instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams aLayoutParams = new RelativeLayout.LayoutParams((int) vrect.width, (int) vrect.height);
                    aLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    aLayoutParams.setMargins((int) vrect.x, (int) vrect.y, (int) vrect.x, (int) vrect.y);
                    setLayoutParams(aLayoutParams);
                } else if (tmpLayoutParams instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams aLayoutParams = new FrameLayout.LayoutParams((int) vrect.width, (int) vrect.height);
                    aLayoutParams.setMargins((int) vrect.x, (int) vrect.y, (int) vrect.x, (int) vrect.y);
                    aLayoutParams.gravity = Gravity.CENTER;
                    setLayoutParams(aLayoutParams);
                } else if (tmpLayoutParams instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams aLayoutParams = new LinearLayout.LayoutParams((int) vrect.width, (int) vrect.height);
                    aLayoutParams.setMargins((int) vrect.x, (int) vrect.y, (int) vrect.x, (int) vrect.y);
                    aLayoutParams.gravity = Gravity.CENTER;
                    setLayoutParams(aLayoutParams);
                }
            }
        });
    }

    /**
     * 打开并设置Camera，在SurfaceView的surfaceCreated()被调用时执行
     */
    private boolean startPreview() {
        // A zero width means the preview size was never set, so no camera is opened.
        if (mPreviewWidth == 0 || mPreviewWidth == 0)//宽高无效，需要先初始化init
            return false;
        // The flag is set optimistically and cleared by any failure below, so each call reports on
        // the latest attempt.
        mCameraEnable = true;
        Camera.Parameters parameters = null;
        try {
            mCamera = mCameraHelper.openCamera(mCameraId);
            parameters = mCamera.getParameters();
            // The size is given in the configured, unswapped order, since the camera is asked for
            // frames such as 1280x720 whatever the screen orientation.
            parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
            //设置白平衡
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        } catch (Exception e) {
            e.printStackTrace();
            mCameraEnable = false;
        }
        // parameters is still null here when opening the camera threw, so returning early keeps
        // the focus setup from using it.
        if (!mCameraEnable) {//相机打开失败
            return false;
        }
        // 设置持续点聚焦
        List<String> focusModes = parameters.getSupportedFocusModes();
        Log.d(TAG, "supportFocusModes --> " + focusModes);
        // 判断是否支持模式中是否包这个FOCUS_MODE_CONTINUOUS_VIDEO
        if (focusModes != null) {
            // Continuous video focus is used only if the camera lists it; otherwise the camera
            // keeps its default focus mode.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {//视频支持自动对焦
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else {
                Log.w(TAG, "不支持视频连续自动对焦！");
            }
        }
        try {
            mCamera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera parameters is failed");
            mCamera.release();
            mCamera = null;
            mCameraEnable = false;
            return mCameraEnable;
        } catch (Exception e) {
            e.printStackTrace();
        }

        mCameraHelper.getCameraDisplayOrientation(mActivity, mCameraId);
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        mCameraHelper.getCameraInfo(mCameraId, cameraInfo);
        Rotation orientation;
        boolean flipHorizontal = true;
        boolean facing = false;
        // Both cameras rotate by 180 in landscape and by 90 otherwise; the back camera is flipped
        // horizontally and the front camera is not, and is flagged as facing front instead.
        if (mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {//横屏
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {//后摄像头
                orientation = Rotation.ROTATION_180;
                flipHorizontal = true;
                facing = false;
            } else {
                orientation = Rotation.ROTATION_180;
                flipHorizontal = false;
                facing = true;
            }
        } else {//竖屏
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {//后摄像头
                orientation = Rotation.ROTATION_90;
                flipHorizontal = true;
                facing = false;
            } else {
                orientation = Rotation.ROTATION_90;
                flipHorizontal = false;
                facing = true;
            }
        }
        //bind input texture to surface
        try {
            // Binds the preview to the renderer's texture; without this the camera would produce
            // no frames for the renderer.
            mCamera.setPreviewTexture(mSurfaceTexture);
        } catch (IOException e) {
            e.printStackTrace();
            mCamera.release();
            mCamera = null;
            mCameraEnable = false;
            return mCameraEnable;
        }

        mCamera.startPreview();
        boolean flipVertical = false;
        Log.d(TAG, "cameraid: " + mCameraId
                + " flipHorizontal: " + flipHorizontal
                + " flipVertical: " + flipVertical
                + " orientation: " + orientation.asInt()
                + " facingFront: " + facing);
        mRenderer.setRotation(orientation, flipHorizontal, flipVertical, facing);
        // Reattaches the frame listener that releaseCamera removed, so drawing resumes with the
        // new camera.
        mSurfaceTexture.setOnFrameAvailableListener(onFrameAvailableListener);
        return mCameraEnable;
    }

    /**
     * 释放Camera资源，在SurfaceView的SurfaceDestroyed()被调用时执行
     */
    private void releaseCamera() {
        if (mCamera != null) {
            // The listener is detached first so no draw is requested for a camera that is being
            // stopped.
            mSurfaceTexture.setOnFrameAvailableListener(null);
            mCamera.stopPreview();
            mCamera.release();
            // Clearing the field makes a second call a no-op and lets startPreview open a fresh
            // camera.
            mCamera = null;
        }
    }

    /*********************************************************************************单击聚焦支持*********************************************************************************/

    /**
     * 触屏事件监听
     *
     * @param event 事件参数
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mGestureEnable && mCameraEnable) {
            // Only two-finger events reach the scale detector, and everything else goes to the
            // default SurfaceView handling but is taken, so a second finger still arrives here.
            // Gestures are ignored while disabled or when the camera failed to open.
            if (event.getPointerCount() == 2) {//缩放或放大
                return mScaleGestureDetector.onTouchEvent(event);
            }
            super.onTouchEvent(event);
            return true;
        }
        // With gestures off or the camera unavailable, touches get plain SurfaceView handling
        // only.
        return super.onTouchEvent(event);
    }

    @Override
    public void focus(int x, int y) {
    }

    //单点击聚焦手势
    class VHGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i(TAG, "onSingleTapUp:X=" + e.getX() + ",Y=" + e.getY());
            // focus(int, int) has an empty body in this class, so a tap is only logged.
            focus((int) e.getX(), (int) e.getY());
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {

            // Returning true reports the down event as consumed, which GestureDetector needs to go
            // on to detect taps.
            return true;
        }
    }

    //缩放手势
    class VHScaleGestureDetector implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each callback moves the zoom by a single step depending on whether the fingers moved
            // apart or together since the last callback; for example zoom 5 with maximum 30
            // becomes 6 when spreading, and 0 stays 0 when pinching.
            float currentSpan = detector.getCurrentSpan();
            if (currentSpan - span > 0) {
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
            // The span is stored here because each step is measured from the previous callback,
            // not from the start of the gesture.
            span = currentSpan;
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            span = detector.getCurrentSpan();
            // Starts from the camera's current zoom so a new pinch continues from where the
            // previous one left off.
            zoom = mCamera.getParameters().getZoom();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Clears the pinch state; the next onScaleBegin reads span and zoom again.
            span = 0;
            zoom = 0;
        }
    }

    /**
     * 相机重新对焦
     */
    private void focusOnTouch(int x, int y) {
        //将点击区域按View大小换算到Camera聚焦区域的坐标(-1000~1000)
        Rect focusRect = new Rect(x - 100, y - 100, x + 100, y + 100);
        // Each edge is mapped from view pixels to the camera range -1000 to 1000; with a
        // 1000-pixel-wide view and x = 500, left is 400 * 2000 / 1000 - 1000 = -200 and right is
        // 200.
        int left = focusRect.left * 2000 / getWidth() - 1000;
        int top = focusRect.top * 2000 / getHeight() - 1000;
        int right = focusRect.right * 2000 / getWidth() - 1000;
        int bottom = focusRect.bottom * 2000 / getHeight() - 1000;
        // Only the outer edges are clamped, so a tap near a border keeps an area that stays within
        // the camera range.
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

    protected void focusOnRect(Rect rect) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            Log.d(TAG, "parameters.getMaxNumFocusAreas() : " + parameters.getMaxNumFocusAreas());
            // A focus area is set only if the camera supports at least one, with the highest
            // weight of 1000; otherwise the parameters are written back unchanged.
            if (parameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> focusAreas = new ArrayList<>();
                focusAreas.add(new Camera.Area(rect, 1000));
                parameters.setFocusAreas(focusAreas);
            }
            // Any running autofocus is cancelled before the new parameters are applied.
            mCamera.cancelAutoFocus();
            mCamera.setParameters(parameters);
        }
    }
}
