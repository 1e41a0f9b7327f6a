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

    public ProbeWorker(PingManager scheduler, int generation, List probes, int[] cursor, PingSettings context, Function2 callback) {
        this.scheduler = scheduler;
        this.generation = generation;
        this.probes = probes;
        this.cursor = cursor;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void run() {
        PingManager pingManager = this.scheduler;
        int generation = this.generation;
        while (true) {
            List list = this.probes;
            PingSettings pingSettings = this.context;
            Function2 function2 = this.callback;
            PingTarget target;
            String pingMethod;
            synchronized (pingManager.stateLock) {
                if (generation != pingManager.generation) {
                    return;
                }
                int[] cursor = this.cursor;
                // An exhausted list ends this worker. With 3 targets, for example, the cursor
                // hands out 0, 1 and 2, and any worker that then reads 3 returns.
                if (cursor[0] >= list.size()) {
                    return;
                }
                int index = cursor[0];
                cursor[0] = index + 1;
                target = (PingTarget) list.get(index);
            }
            pingMethod = PingSupport.pingMethod(target, pingSettings);
            // Unsupported targets are skipped and the loop moves on, while a false result from
            // pingOne stops this worker.
            if (!pingMethod.equals("unsupported") && !scheduler.pingOne(generation, target, pingMethod, pingSettings, null, function2)) {
                return;
            }
        }
    }
}
