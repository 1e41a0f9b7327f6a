package pipes;

import android.os.Handler;
import android.os.ParcelFileDescriptor;

import app.diagnostics.ProbeManager;

import ping.support.PingRequest;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Written from its caller (ProbeManager.sendRequest, kind 3): writes a probe's config JSON into the
 * write end of its pipe off the main thread. Closing the stream closes the descriptor; a failed
 * write fails the request on the main thread with "unavailable".
 */
public final class PipeWriteTask implements Runnable {
    public final ParcelFileDescriptor pipe;
    public final ProbeManager manager;
    public final String json;
    public final PingRequest request;
    public final int kind;

    public PipeWriteTask(ParcelFileDescriptor pipe, ProbeManager manager, String json, PingRequest request, int kind) {
        this.pipe = pipe;
        this.manager = manager;
        this.json = json;
        this.request = request;
        this.kind = kind;
    }

    @Override
    public void run() {
        try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable e) {
            ((Handler) manager.handler).post(() -> manager.failRequest(request.key, "unavailable"));
        }
    }
}
