/*
 * Runs one V2rayController operation with the stored callback on whichever thread executes it:
 * kind 0 calls b and every other kind calls g.
 */
package tasks;

import dev.cydenor.flutter_v2ray_client.v2ray.V2rayController;

public final class OperationRunner implements Runnable {

    public final int kind;

    public final V2rayController.OperationCallback callback;

    public OperationRunner(V2rayController.OperationCallback callback, int i) {
        this.kind = i;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                V2rayController.b(this.callback);
                return;
            default:
                V2rayController.g(this.callback);
                return;
        }
    }
}
