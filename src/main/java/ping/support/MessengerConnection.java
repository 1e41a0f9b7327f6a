package ping.support;

import kotlin.collections.CollectionsKt;

import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import java.util.LinkedHashMap;
import java.util.List;

import app.diagnostics.ProbeManager;

/**
 * Binding death, a null binding and disconnection all end up in the same ProbeManager.failAllAndUnbind call with the
 * client.
 */
public final class MessengerConnection implements ServiceConnection {

    public final ProbeManager client;

    public MessengerConnection(ProbeManager client) {
        this.client = client;
    }

    @Override
    public final void onBindingDied(android.content.ComponentName name) {
        ProbeManager.failAllAndUnbind(this.client);
    }

    @Override
    public final void onNullBinding(android.content.ComponentName name) {
        ProbeManager.failAllAndUnbind(this.client);
    }

    @Override
    public final void onServiceConnected(android.content.ComponentName name, IBinder binder) {
        ProbeManager client = this.client;
        // Once r is set, a late connection is ignored: no messenger is kept and nothing queued is
        // sent.
        if (client.disposed) {
            return;
        }
        // Stored before the queued requests are replayed below.
        client.remoteMessenger = new Messenger(binder);
        // Send every request that was queued while the service was not bound yet.
        for (PingRequest request : (List<PingRequest>) CollectionsKt.toList(((LinkedHashMap) client.pendingRequests).values())) {
            client.sendRequest(request);
        }
    }

    @Override
    public final void onServiceDisconnected(android.content.ComponentName name) {
        ProbeManager.failAllAndUnbind(this.client);
    }
}
