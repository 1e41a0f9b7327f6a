package launch;

import android.content.Context;
import android.content.Intent;

/** startForegroundService, API 26 and later. */
public final class ServiceLauncher {
    private ServiceLauncher() {}

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
