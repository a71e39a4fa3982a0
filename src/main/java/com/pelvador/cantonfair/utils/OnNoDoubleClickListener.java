/*
 * Click listener that drops clicks arriving within mThrottleFirstTime milliseconds (1000 by
 * default) of the last accepted click, and passes the others to onNoDoubleClick.
 */
package com.pelvador.cantonfair.utils;

import android.view.View;

public abstract class OnNoDoubleClickListener implements View.OnClickListener {
    private int mThrottleFirstTime = 1000;
    private long mLastClickTime = 0;

    public OnNoDoubleClickListener() {}

    public OnNoDoubleClickListener(int throttleFirstTime) {
        this.mThrottleFirstTime = throttleFirstTime;
    }

    @Override
    public void onClick(View view) {
        long currentTime = System.currentTimeMillis();
        // With 1000 ms, a click at t is accepted and one at t+600 is dropped without moving the
        // window, so the next click is accepted from t+1001 on.
        if (currentTime - mLastClickTime > mThrottleFirstTime) {
            mLastClickTime = currentTime;
            onNoDoubleClick(view);
        }
    }

    public abstract void onNoDoubleClick(View v);

}
