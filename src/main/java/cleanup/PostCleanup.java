package cleanup;

import app.v2ray.control.V2rayController;

/** Posted after an xray operation finished: kind 1 dispatches the next queued operation. */
public final class PostCleanup implements Runnable {
    public final int kind;

    public PostCleanup(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        V2rayController.dispatchNext();
    }
}
