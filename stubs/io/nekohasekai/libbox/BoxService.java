/* Stand-in for the sing-box library (libbox, gomobile AAR, not served by any Maven repository): only the members the app calls. */
package io.nekohasekai.libbox;

/** A service made from a config: start opens the tun through the platform, close ends it. */
public class BoxService {
    public final org.json.JSONObject config;
    public final PlatformInterface platform;
    public boolean running;
    public int tunFd = -1;

    BoxService(org.json.JSONObject config, PlatformInterface platform) {
        this.config = config;
        this.platform = platform;
    }

    public void start() throws Exception {
        TunOptions options = new TunOptions();
        org.json.JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            org.json.JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound != null && "tun".equals(inbound.optString("type"))) {
                options.mtu = inbound.optInt("mtu", options.mtu);
                options.autoRoute = inbound.optBoolean("auto_route", true);
                for (String address : list(inbound, "address", "inet4_address", "inet6_address")) {
                    (address.contains(":") ? options.inet6 : options.inet4).add(prefix(address));
                }
                for (String route : list(inbound, "route_address", "inet4_route_address", "inet6_route_address")) {
                    (route.contains(":") ? options.inet6Route : options.inet4Route).add(prefix(route));
                }
                options.includePackages = list(inbound, "include_package");
                options.excludePackages = list(inbound, "exclude_package");
            }
        }
        if (platform != null) {
            tunFd = platform.openTun(options);
        }
        running = true;
    }

    /** The strings under the keys, each a string or a list of them (sing-box's listable fields). */
    static java.util.List<String> list(org.json.JSONObject inbound, String... keys) {
        java.util.List<String> values = new java.util.ArrayList<>();
        for (String key : keys) {
            org.json.JSONArray array = inbound.optJSONArray(key);
            for (int i = 0; array != null && i < array.length(); i++) {
                values.add(array.optString(i));
            }
            if (array == null && !inbound.optString(key).isEmpty()) {
                values.add(inbound.optString(key));
            }
        }
        return values;
    }

    /** A prefix "address/bits"; one without bits fails the start as sing-box fails the config. */
    static RoutePrefix prefix(String text) {
        String[] parts = text.split("/", 2);
        return new RoutePrefix(parts[0], Integer.parseInt(parts[1]));
    }

    public void close() throws Exception {
        running = false;
    }
}
