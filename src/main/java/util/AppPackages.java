package util;

/** Builds the package-scoped action names, e.g. "<package>.action.REFRESH_VPN_SURFACES". */
public final class AppPackages {
    private AppPackages() {}

    public static String concat(String packageName, String suffix) {
        return packageName + suffix;
    }
}
