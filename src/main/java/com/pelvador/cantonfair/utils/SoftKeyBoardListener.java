/*
 * Reports whether the soft keyboard is showing for an activity by watching every global layout of
 * its decor view. On each layout it takes the display height minus the bottom of the visible
 * window frame, and treats a difference over MIN_KEYBOARD_HEIGHT as a shown keyboard of that
 * height. setListener is the entry point: it builds an instance, which registers the layout
 * listener, and then attaches the callback. The instance is not returned. The two static helpers
 * do not depend on the listener.
 */
package com.pelvador.cantonfair.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import java.lang.reflect.Method;

/**
 * 功能描述:软键盘工具类
 */
public class SoftKeyBoardListener {

    private View rootView;
    int rootViewVisibleHeight;//纪录根视图的显示高度
    /**
     * Keeps the state most recently reported to the callback.
     */
    private boolean mShowFlag = false;

    /**
     * Threshold in pixels. A difference of 100 or less is reported as hidden.
     */
    public final static int MIN_KEYBOARD_HEIGHT = 100;

    public SoftKeyBoardListener(final Activity activity) {
        //获取activity的根视图
        rootView = activity.getWindow().getDecorView();

        //监听视图树中全局布局发生改变或者视图树中的某个视图的可视状态发生改变
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    // Runs on every layout pass, not only when the keyboard changes, so the
                    // callback can receive the same state several times in a row.
                    @Override
                    public void onGlobalLayout() {
                        //获取当前根视图在屏幕上显示的大小
                        if(rootView.getHeight() == 0)
                                return;
                        // Example: display height 1920 and visible frame bottom 1100 give a
                        // difference of 820, reported as shown with height 820. A frame reaching
                        // 1920 gives 0, reported as hidden.
                        int screenHeight = getScreenHeight(activity);
                        Rect r = new Rect();
                        rootView.getWindowVisibleDisplayFrame(r);
                        int visibleHeight = r.bottom;
                        checkDeviceHasNavigationBar(activity);

                        int heightDifference = screenHeight - visibleHeight;

                        // The callback is attached only after construction, and any layout before
                        // that is skipped rather than reported.
                        if (onSoftKeyBoardChangeListener != null) {

                            boolean flag = false;
                            if (heightDifference > MIN_KEYBOARD_HEIGHT) {
                                flag = true;
                            }
                            mShowFlag = flag;
                            onSoftKeyBoardChangeListener.onKeyboardChange(flag, heightDifference);
                        }

                    }


                });
    }


    /**
     * @Description 判断是否有虚拟导航栏
     */
    public static boolean checkDeviceHasNavigationBar(Context context) {
        //通过判断设备是否有返回键、菜单键(不是虚拟键,是手机屏幕外的按键)来确定是否有navigation bar
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        // Returns true only when the device has neither a permanent menu key nor a hardware back
        // key.
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        if (!hasMenuKey && !hasBackKey) {
            return true;
        }
        return false;
    }

    public static int getVirtualButtonHeight(Context context) {
        //这个方法获取可能不是真实屏幕的高度
        int realHeight = 0;
        int rawHeight = 0;
        int height = 0;

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        // Calls Display.getRealMetrics through reflection, then subtracts the display's reported
        // height from the real height. For example, 2160 minus 2040 gives 120. Any exception
        // returns 0.
        try {
            @SuppressWarnings("rawtypes")
            Class c = Class.forName("android.view.Display");
            @SuppressWarnings("unchecked")
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            realHeight = dm.heightPixels;
            rawHeight = display.getHeight();
            height = realHeight - rawHeight;
            if (height != 0) {
                //有虚拟键盘
                return height;
            } else {
                //无虚拟键盘
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * @Description 获取屏幕高度
     */
    private int getScreenHeight(Context context) {

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point outPoint = new Point();
        display.getSize(outPoint);
        // Display.getSize reports the size available to the app, which the difference in
        // onGlobalLayout is measured against.
        return outPoint.y;
    }


    private OnSoftKeyBoardChangeListener onSoftKeyBoardChangeListener;

    /**
     * Private. Only setListener assigns it.
     */
    private void setOnSoftKeyBoardChangeListener(OnSoftKeyBoardChangeListener onSoftKeyBoardChangeListener) {
        this.onSoftKeyBoardChangeListener = onSoftKeyBoardChangeListener;
    }


    public interface OnSoftKeyBoardChangeListener {
        void onKeyboardChange(boolean isShow, int keyboardHeight);
    }

    public static void setListener(Context context, OnSoftKeyBoardChangeListener onSoftKeyBoardChangeListener) {
        // The context is cast to Activity, so callers must pass an activity.
        SoftKeyBoardListener softKeyBoardListener = new SoftKeyBoardListener((Activity) context);
        softKeyBoardListener.setOnSoftKeyBoardChangeListener(onSoftKeyBoardChangeListener);
    }

}
