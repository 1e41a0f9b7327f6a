package ping.support;

import S5.l_2;

import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import java.util.LinkedHashMap;
import java.util.List;

import app.diagnostics.m_2;

/**
 * Binding death, a null binding and disconnection all end up in the same m_2.a call with the
 * client.
 */
public final class MessengerConnection implements ServiceConnection {

    public final m_2 client;

    public MessengerConnection(m_2 client) {
        this.client = client;
    }

    @Override
    public final void onBindingDied(android.content.ComponentName name) {
        m_2.a(this.client);
    }

    @Override
    public final void onNullBinding(android.content.ComponentName name) {
        m_2.a(this.client);
    }

    @Override
    public final void onServiceConnected(android.content.ComponentName name, IBinder binder) {
        m_2 client = this.client;
        // Once r is set, a late connection is ignored: no messenger is kept and nothing queued is
        // sent.
        if (client.r) {
            return;
        }
        // Stored before the queued requests are replayed below.
        client.w = new Messenger(binder);
        // Send every request that was queued while the service was not bound yet.
        for (PingRequest request : (List<PingRequest>) l_2.c1(((LinkedHashMap) client.v).values())) {
            client.d(request);
        }
    }

    @Override
    public final void onServiceDisconnected(android.content.ComponentName name) {
        m_2.a(this.client);
    }
}
