/*
 * Wraps a native dispatch-switch object behind a single shared Java instance. Loading the class
 * loads the native library. Each constructed instance creates its native counterpart, and
 * finalization deletes it. All real work happens in the native methods, which take plain strings
 * and ints. The nested enum maps each switch model to a fixed int, and the nested interface
 * declares the callbacks and value getters a delegate object can supply.
 */
package com.pelvador.dispatchswitch;

public class DispatchSwitch extends JniObject {
    private static volatile DispatchSwitch mDispatchSwitch;

    static {
        // Any native method can only be linked after this library loads; if loading fails, class
        // initialization throws UnsatisfiedLinkError and no instance can be made.
        System.loadLibrary("PelvadorDispatchSwitch");
        mDispatchSwitch = null;
    }

    public DispatchSwitch() {
        // Every Java instance creates its own native object, so getInstance is the way to share
        // one.
        NewDispatchSwitch();
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs only when the garbage collector finalizes the object, at no fixed time; the native
        // delete comes before the superclass finalize.
        DeleteDispatchSwitch();
        super.finalize();
    }

    /**
     * Double-checked lazy creation; the field is volatile, so no thread sees a reference before
     * construction completes.
     */
    public static DispatchSwitch getInstance() {
        if (mDispatchSwitch == null) {
            synchronized (DispatchSwitch.class) {
                if (mDispatchSwitch == null) {
                    mDispatchSwitch = new DispatchSwitch();
                }
            }
        }
        return mDispatchSwitch;
    }

    /*****************************
     * native functions
     **************************************************/
    private native void NewDispatchSwitch();

    public native int SetDispatchData(String dispatchData);

    public native void Init(int dispatchSwitchModel);

    public native int Start(String playUrl, String playUrlType);

    public native void Stop();

    public native void Reset();

    public native void SetPlayEvent(int kEventCode, String eventMessage);

    public native void SetDelegate(Object delegate);

    public native void DeleteDispatchSwitch();

    public native void PushMsgInfo();

    /*****************************
     * delegate
     **************************************************/
    public interface DispatchSwitchDelegate {
        public void OnDispatchWithUrl(String url);

        public void OnStartWithUrl(String url, String playUrlType);

        public void OnStopPlay();

        public void OnSupportResolutions(String resolutions);

        public void OnPlayEvent(int kEventCode, String eventMessage);

        public int GetBufferTimeSec();

        public String GetDefaultPlayUrls();

        public String GetDispatchUrl();
    }


    /**
     * getValue gives 0 for automatic switching and 1 for no switching, matching the int parameter
     * of Init.
     */
    public enum PelvaDorDispatchSwitchModel {

        kPelvaDorAutoSwitchOriginalResolutionModel(0),
        kPelvaDorNoSwitchOriginalResolutionModel(1);

        private int _value;

        private PelvaDorDispatchSwitchModel(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }
    }
}
