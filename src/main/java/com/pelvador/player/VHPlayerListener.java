/*
 * Callback through which a pusher or player reports state, events and errors.
 */
package com.pelvador.player;

public interface VHPlayerListener {
    void onStateChanged(Constants.State state);

    void onEvent(int type, String msg);

    void onError(int type, int code, String msg);
}
