package service;

import android.app.Service;

/** A service that can own the xray core (V2rayVPNService): its Service, and a stop from any thread. */
public interface ProxyState {
    Service getService();

    void stopFromAnyThread();
}
