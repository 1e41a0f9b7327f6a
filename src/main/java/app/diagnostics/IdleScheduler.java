/*
 * Keeps one delayed message 4 scheduled while a condition read from the player holds. When the
 * condition is false, pending is cleared, and d(4) is called only if a check was pending. When it
 * holds with the same itemIndex as the previous check, a w0.j_2 is passed to mainHandler once
 * intervalMs has elapsed; otherwise the time and index are recorded and message 4 is sent after
 * intervalMs.
 */
package app.diagnostics;

import android.os.SystemClock;

import app.diagnostics.B_2;
import app.diagnostics.y_2;
import app.diagnostics.z_2;

public final class IdleScheduler {
    public final int intervalMs;
    public final DiagnosticsService owner;
    public boolean pending;
    public long lastCheckTime;
    public int lastItemIndex;

    public IdleScheduler(DiagnosticsService service, int intervalMs) {
        this.owner = service;
        this.intervalMs = intervalMs;
    }

    public final void scheduleCheck() {
        B_2 loadHandler = (B_2) owner.unavailable;
        w0.B_2 player = (w0.B_2) owner.appContext;

        player.N();
        int itemIndex = player.i0.n;

        boolean idle = player.v()
            && player.w() != 1
            && player.w() != 4
            && itemIndex != 0
            && itemIndex != 1;

        if (!idle) {
            if (pending) {
                loadHandler.d(4);
            }
            pending = false;
            return;
        }

        ((z_2) owner.executor).getClass();
        long now = SystemClock.elapsedRealtime();

        // With intervalMs 500 and lastCheckTime 1000, a call at 1600 reports; lastCheckTime is not
        // refreshed, so each later call with the same index reports again.
        if (pending && lastItemIndex == itemIndex) {
            if (now - lastCheckTime >= intervalMs) {
                ((w0.w_2) owner.mainHandler).a.I(new w0.j_2(2, new y_2(4, intervalMs), 1003));
            }
            return;
        }

        pending = true;
        lastCheckTime = now;
        lastItemIndex = itemIndex;
        loadHandler.d(4);
        loadHandler.a.sendEmptyMessageDelayed(4, intervalMs);
    }
}
