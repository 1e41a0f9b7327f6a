/*
 * Runs one of several unrelated actions when posted as a Runnable. The kind given at construction
 * picks the action, and the single target is cast to the type that kind expects, so a mismatched
 * target fails with ClassCastException only inside run. ProbeTask posts kind 0 to the main handler
 * after the last active probe finishes.
 */
package ping.support;

import D6.r_2;

import android.os.Process;

import app.dodo.dalnetro.ping.AndroidPingProbeService;

import com.google.android.material.carousel.CarouselLayoutManager;

import app.functional.l_2;

import l.n_2;

import app.diagnostics.m_2;

import w0.B_2;
import w0.H_2;
import w0.d0_2;

import y0.E_2;
import y0.G_2;

public final class DispatchTask implements Runnable {

    public final int kind;
    public final Object target;

    public DispatchTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                final AndroidPingProbeService service = (AndroidPingProbeService) target;
                final long token = service.serviceId;
                // The service id is read at run time, and the process is killed only when the
                // shared probeSequence holds an error equal to that id.
                if (AndroidPingProbeService.probeSequence.isErrorFor(token)) {
                    Process.killProcess(Process.myPid());
                }
                return;
            }
            case 1: {
                final B_2 player = (B_2) target;
                final n_2 holder = player.D;
                final int audioSessionId = q0.h.w(player.f).generateAudioSessionId();
                // A result of -1 is stored as 0, so this step never stores -1 in holder.f.
                final Integer sessionId = audioSessionId == -1 ? 0 : audioSessionId;
                holder.f = sessionId;
                final s0.b_2 task = new s0.b_2(holder, sessionId, 0);
                app.diagnostics.B_2 handler = (app.diagnostics.B_2) holder.c;
                // The task is handed on only while the handler's looper thread is alive; otherwise
                // it is dropped, though holder.f has already been updated.
                if (handler.a.getLooper().getThread().isAlive()) {
                    handler.c(task);
                }
                return;
            }
            case 2: {
                final H_2 player = (H_2) target;
                final x0.d_2 collector = player.M;
                collector.L(collector.G(), 1034, new x0.b_2(0));
                return;
            }
            case 3: {
                final d0_2 message = (d0_2) target;
                try {
                    // The empty synchronized block only takes and releases the message's monitor
                    // before delivery begins.
                    synchronized (message) {
                    }
                    try {
                        message.a.c(message.c, message.d);
                    } finally {
                        message.a(true);
                    }
                } catch (w0.j_2 error) {
                    s0.a_2.f(
                            "ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", error);
                    throw new RuntimeException(error);
                }
                return;
            }
            case 4: {
                final x0.d_2 collector = (x0.d_2) target;
                collector.L(
                        collector.G(),
                        1028,
                        new x0.b_2(8));
                collector.f.h();
                return;
            }
            case 5: {
                final m_2 manager = (m_2) target;
                manager.k(-1, new x0.c_2(3));
                return;
            }
            case 6: {
                final E_2 sink = (E_2) target;
                // Once the counter reaches 300000, the flag on sink.n.r is raised and the counter
                // restarts at 0; for example, 299999 leaves both unchanged.
                if (sink.a0 >= 300000L) {
                    ((G_2) sink.n.r).i1 = true;
                    sink.a0 = 0L;
                }
                return;
            }
            case 7: {
                final r_2 action = (r_2) target;
                action.invoke();
                return;
            }
            case 8: {
                final l_2 task = (l_2) target;
                task.a(Boolean.FALSE);
                return;
            }
            case 9:
            default: {
                final CarouselLayoutManager carouselLayoutManager = (CarouselLayoutManager) target;
                carouselLayoutManager.M();
            }
        }
    }

    /**
     * Builds a kind-2 task for the player; the int argument is not stored.
     */
    public DispatchTask(H_2 player, int i) {
        this.kind = 2;
        this.target = player;
    }

    /**
     * Builds a kind-3 task whose target is the message; the player argument is not stored.
     */
    public DispatchTask(H_2 player, d0_2 message) {
        this.kind = 3;
        this.target = message;
    }
}
