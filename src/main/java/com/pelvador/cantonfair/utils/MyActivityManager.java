/*
 * Keeps a process-wide record of the activity most recently passed to setCurrentActivity, and of
 * the one before it. Both are held as weak references, so a getter returns null if nothing was
 * ever set or if that activity has since been garbage-collected. All three methods lock the same
 * object, so a reader never sees the current reference changed without the previous one.
 */
package com.pelvador.cantonfair.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class MyActivityManager {
    private static MyActivityManager sInstance = new MyActivityManager();
    private Object activityUpdateLock = new Object();
    /**
     * Holds null until the first setCurrentActivity call.
     */
    private WeakReference<Activity> sCurrentActivityWeakRef;
    private WeakReference<Activity> sPreActivityWeakRef;

    private MyActivityManager() {

    }

    public static MyActivityManager getInstance() {
        return sInstance;
    }

    public Activity getCurrentActivity() {
        synchronized (activityUpdateLock) {
            Activity currentActivity = null;
            if (sCurrentActivityWeakRef != null) {
                currentActivity = sCurrentActivityWeakRef.get();
            }
            return currentActivity;
        }
    }

    public void setCurrentActivity(Activity activity) {
        synchronized (activityUpdateLock) {
            // The old current activity becomes the previous one. Setting the same activity twice
            // makes both getters return it.
            sPreActivityWeakRef = sCurrentActivityWeakRef;
            sCurrentActivityWeakRef = new WeakReference<>(activity);
        }
    }

    public Activity getPreActivity() {
        synchronized (activityUpdateLock) {
            return sPreActivityWeakRef != null ? sPreActivityWeakRef.get() : null;
        }
    }

}
