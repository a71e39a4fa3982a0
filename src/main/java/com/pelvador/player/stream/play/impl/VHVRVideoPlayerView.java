/*
 * Adapts the YUV OpenGL preview view to the player interface: init sets the preview size, flipping
 * and color format and marks the view ready, and play passes frames to the preview only once init
 * has run.
 */
package com.pelvador.player.stream.play.impl;

import android.content.Context;
import android.util.AttributeSet;

import com.opengl.GL_Preview_YUV;
import com.pelvador.player.stream.play.IVHVideoPlayer;

public class VHVRVideoPlayerView extends GL_Preview_YUV implements IVHVideoPlayer {
    boolean mReady=false;

    public VHVRVideoPlayerView(Context context) {
        super(context);
    }

    public VHVRVideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean init(int w, int h) {
        setPreviewW(w);
        setPreviewH(h);
        setIsFlip(true);
        setColorFormat(19);
        mReady=true;
        return mReady;
    }

    @Override
    public void play(byte[] data, int w, int h) {
        // The w and h arguments are not used here, so frames are drawn at the size set in init.
        if(isReady())
            setdata(data);
    }

    @Override
    public boolean isReady() {

        return mReady;
    }

    @Override
    public void release() {
        // Only the preview is released; mReady stays as it was, so isReady still reports the last
        // value set by init.
        setRelease();
    }



}
