package testing;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * VpnService.Builder on the JVM: Android's own addAddress/addRoute parse addresses with hidden
 * InetAddress methods the JVM lacks. This records what the service configures and establishes a
 * file descriptor of a temporary file as the TUN interface.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static final List<String> addresses = new ArrayList<>();
    public static final List<String> routes = new ArrayList<>();
    public static final List<String> dnsServers = new ArrayList<>();
    public static final List<String> disallowed = new ArrayList<>();
    public static int mtu;
    public static String session;

    public static void reset() {
        addresses.clear();
        routes.clear();
        dnsServers.clear();
        disallowed.clear();
        mtu = 0;
        session = null;
    }

    @org.robolectric.annotation.RealObject
    VpnService.Builder self;

    @Implementation
    protected void __constructor__(VpnService service) {
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return self;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return self;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return self;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowed.add(packageName);
        return self;
    }

    @Implementation
    protected VpnService.Builder setMtu(int value) {
        mtu = value;
        return self;
    }

    @Implementation
    protected VpnService.Builder setSession(String value) {
        session = value;
        return self;
    }

    @Implementation
    protected VpnService.Builder setMetered(boolean metered) {
        return self;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        File tun = File.createTempFile("tun", ".dev");
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
