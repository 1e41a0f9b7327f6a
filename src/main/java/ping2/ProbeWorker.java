/*
 * One of possibly several workers that share an int[] cursor and walk a target list together,
 * pinging each target once. Each worker claims the next index under the PingManager's stateLock,
 * together with a generation check. No two workers take the same target, and all of them stop once
 * the manager's generation no longer matches. The ping method is resolved and pingOne is called
 * outside the lock, so a slow probe doesn't hold up the other workers.
 */
package ping2;

import kotlin.jvm.functions.Function2;

import java.util.List;

public final class ProbeWorker implements Runnable {
    public final List probes;
    public final int generation;
    public final PingManager scheduler;
    public final int[] cursor;
    public final PingSettings context;
    public final Function2 callback;

    public ProbeWorker(PingManager pingManager, int i, List list, int[] iArr, PingSettings pingSettings, Function2 function2) {
        this.scheduler = pingManager;
        this.generation = i;
        this.probes = list;
        this.cursor = iArr;
        this.context = pingSettings;
        this.callback = function2;
    }

    @Override
    public final void run() {
        PingManager pingManager = this.scheduler;
        int i = this.generation;
        while (true) {
            List list = this.probes;
            PingSettings pingSettings = this.context;
            Function2 function2 = this.callback;
            PingTarget target;
            String pingMethod;
            synchronized (pingManager.stateLock) {
                if (i != pingManager.generation) {
                    return;
                }
                int[] iArr = this.cursor;
                // An exhausted list ends this worker. With 3 targets, for example, the cursor
                // hands out 0, 1 and 2, and any worker that then reads 3 returns.
                if (iArr[0] >= list.size()) {
                    return;
                }
                int i2 = iArr[0];
                iArr[0] = i2 + 1;
                target = (PingTarget) list.get(i2);
            }
            pingMethod = PingSupport.pingMethod(target, pingSettings);
            // Unsupported targets are skipped and the loop moves on, while a false result from
            // pingOne stops this worker.
            if (!pingMethod.equals("unsupported") && !scheduler.pingOne(i, target, pingMethod, pingSettings, null, function2)) {
                return;
            }
        }
    }
}
