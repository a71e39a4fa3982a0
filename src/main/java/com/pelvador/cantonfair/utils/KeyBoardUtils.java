package com.pelvador.cantonfair.utils;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 *
 * 功能描述:软键盘管理工具类
 *
 */
public class KeyBoardUtils {

    /**
     * 打开软键盘
     * @param mEditText 输入框
     * @param mContext 上下文
     */
    public static void openKeyboard(EditText mEditText, Context mContext) {
        // The cast assumes the context returns an InputMethodManager; unlike hideSoftInput there
        // is no null check, so a null service throws here.
        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The toggle follows a refused showSoftInput so the keyboard is still raised when the
        // edit text has no focus yet; after a shown keyboard it would hide it again.
        if (!imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED)) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

    }

    public static void hideSoftInput(EditText et,Activity activity)
    {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm == null)
            return;

        // Passing 0 as flags hides the keyboard whether it was shown implicitly or forced.
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }
}
