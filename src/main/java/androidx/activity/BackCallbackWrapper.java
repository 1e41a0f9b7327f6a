/*
 * Lifecycle observer that, on ON_CREATE, attaches the activity's platform OnBackInvokedDispatcher
 * to the OnBackPressedDispatcher and reapplies the enabled-callbacks state to it. Every other
 * event is ignored.
 */
package androidx.activity;

import android.window.OnBackInvokedDispatcher;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class BackCallbackWrapper implements LifecycleEventObserver {
    public final ComponentActivity callback;
    public final OnBackPressedDispatcher dispatcher;

    public BackCallbackWrapper(OnBackPressedDispatcher onBackPressedDispatcher, ComponentActivity activity) {
        this.dispatcher = onBackPressedDispatcher;
        this.callback = activity;
    }

    @Override
    public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_CREATE) {
            OnBackInvokedDispatcher backInvokedDispatcher = Api33Impl.getOnBackInvokedDispatcher(this.callback);
            OnBackPressedDispatcher onBackPressedDispatcher = this.dispatcher;
            // The dispatcher field is set before the update call, so the current
            // hasEnabledCallbacks value is applied against the platform dispatcher just obtained.
            onBackPressedDispatcher.onBackInvokedDispatcher = backInvokedDispatcher;
            onBackPressedDispatcher.updateBackInvokedCallbackState(onBackPressedDispatcher.hasEnabledCallbacks);
        }
    }
}
