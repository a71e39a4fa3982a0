/*
 * Contract for a renderer that draws video frames passed in as byte arrays.
 */
package com.pelvador.player.stream.play;

public interface IVHVideoPlayer {
    boolean init(int w, int h);

    void play(byte[] data, int w, int h);

    boolean isReady();

    void setDrawMode(int drawMode);

    void release();
}
