/* Stand-in for libv2ray (AndroidLibXrayLite, the gomobile xray core, not served by any Maven repository): only the members the app calls. */
package libv2ray;

public final class Libv2ray {
    private Libv2ray() {}

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }

    static org.json.JSONObject parse(String configContent) throws Exception {
        try {
            org.json.JSONObject root = new org.json.JSONObject(configContent);
            if (root.optJSONArray("outbounds") == null) {
                throw new Exception("infra/conf: no outbounds");
            }
            return root;
        } catch (org.json.JSONException e) {
            throw new Exception("infra/conf: failed to read config: " + e.getMessage());
        }
    }

    /**
     * Delay of a TCP connect to the first outbound's server when it is on this machine
     * (127.0.0.1); -1 for any other address, since nothing else may be contacted.
     */
    public static long measureOutboundDelay(String configContent, String url) throws Exception {
        org.json.JSONObject outbound = parse(configContent).getJSONArray("outbounds").getJSONObject(0);
        org.json.JSONObject settings = outbound.optJSONObject("settings");
        org.json.JSONArray servers = settings == null ? null
                : settings.has("vnext") ? settings.optJSONArray("vnext") : settings.optJSONArray("servers");
        org.json.JSONObject server = servers == null ? null : servers.optJSONObject(0);
        if (server == null || !"127.0.0.1".equals(server.optString("address"))) {
            return -1L;
        }
        long start = System.nanoTime();
        try (java.net.Socket socket = new java.net.Socket()) {
            socket.connect(new java.net.InetSocketAddress("127.0.0.1", server.optInt("port")), 3000);
        }
        return Math.max(1L, (System.nanoTime() - start) / 1_000_000L);
    }
}
