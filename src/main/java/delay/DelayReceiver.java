package delay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.CountDownLatch;

/** Takes one "<package>.CONNECTED_V2RAY_SERVER_DELAY" answer (extra DELAY) and unregisters. */
public final class DelayReceiver extends BroadcastReceiver {
    public final long[] output;
    public final CountDownLatch latch;

    public DelayReceiver(long[] output, CountDownLatch latch) {
        this.output = output;
        this.latch = latch;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        output[0] = intent.getLongExtra("DELAY", -1L);
        try {
            context.unregisterReceiver(this);
        } catch (Exception ignored) {
        }
        latch.countDown();
    }
}
