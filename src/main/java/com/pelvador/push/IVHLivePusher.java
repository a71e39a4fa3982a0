/*
 * Controls for a live stream pusher, which reports its progress through a VHPlayerListener.
 */
package com.pelvador.push;

import com.pelvador.player.Constants;
import com.pelvador.player.VHPlayerListener;

public interface IVHLivePusher {
    Constants.State getState();

    void start(String url);

    void stop();

    void pause();

    void resume();

    void release();

    void setListener(VHPlayerListener listener);
}
