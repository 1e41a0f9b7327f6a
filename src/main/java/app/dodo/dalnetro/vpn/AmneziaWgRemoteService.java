package app.dodo.dalnetro.vpn;

import android.net.VpnService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vpn.control.LifecycleLease;
import vpn.control.VpnStateController;
import vpn.platform.NamedThreadFactory;

/**
 * The AmneziaWG VPN service (started by VpnStateController.startAmnezia with the actions
 * app.dodo.dalnetro.amneziawg.START/STOP). Its state holder is VpnStateController; lifecycle
 * tasks run one at a time on executor and act only while their lease is currentTunnel.
 * Written from its callers.
 */
public class AmneziaWgRemoteService extends VpnService {
    public static final VpnStateController STATE = VpnStateController.INSTANCE;
    public static final VpnStateController controller = STATE;
    public static final VpnStateController tunnelManager = STATE;
    public static final Object lock = new Object();
    public static LifecycleLease currentTunnel;
    public static final ExecutorService executor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(3));
}
