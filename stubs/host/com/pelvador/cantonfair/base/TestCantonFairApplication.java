package com.pelvador.cantonfair.base;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Camera;
import android.os.Handler;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

/**
 * Part of the Robolectric host, which takes this class in place of CantonFairApplication (its
 * "Test" name rule): the device it stands for has a back and a front camera, and Android creates
 * a bound service and hands its binder to the caller, which the Robolectric host does not, so this
 * does it here.
 */
public class TestCantonFairApplication extends CantonFairApplication {

    @Override
    public void onCreate() {
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = facing == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(facing, info);
        }
        super.onCreate();
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Each call builds a new service and calls onBind, unlike Android, which binds to an
            // already running one.
            IBinder binder = Robolectric.buildService(type, intent).create().get().onBind(intent);
            new Handler(getMainLooper()).post(() -> connection.onServiceConnected(intent.getComponent(), binder));
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
