package testing;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/** What ActivityManager.getRunningServices reports, as Android would while a service runs. */
public final class VpnServices {
    private VpnServices() {}

    public static void markRunning(Context context, Class<?> service) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(context, service);
        info.pid = android.os.Process.myPid();
        info.foreground = true;
        info.started = true;
        info.activeSince = SystemClock.elapsedRealtime();
        ArrayList<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        list.add(info);
        shadowOf(context.getSystemService(ActivityManager.class)).setServices(list);
    }

    public static void clear(Context context) {
        shadowOf(context.getSystemService(ActivityManager.class)).setServices(Collections.emptyList());
    }
}
