/*
 * Kills the current process when run, if the shared probeSequence holds an error equal to the
 * token captured at construction; a token of zero or below never matches.
 */
package ping.support;

import android.os.Process;

import app.dodo.dalnetro.ping.AndroidPingProbeService;

public final class KillProcessTask implements Runnable {

    public final long token;

    public KillProcessTask(long token) {
        this.token = token;
    }

    @Override
    public final void run() {
        if (AndroidPingProbeService.probeSequence.isErrorFor(this.token)) {
            Process.killProcess(Process.myPid());
        }
    }
}
