/*
 * Clock supplier with two modes over an AndroidPingProbeService. Mode 0 builds a Semaphore whose
 * permit count grows with device memory. Any other mode builds an XrayProbe from two callbacks
 * bound to the service.
 */
package ping2;

import android.app.ActivityManager;

import app.dodo.dalnetro.ping.AndroidPingProbeService;

import kotlin.jvm.functions.Function0;
import lambdas.ContextAction;
import lambdas.ContextCallback;

import java.util.Set;
import java.util.concurrent.Semaphore;

public final class ServiceSupplier implements Function0<Object> {
    public final int target;
    public final AndroidPingProbeService service;

    public ServiceSupplier(AndroidPingProbeService androidPingProbeService, int i) {
        this.target = i;
        this.service = androidPingProbeService;
    }

    @Override
    public final Object invoke() {
        switch (this.target) {
            case 0: {
                ProbeToken sessionRegistry = AndroidPingProbeService.sessionRegistry;
                Object failure;
                // Any failure while reading memory info becomes a ResultFailure, which is then
                // treated as 0 bytes and so gives the single-permit semaphore.
                try {
                    ActivityManager activityManager = this.service.getSystemService(ActivityManager.class);
                    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(memoryInfo);
                    failure = Long.valueOf(memoryInfo.totalMem);
                } catch (Throwable th) {
                    failure = kotlin.ResultKt.createFailure(th);
                }
                Long fallback = 0L;
                long totalMem = ((Number) (failure instanceof kotlin.Result.Failure ? fallback : failure)).longValue();
                // fewer parallel probes on devices with little memory
                if (totalMem < 3500000000L) {
                    return new Semaphore(1);
                }
                // The tiers are one permit below 3.5e9 bytes, two below 5.5e9 and three otherwise.
                // For example, 4,000,000,000 gives 2 permits and 8,000,000,000 gives 3.
                return totalMem < 5500000000L ? new Semaphore(2) : new Semaphore(3);
            }
            default: {
                ProbeToken sessionRegistry = AndroidPingProbeService.sessionRegistry;
                return new XrayProbe(new ContextAction(3, this.service), new ContextCallback(3, this.service));
            }
        }
    }
}
