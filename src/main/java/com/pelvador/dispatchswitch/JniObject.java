/*
 * Abstract base giving subclasses four private long fields, each starting at -1.
 */
package com.pelvador.dispatchswitch;

public abstract class JniObject {
    private long mNativeObject = -1L;
    private long mNativeDelegateObject = -1L;
    private long mNativePushDelegateObject = -1L;
    private long mNativePlayDelegateObject = -1L;
}
