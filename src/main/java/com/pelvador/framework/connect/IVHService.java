/*
 * Callback contract for a listener that receives connection state changes and messages for its
 * channel.
 */
package com.pelvador.framework.connect;

import com.pelvador.message.ConnectServer;

public interface IVHService {
    void onConnectStateChanged(ConnectServer.State state, int serverType);

    void onMessage(String msg);

    String getChannelId();
}
