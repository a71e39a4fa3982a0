// Stand-in for the SDK's GL camera renderer (not rebuilt): hands out the camera's input
// SurfaceTexture and takes the view/encoder surfaces and settings, but draws nothing.
package com.pelvador.push.renderer;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.pelvador.gpuimage.Rotation;

public class VHGLVideoRender {
    private final int width, height;
    private SurfaceTexture inputTexture;

    public VHGLVideoRender(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void prepare() {
        inputTexture = new SurfaceTexture(false);
        inputTexture.setDefaultBufferSize(width, height);
    }

    public SurfaceTexture getInputSurfaceTexture() {
        return inputTexture;
    }

    public void setViewSurface(Surface surface) {
    }

    public void setEncSurface(Surface surface) {
    }

    public void setBeautifyLevel(int level) {
    }

    public void setFilterEnable(boolean enable) {
    }

    public void setVideoFps(int fps) {
    }

    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical, boolean facingFront) {
    }

    public void drawFrame() {
    }

    public void startPush() {
    }

    public void stopPush() {
    }

    public void resetDropBuffer() {
    }

    public void release() {
        if (inputTexture != null) inputTexture.release();
    }
}
