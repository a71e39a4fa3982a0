/*
 * Gives the app's activities a shared start-up and one loading dialog. showLoadProgress and
 * hideLoadProgress both work on the loadDialog field, which is null whenever no dialog is held.
 */
package com.pelvador.cantonfair.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.pelvador.cantonfair.widget.DialogUtils;

/**
 * Subclasses set their layout and presenter, then call super.onCreate, which runs initView.
 */
public abstract class BaseActivity extends Activity {
    protected Context mContext;
    private Dialog loadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        initView();
    }

    protected abstract void initView();

    public void showLoadProgress() {
        // A second call while the dialog is still showing keeps the current dialog, so a single
        // hide is enough to dismiss it.
        if (loadDialog == null || !loadDialog.isShowing()) {
            loadDialog = DialogUtils.showLoadingProgress(this, false);
        }
    }

    public void hideLoadProgress() {
        if (loadDialog != null) {
            loadDialog.dismiss();
            // Cleared so that the next show builds a fresh dialog; a hide with no dialog held does
            // nothing.
            loadDialog = null;
        }
    }

    public void baseShowToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
