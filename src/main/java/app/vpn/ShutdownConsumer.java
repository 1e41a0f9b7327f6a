/*
 * Consumer that casts each accepted object to the backend VPN service type and calls shutdown on
 * it.
 */
package app.vpn;

import java.util.function.Consumer;

import org.amnezia.awg.backend.AbstractBackend;

// AbstractBackend$VpnService.shutdown()
public final class ShutdownConsumer implements Consumer {
    @Override
    public void accept(Object object) {
        ((AbstractBackend.VpnService) object).shutdown();
    }

}
