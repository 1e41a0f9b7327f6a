/*
 * Reacts to background-state changes by walking, under ContextProvider.LOCK, a copy of all
 * registered ContextProvider instances. For each provider with background notifications enabled it
 * logs the change. When the app moves to the foreground, it also calls onForeground on the
 * foreground handler of each listener's owning provider. A move into the background only produces
 * the log line.
 */
package delegates;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public final class BackgroundStateNotifier implements v1.BackgroundStateObserver {
    public static final AtomicReference listenerRef = new AtomicReference();

    @Override
    public final void onBackgroundStateChanged(boolean inBackground) {
        synchronized (ContextProvider.LOCK) {
            // The loop runs over a snapshot of the instance map's values taken while the lock is
            // held.
            ArrayList arrayList = new ArrayList(ContextProvider.INSTANCES.values());
            int size = arrayList.size();
            int i = 0;
            while (i < size) {
                Object obj = arrayList.get(i);
                i++;
                ContextProvider contextProvider = (ContextProvider) obj;
                if (contextProvider.backgroundNotificationsEnabled.get()) {
                    Log.d("FirebaseApp", "Notifying background state change listeners.");
                    for (BackgroundStateListener listener : (CopyOnWriteArrayList<BackgroundStateListener>) contextProvider.backgroundStateListeners) {
                        ContextProvider owner = listener.provider;
                        // The handler belongs to the listener's own provider, which may differ
                        // from the provider being iterated.
                        if (!inBackground) {
                            ((Y1.ForegroundHandler) owner.foregroundHandler.get()).onForeground();
                        }
                    }
                }
            }
        }
    }
}
