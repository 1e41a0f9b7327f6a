/*
 * Adapts an Android CancellationSignal to libbox's Func callback, so that libbox calling invoke
 * cancels the signal.
 */
package vpn.control;

import android.os.CancellationSignal;

import io.nekohasekai.libbox.Func;

public final class CancelSignalFunc implements Func {
    public final int kind;
    public final CancellationSignal signal;

    public CancelSignalFunc(CancellationSignal signal, int i) {
        this.kind = i;
        this.signal = signal;
    }

    @Override // io.nekohasekai.libbox.Func
    public final void invoke() {
        // Both kinds cancel the same signal, so the kind value does not change behavior.
        switch (this.kind) {
            case 0:
                this.signal.cancel();
                return;
            default:
                this.signal.cancel();
                return;
        }
    }
}
