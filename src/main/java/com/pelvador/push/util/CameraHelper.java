/*
 * Passes camera queries and opening straight to the static android.hardware.Camera API, and
 * computes how far to rotate the preview from the camera's mounting angle and the display
 * rotation.
 */
package com.pelvador.push.util;

import android.app.Activity;
import android.hardware.Camera;

public class CameraHelper {

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public Camera openCamera(int id) {
        return Camera.open(id);
    }

    public void getCameraInfo(int id, Camera.CameraInfo info) {
        Camera.getCameraInfo(id, info);
    }

    /** 预览需要旋转的角度，使画面与屏幕方向一致 */
    public int getCameraDisplayOrientation(Activity activity, int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        // getRotation returns 0 to 3 in quarter turns, converted here to degrees.
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera is mirrored, so the angle is inverted. Example: orientation 270 with
            // rotation 0 gives 90; a back camera at 90 with display rotation 90 gives 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
