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
                String address = inbound.optString("address", inbound.optString("inet4_address", ""));
                if (address.contains("/")) {
                    String[] parts = address.split("/");
                    options.inet4.add(new RoutePrefix(parts[0], Integer.parseInt(parts[1])));
                }
            }
        }
        if (platform != null) {
            tunFd = platform.openTun(options);
        }
        running = true;
    }

    public void close() throws Exception {
        running = false;
    }
}
