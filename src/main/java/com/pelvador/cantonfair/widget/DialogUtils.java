/*
 * Builds a loading dialog with a fixed style and layout, and touches outside it cancel it only
 * when isCancelable is true. The context is cast to Activity. The dialog is shown only if that
 * activity is not destroyed, but it is returned either way so the caller can dismiss it.
 */
package com.pelvador.cantonfair.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.pelvador.cantonfair.R;

public class DialogUtils {

    public  static Dialog showLoadingProgress(Context context, boolean isCancelable) {
        Dialog dialog = new Dialog(context, R.style.progress_dialog_style);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading_progress, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(isCancelable);
        Activity activity = (Activity)context;
        if(!activity.isDestroyed()){
            dialog.show();
        }
        return  dialog;
    }
}
