/*
 * Tracks the player's position against a known duration for the current timeline entry and drives
 * message 3 on loadHandler. Before the end is reached, or while the player is not ready, it clears
 * pending and, when ready with a known duration, schedules message 3 for the scaled time left.
 * Once a ready player has reached the end, it remembers the entry, periodIndex and itemIndex and
 * schedules message 3 after intervalMs. If a later call finds those same keys after intervalMs, it
 * passes a w0.j_2 to mainHandler.
 */
package app.diagnostics;

import android.os.SystemClock;

import java.util.Objects;

import p0.N_2;
import p0.P_2;
import app.diagnostics.B_2;
import app.diagnostics.D_2;
import app.diagnostics.y_2;
import app.diagnostics.z_2;

public final class LoadScheduler {
    /**
     * Marks an unknown duration; the value equals -Long.MAX_VALUE.
     */
    private static final long TIME_UNSET = -9223372036854775807L;

    public final int intervalMs;
    public final DiagnosticsService owner;
    public boolean pending;
    public long lastCheckTime;
    public Object lastKey;
    public int lastWindowIndex;
    public int lastItemIndex;

    public LoadScheduler(DiagnosticsService service, int intervalMs) {
        this.owner = service;
        this.intervalMs = intervalMs;
    }

    public final void scheduleCheck() {
        N_2 period = (N_2) owner.readerBusy;
        B_2 loadHandler = (B_2) owner.unavailable;
        w0.B_2 player = (w0.B_2) owner.appContext;

        P_2 timeline = player.s();
        Object mediaItem = null;
        if (!timeline.p()) {
            int windowIndex = player.p();
            mediaItem = timeline.l(windowIndex);
        }

        int periodIndex = player.m();
        int itemIndex = player.n();
        long position = player.q();
        long duration = TIME_UNSET;

        // With an entry but periodIndex -1, position is shifted by period.e and duration taken
        // from period.d, both through D_2.Z; with periodIndex set, duration comes from player.u();
        // with neither, it stays unset.
        if (mediaItem != null && periodIndex == -1) {
            timeline.g(mediaItem, period);
            position -= D_2.Z(period.e);
            duration = D_2.Z(period.d);
        } else if (periodIndex != -1) {
            duration = player.u();
        }

        boolean ready = player.w() == 3 && player.v();
        if (ready) {
            player.N();
            ready = player.i0.n == 0;
        }

        // The early branch runs when the player is not ready, the duration is unset, or the
        // position is still short of the duration.
        if (!ready || duration == TIME_UNSET || position < duration) {
            loadHandler.d(3);
            if (ready && duration != TIME_UNSET) {
                player.N();
                long remaining = duration - position;
                // Example: 3000 left with a divisor of 1.5 gives a 2000 ms delay.
                int delayMs = (int)Math.ceil(remaining / player.i0.o.a);
                loadHandler.a.sendEmptyMessageDelayed(3, delayMs);
            }
            pending = false;
            return;
        }

        ((z_2) owner.executor).getClass();
        long now = SystemClock.elapsedRealtime();

        // Objects.equals lets a null entry match a null lastKey; a change in any of the three keys
        // restarts the interval.
        if (pending && Objects.equals(mediaItem, lastKey) && periodIndex == lastWindowIndex && itemIndex == lastItemIndex) {
            if (now - lastCheckTime >= intervalMs) {
                ((w0.w_2) owner.mainHandler).a.I(new w0.j_2(2, new y_2(3, intervalMs), 1003));
            }
            return;
        }

        pending = true;
        lastCheckTime = now;
        lastKey = mediaItem;
        lastWindowIndex = periodIndex;
        lastItemIndex = itemIndex;
        loadHandler.d(3);
        loadHandler.a.sendEmptyMessageDelayed(3, intervalMs);
    }
}
