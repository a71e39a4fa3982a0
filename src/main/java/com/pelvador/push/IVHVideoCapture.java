/*
 * Adds camera control to the capture lifecycle: the encoder surface to draw into, camera choice,
 * filters and beauty level, zoom, flash, gestures, draw mode and tap-to-focus.
 */
package com.pelvador.push;

import android.view.Surface;

import com.pelvador.push.renderer.filter.VHImageFilter;

public interface IVHVideoCapture extends IVHCapture {
    void setEncSurface(Surface surface);

    void release();

    int changeCamera(int cameraId);

    int switchCamera();

    void setFilter(VHImageFilter filter);

    void setFilterEnable(boolean enable);

    void setBeautyLevel(int level);

    void setZoom(int zoom);

    boolean changeFlash(boolean enable);

    void setGestureEnable(boolean enable);

    /** 0 拉伸 1 适应 2 填充 */
    void setCameraDrawMode(int mode);

    void focus(int x, int y);
}
