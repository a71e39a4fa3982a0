/*
 * Confirmation dialog with two buttons. The "over" button notifies OnExitClickListener if one is
 * set, then dismisses. The cancel button only dismisses. Any of the three constructors loads the
 * layout and wires the buttons, so the listener can be set before or after construction.
 */
package com.pelvador.cantonfair.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.pelvador.cantonfair.R;
import com.pelvador.cantonfair.base.BaseDialog;

/**
 * 结束确认弹窗
 */

public class EndDialog extends BaseDialog {
    private Context mContext;
    /**
     * Optional. While it is null, the "over" button just closes the dialog.
     */
    private OnExitClickListener mListener;

    public void setOnExitClickListener(OnExitClickListener onExitClickListener) {
        mListener = onExitClickListener;
    }

    public EndDialog(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public EndDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
        init();
    }

    public EndDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
        init();
    }

    /**
     * 初始化
     */

    private void init() {
        setContentView(R.layout.dialog_end);

        findViewById(R.id.tv_over).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so the dialog is still showing while the
                // listener runs.
                if (mListener != null) {
                    mListener.onClick();
                }
                dismiss();
            }
        });
        // Cancel never reaches the listener.
        findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public interface OnExitClickListener {
        void onClick();
    }

}
