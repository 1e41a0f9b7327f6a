/* Stand-in for libv2ray (AndroidLibXrayLite, the gomobile xray core, not served by any Maven repository): only the members the app calls. */
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String message);
}
