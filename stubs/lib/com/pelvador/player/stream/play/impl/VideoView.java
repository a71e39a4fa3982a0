// Stand-in for the SDK's GL video view (not rebuilt): a plain View that takes the player's
// frames and readiness but draws nothing.
package com.pelvador.player.stream.play.impl;

import android.content.Context;
import android.view.View;

public class VideoView extends View {
    private volatile boolean ready;

    public VideoView(Context context) {
        super(context);
    }

    public boolean init(int w, int h) {
        ready = true;
        return ready;
    }

    public void play(byte[] data, int w, int h) {
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setDrawMode(int drawMode) {
    }

    public void release() {
        ready = false;
    }
}
