/*
 * Finishes a broadcast's PendingResult at most once, however many times invoke is called. Several
 * holders can share the same AtomicBoolean, and only the first compareAndSet from false to true
 * calls finish. The two modes differ only in which receiver class's static field is read first.
 * Reading that field triggers the class's static initialization if it has not run yet.
 */
package app.network;

import android.content.BroadcastReceiver;

import kotlin.Unit;
import app.dodo.dalnetro.network.NetworkSwitchReceiver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ReceiverFinisher {
    public final int mode;

    public final AtomicBoolean finished;

    public final BroadcastReceiver.PendingResult result;

    public ReceiverFinisher(AtomicBoolean atomicBoolean, BroadcastReceiver.PendingResult pendingResult, int i) {
        this.mode = i;
        this.finished = atomicBoolean;
        this.result = pendingResult;
    }

    public final Object finish() {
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
                    if (finished.compareAndSet(false, true)) {
                        result.finish();
                    }
                    return unit;
                }
        }
    }
}
