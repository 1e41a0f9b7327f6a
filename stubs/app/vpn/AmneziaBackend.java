/* Stand-in for the AmneziaWG tunnel library (org.amnezia.awg, not served by any Maven repository): only the members the app calls. */
package app.vpn;

import tunnel.AmneziaTunnel;
import tunnel.TunnelState;

/** Holds the active tunnel; a config it cannot read fails setTunnelState. */
public class AmneziaBackend {
    public AmneziaTunnel activeTunnel;
    public TunnelState backendState;
    public String config;

    public AmneziaTunnel getActiveTunnel() {
        return activeTunnel;
    }

    /** state 0 brings the tunnel up with config, any other state takes it down. */
    public void setTunnelState(AmneziaTunnel tunnel, int state, String config) throws Exception {
        if (state == 0) {
            if (config == null || !config.contains("[Interface]")) {
                throw new IllegalArgumentException("Unable to parse AmneziaWG config");
            }
            this.config = config;
            tunnel.state = 0;
            activeTunnel = tunnel;
        } else {
            tunnel.state = 1;
            if (activeTunnel == tunnel) {
                activeTunnel = null;
            }
        }
    }

    public void setBackendState(TunnelState state) {
        backendState = state;
    }
}
