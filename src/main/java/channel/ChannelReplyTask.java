package channel;

import android.content.Context;
import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;

/**
 * Runs an AmneziaWG start or stop off the channel thread, then answers the call on the main thread:
 * true when the task returned, "amneziawg_error" with the message (or the exception's simple class
 * name) when it threw.
 */
final class ChannelReplyTask implements Runnable {
    private final Runnable task;
    private final Context context;
    private final MethodChannel.Result reply;

    ChannelReplyTask(Runnable task, Context context, MethodChannel.Result reply) {
        this.task = task;
        this.context = context;
        this.reply = reply;
    }

    @Override
    public void run() {
        Handler mainHandler = new Handler(context.getMainLooper());
        try {
            task.run();
            mainHandler.post(() -> reply.success(Boolean.TRUE));
        } catch (Exception e) {
            String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            mainHandler.post(() -> reply.error("amneziawg_error", message, null));
        }
    }
}
