/*
 * Reads the VPN service's always-on and lockdown flags into a VpnStatus, returning null instead of
 * throwing when the platform level is too old or the read fails. settingsActions holds three
 * settings intent action names.
 */
package app.vpn;

import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import kotlin.Result.Failure;
import app.log.NetworkHelper;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class VpnStatusReader {

    public static final List settingsActions = CollectionsKt.listOf(new String[]{
            "android.settings.VPN_SETTINGS",
            "android.settings.WIRELESS_SETTINGS",
            "android.settings.SETTINGS"});

    public static VpnStatus currentStatus() {
        Object result;
        // isAlwaysOn and isLockdownEnabled exist only from API level 29, so older devices get null
        // without trying.
        if (Build.VERSION.SDK_INT < 29) {
            return null;
        }
        try {
            VpnService service = new VpnService();
            result = new VpnStatus(service.isAlwaysOn(), service.isLockdownEnabled());
        } catch (Throwable th) {
            // Any throwable becomes a failure value; only its class name is logged, and null is
            // returned.
            result = NetworkHelper.asFailure(th);
        }
        Throwable err = result instanceof Failure ? ((Failure) result).exception : null;
        if (err != null) {
            Log.w("ExampleKillSwitch", "state unavailable: " + err.getClass().getSimpleName());
        }
        return result instanceof Failure ? null : (VpnStatus) result;
    }
}
