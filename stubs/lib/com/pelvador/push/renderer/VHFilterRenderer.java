// Stand-in for the SDK's GL filter renderer (not rebuilt): draws nothing; it runs the camera
// preview and, while pushing, hands each preview frame (NV21) with its time in ms to its
// OnDataReceivedListener.
package com.pelvador.push.renderer;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import com.pelvador.push.listener.OnDataReceivedListener;
import com.pelvador.push.renderer.filter.VHImageFilter;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VHFilterRenderer implements GLSurfaceView.Renderer, Camera.PreviewCallback {
    private VHImageFilter filter;
    private OnDataReceivedListener listener;
    private volatile boolean pushing;
    private SurfaceTexture texture;

    public VHFilterRenderer(VHImageFilter filter) {
        this.filter = filter;
    }

    public void setFilter(VHImageFilter filter) {
        this.filter = filter;
    }

    public VHImageFilter getFilter() {
        return filter;
    }

    public void setVideoFps(int fps) {
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        this.listener = listener;
    }

    public void startPush() {
        pushing = true;
    }

    public void stopPush() {
        pushing = false;
    }

    public void release() {
        pushing = false;
        if (texture != null) texture.release();
    }

    public void startPreview(Camera camera, int rotation, boolean mirror, boolean flip) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        if (texture == null) texture = new SurfaceTexture(false);
        try {
            camera.setPreviewTexture(texture);
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.addCallbackBuffer(new byte[size.width * size.height * 3 / 2]);
        camera.setPreviewCallbackWithBuffer(this);
        camera.startPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (pushing && listener != null) listener.onData(data, System.currentTimeMillis());
        camera.addCallbackBuffer(data);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
