/*
 * Pairs the registration and removal of one NetBroadcastReceiver. open must come before release,
 * on the same context, and each open replaces the receiver held.
 */
package com.pelvador.cantonfair.utils.net;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Listens for connectivity changes between open and release.
 */
public class NetUtil {
    private NetBroadcastReceiver receiver;

    public void open(Context context, NetBroadcastReceiver.NetChangeListener listener) {
        receiver = new NetBroadcastReceiver(listener);
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void release(Context context) {
        context.unregisterReceiver(receiver);
    }
}
