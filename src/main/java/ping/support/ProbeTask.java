/*
 * Drives one PingWorker through a single step chosen by mode: either running the measurement, or
 * cancelling the probe or killing the process if it is not yet marked ready. Running records the
 * current thread and picks a tcp, icmp or http measurement from the "kind" argument. It turns
 * every failure into a reason string and always ends in finishOnce. finishOnce releases resources,
 * sets ready so the other modes do nothing, reports, and posts a DispatchTask of kind 0 to the
 * main handler when no probes remain.
 */
package ping.support;

import android.os.Process;

import app.dodo.dalnetro.ping.AndroidPingProbeService;

import java.net.Socket;

import javax.net.ssl.SSLException;

import xray.tun.XrayTunSupport;

import libv2ray.CoreController;

import app.util.PayloadCodec;

// Mode 0 cancels a probe on timeout, mode 1 runs it, any other mode kills the process if it has not finished.
public final class ProbeTask implements Runnable {
    public final PingWorker probe;
    public final int mode;

    public ProbeTask(PingWorker probe, int mode) {
        this.mode = mode;
        this.probe = probe;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0 -> {
                PingWorker probe = this.probe;
                if (!probe.ready.get()) {
                    probe.cancel("timeout");
                }
            }
            case 1 -> {
                PingWorker probe = this.probe;
                probe.thread = Thread.currentThread();
                Long latencyMs = null;
                String str = null;
                try {
                    // A probe without a bound network fails at once with reason network, before
                    // any timeout check or measurement.
                    if (probe.service.boundNetwork == null) {
                        throw new ProbeException("network");
                    } else {
                        probe.checkTimeout();
                        String kind = probe.args.getString("kind");
                        if (kind == null) {
                            throw new ProbeException("unsupported");
                        }
                        long connectTimeMs;
                        switch (kind) {
                                case "tcp":
                                    connectTimeMs = probe.measureTcp();
                                    break;
                                case "icmp":
                                    connectTimeMs = probe.measureIcmp();
                                    break;
                                case "http_head", "http_get":
                                    connectTimeMs = probe.measureHttp();
                                    break;
                                default:
                                    throw new ProbeException("unsupported");
                        }
                        // Latency is clamped to at least 1 ms, so a measured 0 is reported as 1.
                        latencyMs = connectTimeMs < 1 ? 1 : connectTimeMs;
                    }
                } catch (ProbeException e2) {
                    str = e2.reason;
                } catch (SSLException unused) {
                    str = "tls";
                } catch (Throwable unused2) {
                    // Any other failure, including runtime errors, is reported as cancelled when
                    // the probe's cancel flag is set, and as network otherwise.
                    str = probe.cancelled.get() ? "cancelled" : "network";
                } finally {
                    finishOnce(probe, latencyMs, str);
                }
            }
            default -> {
                PingWorker probe = this.probe;
                if (!probe.ready.get()) {
                    Process.killProcess(Process.myPid());
                }
                return;
            }
        }
    }

    // Releases everything the probe holds, reports its result and stops the service once no probe is left.
    private static void finishOnce(PingWorker probe, Long latencyMs, String reason) {
        try {
            // getAndSet(null) hands the socket to only one caller, so it is closed at most once
            // even if this runs twice.
            Socket socket = (Socket) probe.socketRef.getAndSet(null);
            if (socket != null) {
                socket.close();
            }
        } catch (Throwable ignored) {
        }
        probe.killProcess();
        PayloadCodec.closeConfigFd(probe.args);
        CoreController core = (CoreController) probe.controllerRef.getAndSet(null);
        if (core != null) {
            try {
                core.stopLoop();
                // If the core still reports running after stopLoop, or stopping throws, the whole
                // process is killed rather than left with a live core.
                if (core.getIsRunning()) {
                    Process.killProcess(Process.myPid());
                }
            } catch (Throwable e) {
                Process.killProcess(Process.myPid());
            }
        }
        if (probe.coreReady) {
            XrayTunSupport.release();
        }
        if (probe.acquired) {
            probe.service.probeLimiter.release();
        }
        // ready is set before the result is reported, so a later mode-0 or other-mode task on this
        // probe does nothing.
        probe.ready.set(true);
        // Two-argument remove drops the entry only if it still maps to this probe.
        probe.service.activeProbes.remove(probe.requestId, probe);
        probe.report(latencyMs, reason);
        if (probe.service.activeProbes.isEmpty()) {
            AndroidPingProbeService service = probe.service;
            service.mainHandler.post(new DispatchTask(0, service));
        }
    }
}
