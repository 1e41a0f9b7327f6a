package compat;

import android.net.VpnService;
import android.os.Build;

/** VpnService.Builder calls of API 29 and later, kept apart so older releases never load them. */
public final class VpnBuilderCompat {
    private VpnBuilderCompat() {}

    /** The tunnel is not metered, so apps see the underlying network's metering. */
    public static void setMetered(VpnService.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false);
        }
    }

    public static void configure(VpnService.Builder builder) {
        setMetered(builder);
    }
}
