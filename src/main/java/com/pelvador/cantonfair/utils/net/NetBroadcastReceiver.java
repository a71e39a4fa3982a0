/*
 * Built with a listener and registered by NetUtil. On each broadcast it reads the current active
 * network and passes on its ConnectivityManager type, such as TYPE_WIFI or TYPE_MOBILE.
 */
package com.pelvador.cantonfair.utils.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells its listener the active network's type on each connectivity change, -1 when none is left.
 */
public class NetBroadcastReceiver extends BroadcastReceiver {
    private final NetChangeListener listener;

    public NetBroadcastReceiver(NetChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that exists but is not connected also reports -1, so listeners treat -1 as
        // offline.
        listener.onChangeListener(info != null && info.isConnected() ? info.getType() : -1);
    }

    public interface NetChangeListener {
        void onChangeListener(int code);
    }
}
