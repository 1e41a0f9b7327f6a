/*
 * Finishes a broadcast's PendingResult at most once, however many times invoke is called. Several
 * holders can share the same AtomicBoolean, and only the first compareAndSet from false to true
 * calls finish. The two modes differ only in which receiver class's static field is read first.
 * Reading that field triggers the class's static initialization if it has not run yet.
 */
package app.network;

import android.content.BroadcastReceiver;

import app.core.Unit;
import app.dodo.dalnetro.network.NetworkSwitchReceiver;
import app.dodo.dalnetro.vpn.ToggleVpnReceiver;
import app.functions.Clock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ReceiverFinisher implements Clock {
    public final int mode;

    public final AtomicBoolean finished;

    public final BroadcastReceiver.PendingResult result;

    public ReceiverFinisher(AtomicBoolean atomicBoolean, BroadcastReceiver.PendingResult pendingResult, int i) {
        this.mode = i;
        this.finished = atomicBoolean;
        this.result = pendingResult;
    }

    @Override
    public final Object invoke() {
        int mode = this.mode;
        Unit unit = Unit.INSTANCE;
        BroadcastReceiver.PendingResult result = this.result;
        AtomicBoolean finished = this.finished;
        switch (mode) {
            case 0:
                {
                    // Touches the receiver class before finishing.
                    ExecutorService executor = NetworkSwitchReceiver.executor;
                    // PendingResult.finish throws IllegalStateException when called a second time,
                    // and the shared flag keeps that call from repeating.
                    if (finished.compareAndSet(false, true)) {
                        result.finish();
                    }
                    return unit;
                }
            default:
                {
                    // Touches the receiver class before finishing.
                    int requestCode = ToggleVpnReceiver.requestCode;
                    if (finished.compareAndSet(false, true)) {
                        result.finish();
                    }
                    return unit;
                }
        }
    }
}
