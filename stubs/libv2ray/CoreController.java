/* Stand-in for libv2ray (AndroidLibXrayLite, the gomobile xray core, not served by any Maven repository): only the members the app calls. */
package libv2ray;

/** Runs one config: startLoop fails on a config it cannot read, else reports running. */
public class CoreController {
    private final CoreCallbackHandler handler;
    private boolean running;
    public String config;
    public int tunFd;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public void startLoop(String configContent, int tunFd) throws Exception {
        Libv2ray.parse(configContent);
        this.config = configContent;
        this.tunFd = tunFd;
        running = true;
        if (handler != null) {
            handler.startup();
        }
    }

    public void stopLoop() throws Exception {
        running = false;
        if (handler != null) {
            handler.shutdown();
        }
    }

    public boolean getIsRunning() {
        return running;
    }
}
