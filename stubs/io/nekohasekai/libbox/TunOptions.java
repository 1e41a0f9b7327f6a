/* Stand-in for the sing-box library (libbox, gomobile AAR, not served by any Maven repository): only the members the app calls. */
package io.nekohasekai.libbox;

/** The tun inbound of a config: its addresses, routes, packages, mtu and auto_route (see BoxService.start). */
public class TunOptions {
    public int mtu = 9000;
    public boolean autoRoute = true;
    public java.util.List<RoutePrefix> inet4 = new java.util.ArrayList<>();
    public java.util.List<RoutePrefix> inet6 = new java.util.ArrayList<>();
    public java.util.List<RoutePrefix> inet4Route = new java.util.ArrayList<>();
    public java.util.List<RoutePrefix> inet6Route = new java.util.ArrayList<>();
    public java.util.List<String> includePackages = new java.util.ArrayList<>();
    public java.util.List<String> excludePackages = new java.util.ArrayList<>();

    public int getMtu() {
        return mtu;
    }

    public boolean getAutoRoute() {
        return autoRoute;
    }

    static RoutePrefixIterator prefixes(java.util.List<RoutePrefix> list) {
        java.util.Iterator<RoutePrefix> it = list.iterator();
        return new RoutePrefixIterator() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public RoutePrefix next() {
                return it.next();
            }
        };
    }

    static StringIterator strings(java.util.List<String> list) {
        java.util.Iterator<String> it = list.iterator();
        return new StringIterator() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public String next() {
                return it.next();
            }
        };
    }

    public RoutePrefixIterator getInet4Address() {
        return prefixes(inet4);
    }

    public RoutePrefixIterator getInet6Address() {
        return prefixes(inet6);
    }

    public RoutePrefixIterator getInet4RouteAddress() {
        return prefixes(inet4Route);
    }

    public RoutePrefixIterator getInet6RouteAddress() {
        return prefixes(inet6Route);
    }

    public StringIterator getIncludePackage() {
        return strings(includePackages);
    }

    public StringIterator getExcludePackage() {
        return strings(excludePackages);
    }

    /** As libbox: the address after the first IPv4 address, where the core answers DNS; none without room for it. */
    public StringBox getDNSServerAddress() throws Exception {
        if (inet4.isEmpty() || inet4.get(0).prefix() == 32) {
            throw new Exception("the tun address leaves no room for a DNS address");
        }
        byte[] address = java.net.InetAddress.getByName(inet4.get(0).address()).getAddress();
        for (int i = address.length - 1; i >= 0 && ++address[i] == 0; i--) {
        }
        StringBox box = new StringBox();
        box.value = java.net.InetAddress.getByAddress(address).getHostAddress();
        return box;
    }
}
