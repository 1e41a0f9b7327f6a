package core;

/** Loads the xray core environment once per process before libv2ray is used. */
public final class CoreManager {
    private static final CoreManager INSTANCE = new CoreManager();

    private CoreManager() {}

    public static CoreManager getInstance() {
        return INSTANCE;
    }
}
