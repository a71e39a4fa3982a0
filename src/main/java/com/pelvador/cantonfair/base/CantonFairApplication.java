/*
 * Runs once per process before any activity. The order of steps matters: the SDK init reads the
 * user id that loadFromLocal has just restored, and the same api_host string goes to both
 * HttpManager and the SDK.
 */
package com.pelvador.cantonfair.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.pelvador.cantonfair.R;
import com.pelvador.cantonfair.http.HttpManager;
import com.pelvador.cantonfair.utils.MyActivityManager;
import com.pelvador.framework.PelvadorSDK;

/**
 * The app's start: points the back end and the SDK at the configured host, loads the stored user
 * and keeps MyActivityManager's current activity.
 */
public class CantonFairApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        String host = getString(R.string.api_host);
        HttpManager.setBaseUrl(host);
        // Must come before the SDK init. When no user is stored, the id passed on is null, because
        // the getter reads an empty UserResponse.
        UserManger.loadFromLocal(this);
        PelvadorSDK.getInstance().init(this, getString(R.string.sdk_app_id), UserManger.getUserResponseId(), host);
        // Only onActivityResumed does any work, so the manager holds whichever activity came to
        // the front last. The other callbacks are left empty.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                MyActivityManager.getInstance().setCurrentActivity(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
