/*
 * Lifecycle owner that also exposes an OnBackPressedDispatcher through a getter.
 */
package androidx.activity;

public interface OnBackPressedOwner extends androidx.lifecycle.LifecycleOwner {
    OnBackPressedDispatcher getOnBackPressedDispatcher();
}
