/*
 * A dialog without a title that back and outside taps cannot cancel. setTitle fills its text, and
 * the exit button dismisses it before calling the listener, if one is set.
 */
package com.pelvador.cantonfair.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelvador.cantonfair.R;
import com.pelvador.cantonfair.base.BaseDialog;

/**
 * Tells why the room cannot go on and offers only an exit.
 */
public class OutDialog extends BaseDialog {
    private OnExitClickListener mListener;

    public OutDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_out);
        setCancelable(false);
        findViewById(R.id.tv_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the listener runs, so the dialog is already gone whatever the
                // listener does, including finishing the activity.
                dismiss();
                if (mListener != null) {
                    mListener.onClick();
                }
            }
        });
    }

    public void setTitle(String title) {
        ((TextView) findViewById(R.id.tv_title)).setText(title);
    }

    public void setOnExitClickListener(OnExitClickListener onExitClickListener) {
        mListener = onExitClickListener;
    }

    public interface OnExitClickListener {
        void onClick();
    }
}
