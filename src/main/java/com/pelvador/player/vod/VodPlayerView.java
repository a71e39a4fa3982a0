/*
 * Hosts a TextureView for video frames and an optional watermark ImageView stacked above it in a
 * FrameLayout, and resizes the TextureView to fit the view according to a draw mode. Package
 * callers report the video's size through setVideoWH and choose the mode through setDrawMode. The
 * TextureView size is recomputed from those stored values whenever the video size, the view size
 * or the configuration changes. The watermark's size, margins and gravity live in one shared
 * LayoutParams object, so settings made before a watermark exists are applied when setWaterMark
 * first creates it.
 */
package com.pelvador.player.vod;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class VodPlayerView extends FrameLayout {
    private TextureView textureView;
    private ImageView waterMark;
    private FrameLayout.LayoutParams markLayoutParams;
    private float mVideoWidth;
    private float mVideoHeight;
    /**
     * Draw mode read by updateTextureViewSize: 0 uses the video's raw pixel size, 1 fits the video
     * inside the view, 2 scales it to cover the view.
     */
    private int mode = 0;

    public VodPlayerView(Context context) {
        super(context);
        initView();
    }

    public VodPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VodPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public VodPlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Gives the TextureView wrap-content size and prepares the watermark defaults of 200 by 80
     * pixels with 40 pixel top and bottom margins and 60 pixel side margins. The watermark view
     * itself is created only by setWaterMark.
     */
    private void initView() {
        textureView = new TextureView(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textureView.setLayoutParams(lp);
        markLayoutParams = new LayoutParams(200, 80);
        markLayoutParams.topMargin = 40;
        markLayoutParams.bottomMargin = 40;
        markLayoutParams.leftMargin = 60;
        markLayoutParams.rightMargin = 60;
        addView(textureView);
    }

    /**
     * 设置水印，传入null时隐藏水印
     */
    public void setWaterMark(Drawable markDrawable) {
        // A non-null drawable creates the ImageView on first use and reuses it afterwards; it is
        // added after the TextureView, so it draws on top. Null only hides an existing watermark
        // and keeps the view and its layout for the next drawable.
        if (markDrawable != null) {
            if (waterMark == null) {
                waterMark = new ImageView(getContext());
                waterMark.setLayoutParams(markLayoutParams);
                waterMark.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                addView(waterMark);
            }
            waterMark.setImageDrawable(markDrawable);
            waterMark.setVisibility(VISIBLE);
        } else {
            if (waterMark != null)
                waterMark.setVisibility(GONE);
        }
    }

    /**
     * 水印摆放位置
     * @param gravity {@link Gravity}Gravity.LEFT|Gravity.BOTTOM<br/>
     *                Gravity.CENTER_VERTICAL|Gravity.TOP<br/>
     *                {@code Gravity.RIGHT|Gravity.BOTTOM}
     */
    public void setWaterMarkGravity(int gravity) {
        // Stored even when no watermark exists yet, so it takes effect when setWaterMark creates
        // the view; an existing view gets the params again so it lays out anew.
        markLayoutParams.gravity = gravity;
        if (waterMark != null) {
            waterMark.setLayoutParams(markLayoutParams);
        }
    }

    /**
     * 水印距离View边缘四周的间距
     */
    public void setWaterMarkMargin(int left, int top, int right, int bottom) {
        markLayoutParams.leftMargin = left;
        markLayoutParams.topMargin = top;
        markLayoutParams.rightMargin = right;
        markLayoutParams.bottomMargin = bottom;
        if (waterMark != null) {
            waterMark.setLayoutParams(markLayoutParams);
        }
    }

    /**
     * Padding goes straight onto the ImageView and is not stored, so it only affects a watermark
     * that setWaterMark has already created.
     */
    public void setWaterMarkPadding(int left, int top, int right, int bottom) {
        if (waterMark != null) {
            waterMark.setPadding(left, top, right, bottom);
        }
    }

    /**
     * After setWaterMark(null) this still returns the previous drawable, because hiding does not
     * clear the image.
     */
    public Drawable getWaterMark() {
        if (waterMark != null) {
            return waterMark.getDrawable();
        } else {
            return null;
        }
    }

    /**
     * 获取当前视频画面的Bitmap
     */
    public Bitmap takeVideoScreenshot() {
        // TextureView.getBitmap returns null while its surface is not available, so callers can
        // get null even though initView always sets textureView.
        if (textureView != null) {
            return textureView.getBitmap();
        } else {
            return null;
        }
    }

    /**
     * 获取播放的View
     */
    public TextureView getTextureView() {
        return textureView;
    }

    /**
     * Stores the video dimensions and recomputes the layout at once; the ratios divide by the
     * view's current width and height, so the view should already be laid out.
     */
    void setVideoWH(float width, float height) {
        mVideoWidth = width;
        mVideoHeight = height;
        updateTextureViewSize();
    }

    /**
     * Only stores the mode; the new layout is applied on the next setVideoWH, size change or
     * configuration change.
     */
    void setDrawMode(int drawMode) {
        mode = drawMode;
    }

    /**
     * Scale is how many video pixels map to one view pixel, and the TextureView gets the video
     * size divided by it, centered. With a 1080 by 1920 view and a 1280 by 720 video the ratios
     * are about 1.185 and 0.375. Mode 1 takes the larger and gives 1080 by 608 (ceil of 607.5),
     * which fits inside. Mode 2 takes the smaller and gives 3414 by 1920, which covers the view
     * and overflows sideways.
     */
    private void updateTextureViewSize() {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float scale = 0f;
        // The portrait and landscape branches compute the same ratios, so orientation does not
        // change the result.
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {/* 竖屏处理 */
            if (mode == 1) {
                float widthScale = mVideoWidth / viewWidth;
                float heightScale = mVideoHeight / viewHeight;
                scale = Math.max(widthScale, heightScale);
            } else if (mode == 2) {
                float widthScale = mVideoWidth / viewWidth;
                float heightScale = mVideoHeight / viewHeight;
                scale = Math.min(widthScale, heightScale);
            } else {
                scale = 0;
            }

        } else {/* 横屏处理 */
            if (mode == 1) {
                scale = Math.max(mVideoWidth / viewWidth,
                        mVideoHeight / viewHeight);
            } else if (mode == 2) {
                float widthScale = mVideoWidth / viewWidth;
                float heightScale = mVideoHeight / viewHeight;
                scale = Math.min(widthScale, heightScale);
            } else {
                scale = 0;
            }
        }
        // Mode 0 ignores scale and centers the video at its own pixel size, whatever the view
        // size.
        if (mode == 0) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) mVideoWidth, (int) mVideoHeight, Gravity.CENTER);
            textureView.setLayoutParams(layoutParams);
        } else {
            // Rounding up keeps the scaled side from falling a pixel short of the view edge.
            int width = (int) Math.ceil((mVideoWidth / scale));
            int height = (int) Math.ceil((mVideoHeight / scale));
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
            textureView.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Posted rather than run directly: setLayoutParams requests a new layout, and posting
        // moves that request out of the layout pass that called onSizeChanged.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                updateTextureViewSize();
            }
        });
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes with the current size after a configuration change; onSizeChanged recomputes
        // again if the view's size changes as a result.
        updateTextureViewSize();
    }
}
