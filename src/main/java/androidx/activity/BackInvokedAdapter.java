/*
 * Platform back-invoked callback that forwards by kind. Kind 0 calls handleOnBackPressed on an
 * OnBackPressedCallback target, and any other kind runs the target as a Runnable. A target of the
 * wrong type fails with ClassCastException.
 */
package androidx.activity;

import android.window.OnBackInvokedCallback;

public final class BackInvokedAdapter implements OnBackInvokedCallback {
    public final int kind;
    public final Object target;

    public BackInvokedAdapter(int event, Object owner) {
        this.kind = event;
        this.target = owner;
    }

    public final void onBackInvoked() {
        switch (this.kind) {
            case 0:
                ((androidx.activity.OnBackPressedCallback) this.target).handleOnBackPressed();
                break;
            default:
                ((Runnable) this.target).run();
                break;
        }
    }
}
