/*
 * Exposes the native Xray engine through static JNI methods and loads the library while the class
 * initializes. Most methods take a long engine handle, with nativeCreate and nativeFree as the
 * create and release calls, and RustSocketProtector carries descriptor-protection callbacks back
 * into Java. Load failures are caught, so class initialization still succeeds, and callers check
 * getLoadError before using the natives.
 */
package app.dodo.dalnetro.core;

/**
 * JNI bindings to the native Xray engine. The library is loaded once; if loading fails, the
 * reason is kept and returned by {@link #getLoadError()}.
 */
public final class RustXrayNative {
    public static final int $stable = 0;
    /**
     * Sole instance, needed only for getLoadError because every native method is static.
     */
    public static final RustXrayNative INSTANCE = new RustXrayNative();

    /**
     * Null after a successful load; otherwise it holds the failure text captured in the static
     * block.
     */
    public static final String loadError;
    static {
        String error = null;
        try {
            // An explicit library path takes precedence over the bundled library.
            String path = System.getProperty("dodo.xray.jni.path");
            // System.load needs an absolute file path, while loadLibrary maps the bare name
            // through the library search path.
            if (path != null) {
                System.load(path);
            } else {
                System.loadLibrary("dodo_xray_jni");
            }
        } catch (Throwable t) {
            String message = t.getMessage();
            // An error without a message falls back to its simple class name, such as
            // UnsatisfiedLinkError.
            error = message == null ? t.getClass().getSimpleName() : message;
        }
        loadError = error;
    }

    private RustXrayNative() {
    }

    public final String getLoadError() {
        return loadError;
    }

    /**
     * If the library did not load, calling any native method throws UnsatisfiedLinkError.
     */
    public static final native String nativeAbiVersion();

    public static final native void nativeCancelProbes(long instance);

    public static final native long nativeCapabilities();

    public static final native boolean nativeCloseConnection(long instance, long connectionId);

    public static final native String nativeConfigWarnings(long instance);

    public static final native String nativeConnectionSnapshot(long instance);

    public static final native long nativeCreate();

    public static final native void nativeFree(long instance);

    public static final native void nativeLoadConfig(long instance, String config);

    public static final native long[] nativeProbe(long instance, String target, long timeoutMs, String payload);

    public static final native long nativeRebindCarriers(long instance);

    public static final native String nativeRecentOpenErrors(long instance);

    public static final native void nativeSetDnsBootstrapMode(long instance, int mode);

    public static final native void nativeSetFileLogging(long instance, String path, boolean enabled);

    public static final native void nativeSetGeodataDir(long instance, String dir, boolean available);

    public static final native void nativeSetProbeRoundTrip(boolean enabled);

    public static final native void nativeSetRuntimeProfile(long instance, int profile);

    public static final native void nativeSetSocketProtector(long instance, RustSocketProtector protector);

    public static final native void nativeSetTunFd(long instance, int fd, boolean ipv4);

    public static final native void nativeSetTunMtu(long instance, int mtu);

    public static final native void nativeStart(long instance);

    public static final native void nativeStop(long instance);

    public static final native long[] nativeTunStats(long instance);

    public static final native String nativeTunStatsText(long instance);
}
