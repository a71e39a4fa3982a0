package android.arch.lifecycle;

/**
 * Stand-in for android.arch.lifecycle:viewmodel, which no registry serves: support-fragment's
 * FragmentActivity implements it, and Glide checks for FragmentActivity.
 */
public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
