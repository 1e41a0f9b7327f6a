package routing;

import android.net.IpPrefix;
import android.net.VpnService;

import java.net.InetAddress;

/** Builder.excludeRoute (API 33) for the bypass subnets. */
public final class SubnetRouteHelper {
    private SubnetRouteHelper() {}

    public static IpPrefix toIpPrefix(InetAddress address, int prefixLength) {
        return new IpPrefix(address, prefixLength);
    }

    public static void excludeRoute(VpnService.Builder builder, IpPrefix prefix) {
        builder.excludeRoute(prefix);
    }
}
