/* Stand-in for the sing-box library (libbox, gomobile AAR, not served by any Maven repository): only the members the app calls. */
package io.nekohasekai.libbox;

/** The tun inbound of a config: here the first "tun" inbound's address, mtu and auto_route. */
public class TunOptions {
    public int mtu = 9000;
    public boolean autoRoute = true;
    public java.util.List<RoutePrefix> inet4 = new java.util.ArrayList<>();

    public int getMtu() {
        return mtu;
    }

    public boolean getAutoRoute() {
        return autoRoute;
    }

    public RoutePrefixIterator getInet4Address() {
        java.util.Iterator<RoutePrefix> it = inet4.iterator();
        return new RoutePrefixIterator() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public RoutePrefix next() {
                return it.next();
            }
        };
    }

    public RoutePrefixIterator getInet6Address() {
        return null;
    }

    public RoutePrefixIterator getInet4RouteAddress() {
        return null;
    }

    public RoutePrefixIterator getInet6RouteAddress() {
        return null;
    }

    public StringIterator getIncludePackage() {
        return null;
    }

    public StringIterator getExcludePackage() {
        return null;
    }

    public StringBox getDNSServerAddress() {
        return null;
    }
}
