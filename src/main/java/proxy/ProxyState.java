package proxy;

import android.app.Service;

/** The proxy-only xray service as a possible owner of the core: its Service, and a stop from any thread. */
public interface ProxyState {
    Service asService();

    void requestStop();
}
