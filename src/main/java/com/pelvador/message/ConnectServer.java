/*
 * Holds at most one OkHttp WebSocket at a time. connect cancels any earlier socket before opening
 * a new one. The listener ignores events from any socket other than the current one, so a replaced
 * connection cannot change state. State goes to CONNECTING on connect and CONNECTED on open. It
 * returns to DISCONNECT on disconnect, on failure, or when the server starts closing.
 * EventCallback may be invoked on the caller's thread or on OkHttp's socket thread.
 */
package com.pelvador.message;

import android.text.TextUtils;

import com.pelvador.framework.VHAPI;
import com.pelvador.logmanager.L;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * 一条 WebSocket 长连接：状态变化与收到的文本消息交给 EventCallback
 */
public abstract class ConnectServer {
    private static final String TAG = "ConnectServer";

    public enum State {
        STATE_CONNECTING, STATE_CONNECTED, STATE_DISCONNECT
    }

    public interface EventCallback {
        void onStateChanged(State state);

        void onMsg(String msg);
    }

    /**
     * Read without the lock, so getState may briefly lag a change made on another thread.
     */
    private State mState = State.STATE_DISCONNECT;
    private EventCallback mCallback;
    private WebSocket mSocket;

    public State getState() {
        return mState;
    }

    public void setEventCallback(EventCallback callback) {
        mCallback = callback;
    }

    /**
     * 断开旧连接后连接 url；url 为空时只断开
     */
    public synchronized void connect(String url) {
        // The old socket is cancelled first; any late callbacks from it then fail the identity
        // check in Listener.
        disconnect();
        // An empty url leaves the object disconnected.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        setState(State.STATE_CONNECTING);
        // newWebSocket returns at once; the connection opens asynchronously and reaches onOpen
        // later.
        mSocket = VHAPI.getOkHttpClient().newWebSocket(new Request.Builder().url(url).build(), new Listener());
    }

    public synchronized void disconnect() {
        // DISCONNECT is reported only when a socket actually existed, so repeated calls do not
        // notify twice.
        if (mSocket != null) {
            mSocket.cancel();
            mSocket = null;
            setState(State.STATE_DISCONNECT);
        }
    }

    /**
     * Takes a local copy so a concurrent disconnect that nulls mSocket cannot cause a null
     * dereference between the check and the send; nothing is sent without a socket.
     */
    protected void send(String text) {
        WebSocket socket = mSocket;
        if (socket != null) {
            socket.send(text);
        }
    }

    /**
     * Every caller holds the object's lock: connect and disconnect are synchronized, and the
     * listener enters a synchronized block.
     */
    private void setState(State state) {
        mState = state;
        if (mCallback != null) {
            mCallback.onStateChanged(state);
        }
    }

    private class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (ConnectServer.this) {
                // Only the current socket may mark the connection as open.
                if (webSocket == mSocket) setState(State.STATE_CONNECTED);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // Not synchronized; messages from a socket that has since been replaced are dropped.
            if (webSocket == mSocket && mCallback != null) {
                mCallback.onMsg(text);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Closing is handled like a failure, so the socket is cancelled at once; the null
            // throwable means nothing is logged.
            onFailure(webSocket, null, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            if (t != null) L.e(TAG, t.toString());
            synchronized (ConnectServer.this) {
                // disconnect re-enters the same monitor, which Java permits; a stale socket's
                // failure is ignored.
                if (webSocket == mSocket) disconnect();
            }
        }
    }
}
