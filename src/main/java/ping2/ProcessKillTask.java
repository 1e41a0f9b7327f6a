/*
 * Kills the current process only if its token still holds the session claim. A released or
 * replaced claim, or a token of 0 or less, does nothing.
 */
package ping2;

import app.dodo.dalnetro.ping.AndroidPingProbeService;

public final class ProcessKillTask implements Runnable {
    public final long token;

    public ProcessKillTask(long j) {
        this.token = j;
    }

    @Override
    public final void run() {
        long token = this.token;
        if (AndroidPingProbeService.sessionRegistry.isClaimedBy(token)) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
