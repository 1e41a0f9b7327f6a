/*
 * A Consumer whose behaviour depends on the integer kind given at construction. Kind 0 treats the
 * payload as a VPN builder and passes it, together with the accepted string, to a static helper on
 * the backend service. Every other kind treats the payload as a q_2 object and installs the
 * accepted socket factory on it.
 */
package app.vpn;

import android.net.VpnService;

import java.util.function.Consumer;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.amnezia.awg.backend.AbstractBackend$VpnService;

import v6.q_2;

public final class BackendConsumer implements Consumer {
    public final int kind;
    public final Object payload;

    public BackendConsumer(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void accept(Object object) {
        switch (kind) {
            case 0: {
                // android.net.VpnService$Builder
                AbstractBackend$VpnService.b((VpnService.Builder) payload, (String) object);
                break;
            }

            default: {
                final q_2 config = (q_2) payload;

                // SocketFactory
                SocketFactory socketFactory = (SocketFactory) object;

                e6.h.e(socketFactory, "socketFactory");
                {
                    // SSL socket factories are rejected with IllegalArgumentException before any
                    // field of the payload changes.
                    if (socketFactory instanceof SSLSocketFactory) {
                        throw new IllegalArgumentException("socketFactory instanceof SSLSocketFactory");
                    }

                    // If the factory differs from the one already held in o, field B is cleared
                    // before the new factory is stored. An equal factory leaves B as it is.
                    if (!socketFactory.equals(config.o)) {
                        config.B = null;
                    }

                    config.o = socketFactory;
                }
            }

        }
    }

}
