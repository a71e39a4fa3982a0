package android.arch.lifecycle;

/**
 * Stand-in for android.arch.lifecycle:viewmodel, which no registry serves: FragmentActivity
 * creates one and clears it; nothing in this app stores view models in it.
 */
public class ViewModelStore {
    /**
     * Does nothing here, unlike the library's clear(), which clears each stored view model.
     */
    public final void clear() {
    }
}
