/*
 * Runnable with three modes over one PingProbe: a timeout watchdog (0), the probe run itself (1),
 * and a process kill (2) if the probe never finished. Mode 1 records its thread, takes a probe
 * slot, dispatches on the "kind" argument and turns the outcome into either a latency or a reason
 * string. Its finally block always frees the socket, resources, args and slot. It also sets done
 * before reporting, which is the flag modes 0 and 2 check.
 */
package ping2;

import app.dodo.dalnetro.ping.AndroidPingProbeService;


import java.net.Socket;

import javax.net.ssl.SSLException;

public final class ProbeRunnable implements Runnable {
    public final int target;
    public final PingProbe probe;

    public ProbeRunnable(PingProbe probe, int target) {
        this.target = target;
        this.probe = probe;
    }

    @Override
    public final void run() {
        PingProbe pingProbe;
        String failReason = "cancelled";
        String networkReason = "network";
        switch (this.target) {
            case 0:
                pingProbe = this.probe;
                if (!pingProbe.done.get()) {
                    // Only an unfinished probe is stopped, so a watchdog that fires after
                    // completion has no effect.
                    pingProbe.stop("timeout");
                }
                return;
            case 1:
                pingProbe = this.probe;
                Long latency = null;
                String reason = null;
                pingProbe.worker = Thread.currentThread();
                try {
                    // Without a service socket the probe fails at once with the reason "network".
                    if (pingProbe.service.boundNetwork != null) {
                        pingProbe.acquireSlot();
                        String kind = pingProbe.args.getString("kind");
                        Long measured;
                        // A missing kind and an unknown kind both fail with the reason
                        // "unsupported".
                        if (kind == null) {
                            throw new ProbeException("unsupported");
                        }
                        switch (kind) {
                            case "http_get":
                                measured = pingProbe.runProxyTest();
                                break;
                            case "tcp":
                                measured = pingProbe.tcpConnect();
                                break;
                            case "icmp":
                                measured = pingProbe.runPing();
                                break;
                            case "http_head":
                                measured = pingProbe.runProxyTest();
                                break;
                            case "http_batch":
                                // A batch probe reports no latency, so it completes with a null
                                // value.
                                pingProbe.runConfigTest();
                                measured = null;
                                break;
                            default:
                                throw new ProbeException("unsupported");
                        }
                        if (measured != null) {
                            long value = measured;
                            // Latency is clamped to at least 1, so a measured 0 is reported as 1
                            // and a success never reads as 0.
                            latency = Long.valueOf(value < 1 ? 1 : value);
                        }
                    } else {
                        throw new ProbeException(networkReason);
                    }
                } catch (ProbeException e) {
                    reason = e.getReason();
                } catch (SSLException e2) {
                    reason = "tls";
                } catch (Throwable th) {
                    if (!pingProbe.stopped.get()) {
                        failReason = networkReason;
                    }
                    reason = failReason;
                } finally {
                    try {
                        // getAndSet(null) clears the reference as it reads it, so this reference
                        // yields the socket for closing at most once.
                        Socket socket = pingProbe.socket.getAndSet(null);
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (Throwable th2) {
                        // closing the socket is best effort
                    }
                    pingProbe.destroyProcess();
                    util.ProbeIo.closeConfigFd(pingProbe.args);
                    // The slot is returned only if it was taken, because the no-socket path ends
                    // before acquireSlot runs.
                    if (pingProbe.permitAcquired) {
                        pingProbe.service.probeSlots.getValue().release();
                    }
                    // done is set before removal and completion, so from here on the watchdog and
                    // kill modes see the probe as finished.
                    pingProbe.done.set(true);
                    // The two-argument remove drops the entry only while it still maps to this
                    // probe, leaving alone any newer probe under the same id.
                    pingProbe.service.activeProbes.remove(pingProbe.requestId, pingProbe);
                    pingProbe.report(latency, reason);
                    // When the last active probe finishes, a follow-up task is posted to the main
                    // handler.
                    if (pingProbe.service.activeProbes.isEmpty()) {
                        AndroidPingProbeService androidPingProbeService = pingProbe.service;
                        androidPingProbeService.mainHandler.post(new ProcessKillTask(androidPingProbeService.getSessionId()));
                    }
                }
                return;
            default:
                // Kills the whole process if the probe still hasn't finished when this runs.
                if (!this.probe.done.get()) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                return;
        }
    }
}
