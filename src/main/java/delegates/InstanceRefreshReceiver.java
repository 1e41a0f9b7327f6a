/*
 * One-shot broadcast receiver. On its first broadcast it refreshes every registered
 * ContextProvider while holding ContextProvider.LOCK, then unregisters itself.
 */
package delegates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicReference;

public final class InstanceRefreshReceiver extends BroadcastReceiver {
    public static final AtomicReference sharedReceiver = new AtomicReference();
    public final Context context;

    public InstanceRefreshReceiver(Context context) {
        this.context = context;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        synchronized (ContextProvider.LOCK) {
            for (ContextProvider provider : (Iterable<ContextProvider>) (androidx.collection.e_2) ContextProvider.INSTANCES.values()) {
                provider.refresh();
            }
        }
        // Unregisters through the context it was built with, not the one passed in, so it must
        // have been registered through that stored context.
        this.context.unregisterReceiver(this);
    }
}
