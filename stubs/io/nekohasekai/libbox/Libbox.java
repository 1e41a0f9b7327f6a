/* Stand-in for the sing-box library (libbox, gomobile AAR, not served by any Maven repository): only the members the app calls. */
package io.nekohasekai.libbox;

public final class Libbox {
    static final StringBox serviceError = new StringBox();
    public static SetupOptions options;
    public static String locale;

    private Libbox() {}

    public static void setup(SetupOptions setupOptions) throws Exception {
        options = setupOptions;
    }

    public static void setLocale(String value) {
        locale = value;
    }

    public static void clearServiceError() {
        serviceError.value = null;
    }

    public static StringBox readServiceError() {
        return serviceError;
    }

    /** Fails, as the library does, on a config that is not a JSON object. */
    public static BoxService newService(String configContent, PlatformInterface platform) throws Exception {
        try {
            return new BoxService(new org.json.JSONObject(configContent), platform);
        } catch (org.json.JSONException e) {
            serviceError.value = "decode config: " + e.getMessage();
            throw new Exception(serviceError.value);
        }
    }
}
