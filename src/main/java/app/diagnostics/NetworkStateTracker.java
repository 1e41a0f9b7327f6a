/*
 * Holds one process-wide network state value and tells registered listeners when it changes.
 * getInstance lazily builds the single instance, whose constructor starts an InitTask on its own
 * executor. updateState stores a new value under stateLock, then schedules a notification on each
 * listener's executor.
 */
package app.diagnostics;

import android.content.Context;

import tasks.CallbackNotifier;
import tasks.InitTask;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public final class NetworkStateTracker {
    public static NetworkStateTracker instance;
    public final Executor executor;
    public final CopyOnWriteArrayList listeners;
    public final Object stateLock;
    public int state;
    public boolean started;

    public NetworkStateTracker(Context context) {
        Executor executor = ExecutorFactory.create();
        this.executor = executor;
        this.listeners = new CopyOnWriteArrayList();
        this.stateLock = new Object();
        this.state = 0;
        executor.execute(new InitTask(28, this, context));
    }

    public static synchronized NetworkStateTracker getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkStateTracker(context);
        }
        return instance;
    }

    public final int getState() {
        synchronized (this.stateLock) {
            return state;
        }
    }

    public final void updateState(int i) {
        // Entries whose ref has been cleared are dropped first. The list's iterator is a snapshot,
        // so removing entries during the loop is allowed.
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ListenerEntry listenerEntry = (ListenerEntry) it.next();
            if (listenerEntry.ref.get() == null) {
                this.listeners.remove(listenerEntry);
            }
        }
        Iterator it2;
        synchronized (this.stateLock) {
            // The first call always notifies, even with the initial state 0. A later call with an
            // unchanged value, such as a second updateState(1), returns without notifying.
            if (this.started && this.state == i) {
                return;
            }
            this.started = true;
            this.state = i;
            // Listeners are snapshotted under the lock but notified after it is released.
            it2 = this.listeners.iterator();
        }
        while (it2.hasNext()) {
            ListenerEntry entry = (ListenerEntry) it2.next();
            entry.executor.execute(new CallbackNotifier(27, entry));
        }
    }
}
