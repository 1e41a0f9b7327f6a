/*
 * Serves Flutter method calls that run network probes in a separately bound service, with at most
 * two requests pending at once. A probe call validates its arguments, records a PingRequest keyed
 * by id, posts a timeout, binds the service if needed and sends the request once the remote
 * Messenger is known. Replies come back through replyMessenger to a MessageDispatcher on the main
 * looper. Every way a request ends (reply, timeout, cancel or failure) removes it from
 * pendingRequests before answering its result, so each result is answered once.
 */
package app.diagnostics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import pipes.PipeWriteTask;
import ping.support.MessengerConnection;
import ping.support.PingRequest;
import tasks.CallbackNotifier;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public final class ProbeManager implements MethodChannel.MethodCallHandler {
    public final Object context;
    /**
     * Map from probe id to PingRequest, kept in insertion order. Its size caps concurrent probes
     * at two.
     */
    public final Serializable pendingRequests;
    /**
     * Two-thread pool with a queue of two. A task submitted while both threads and the queue are
     * full is rejected, and sendRequest turns that into an unavailable failure.
     */
    public final Object executor;
    public final Object handler;
    public final Object connection;
    /**
     * Messenger sent as replyTo with every request. Its handler runs a MessageDispatcher on the
     * main looper.
     */
    public final Object replyMessenger;
    /**
     * No code in this class gives it a non-null value. It is cleared on unbind and dispose, and
     * each send checks it first.
     */
    public Object remoteMessenger;
    public boolean bound;
    public boolean disposed;

    /**
     * Clearing remoteMessenger first keeps later sends from reaching the old service. Keys are
     * copied to a list because failRequest removes entries, which would break iteration over the
     * live key set.
     */
    public static final void failAllAndUnbind(ProbeManager manager) {
        manager.remoteMessenger = null;
        Set set = ((LinkedHashMap) manager.pendingRequests).keySet();
        Iterator it = CollectionsKt.toList(set).iterator();
        while (it.hasNext()) {
            manager.failRequest((String) it.next(), "unavailable");
        }
        if (manager.bound) {
            try {
                ((Context) manager.context).unbindService((MessengerConnection) manager.connection);
            } catch (Throwable unused) {
            }
            manager.bound = false;
        }
    }

    /**
     * Does nothing when the id is not pending, so a racing timeout, cancel and reply answer one
     * request at most once. Otherwise the write pipe is closed, ignoring errors, and the result
     * gets a map holding only the reason.
     */
    public void failRequest(String id, String reason) {
        PingRequest pingRequest = (PingRequest) ((LinkedHashMap) this.pendingRequests).remove(id);
        if (pingRequest == null) return;
        try {
            ParcelFileDescriptor parcelFileDescriptor = pingRequest.pipe;
            if (parcelFileDescriptor != null) {
                parcelFileDescriptor.close();
            }
        } catch (Throwable unused) {
        }
        pingRequest.pipe = null;
        pingRequest.label = null;
        pingRequest.listener.success(MapsKt.mapOf(new Pair("error", reason)));
        scheduleCleanup();
    }

    /**
     * Runs only once. The stop message (what 3, no id) must go out before remoteMessenger is
     * cleared, or it would be skipped. Pending requests then fail as cancelled, the service is
     * unbound and the pool is shut down. Timers already posted still fire but find nothing in the
     * map.
     */
    public void dispose() {
        if (this.disposed) return;
        this.disposed = true;
        sendMessage((String) null, 3);
        Set set = ((LinkedHashMap) this.pendingRequests).keySet();
        Iterator it = CollectionsKt.toList(set).iterator();
        while (it.hasNext()) {
            failRequest((String) it.next(), "cancelled");
        }
        if (this.bound) {
            try {
                ((Context) this.context).unbindService((MessengerConnection) this.connection);
            } catch (Throwable unused) {
            }
            this.bound = false;
        }
        this.remoteMessenger = null;
        ((ThreadPoolExecutor) this.executor).shutdownNow();
    }

    public ProbeManager(Context context) {
        Context applicationContext = context.getApplicationContext();
        Handler handler = new Handler(Looper.getMainLooper());
        ThreadPoolExecutor executorService = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(2));
        LinkedHashMap ordered = new LinkedHashMap();
        // Replies are handled on the main looper, the same one that runs timeouts and cleanup, so
        // both are handled on one thread.
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), new MessageDispatcher(2, this)));
        MessengerConnection conn = new MessengerConnection(this);
        this.context = applicationContext;
        this.handler = handler;
        this.executor = executorService;
        this.pendingRequests = ordered;
        this.replyMessenger = messenger;
        this.connection = conn;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        LinkedHashMap pendingRequests = (LinkedHashMap) this.pendingRequests;
        Object arguments = call.arguments;
        String method = call.method;
        if (method != null) {
            // Dispatches on the hash of the method name and confirms with equals. A null or
            // unknown name falls through to notImplemented.
            int hashCode = method.hashCode();
            if (hashCode != -1367724422) {
                if (hashCode != 106940336) {
                    if (hashCode == 476547271 && method.equals("cancelAll")) {
                        sendMessage((String) null, 3);
                        Set<String> keySet = pendingRequests.keySet();
                        Iterator it = CollectionsKt.toList(keySet).iterator();
                        while (it.hasNext()) {
                            failRequest((String) it.next(), "cancelled");
                        }
                        result.success(null);
                        scheduleCleanup();
                        return;
                    }
                } else if (method.equals("probe")) {
                    // Arguments of the wrong type count as missing. A non-map argument leaves id
                    // null, and a missing or non-numeric timeoutMs becomes 0, which the range
                    // check rejects.
                    Map map = arguments instanceof Map ? (Map) arguments : null;
                    Context context = (Context) this.context;
                    Object idValue = map != null ? map.get("id") : null;
                    if (!(idValue instanceof String)) {
                        idValue = null;
                    }
                    String id = (String) idValue;
                    Object kindValue = map != null ? map.get("kind") : null;
                    if (!(kindValue instanceof String)) {
                        kindValue = null;
                    }
                    String kind = (String) kindValue;
                    Object timeoutValue = map != null ? map.get("timeoutMs") : null;
                    Number timeoutNumber = timeoutValue instanceof Number ? (Number) timeoutValue : null;
                    int timeoutMs = timeoutNumber != null ? timeoutNumber.intValue() : 0;
                    if (!this.disposed && id != null) {
                        // Accepts an id of 1 to 80 letters, digits, underscores or hyphens, one of
                        // the four kinds, and a timeoutMs from 2000 to 10000 inclusive. For
                        // example, 10000.9 truncates to 10000 and passes, while 1999 fails as
                        // unsupported.
                        if (Pattern.compile("[A-Za-z0-9_-]{1,80}").matcher(id).matches() && kind != null && CollectionsKt.listOf("tcp", "icmp", "http_get", "http_head").contains(kind) && 2000 <= timeoutMs && timeoutMs < 10001) {
                            // With two probes pending, or with this id already pending, the call
                            // is answered busy and nothing is recorded.
                            if (pendingRequests.size() < 2 && !pendingRequests.containsKey(id)) {
                                Bundle bundle = new Bundle();
                                bundle.putString("id", id);
                                bundle.putString("kind", kind);
                                bundle.putInt("timeoutMs", timeoutMs);
                                // map is non-null here because id came from it. host and testURL
                                // go in as null when absent, and port defaults to 0 with any
                                // fraction truncated.
                                bundle.putString("host", map.get("host") instanceof String ? (String) map.get("host") : null);
                                int port = 0;
                                Object portValue = map.get("port");
                                Number portNumber = portValue instanceof Number ? (Number) portValue : null;
                                if (portNumber != null) {
                                    port = portNumber.intValue();
                                }
                                bundle.putInt("port", port);
                                bundle.putString("testURL", map.get("testURL") instanceof String ? (String) map.get("testURL") : null);
                                Object configValue = map.get("configJson");
                                if (!(configValue instanceof String)) {
                                    configValue = null;
                                }
                                String configJson = (String) configValue;
                                // HTTP kinds need configJson capped at 2097152 in both chars and
                                // UTF-8 bytes. The char check rejects early without encoding,
                                // since UTF-8 never uses fewer bytes than there are chars. The
                                // byte check still catches 1500000 two-byte characters, which
                                // encode to 3000000 bytes. Other kinds keep any configJson
                                // unchecked.
                                if (kind.startsWith("http_")) {
                                    if (configJson == null || configJson.length() > 2097152) {
                                        result.success(MapsKt.mapOf(new Pair("error", "unsupported")));
                                        return;
                                    }
                                    byte[] bytes = configJson.getBytes(StandardCharsets.UTF_8);
                                    if (bytes.length > 2097152) {
                                        result.success(MapsKt.mapOf(new Pair("error", "unsupported")));
                                        return;
                                    }
                                }
                                PingRequest pingRequest = new PingRequest(id, result, bundle, configJson);
                                // Recording the request before binding lets a bind failure below
                                // answer it through failRequest.
                                pendingRequests.put(id, pingRequest);
                                ((Handler) this.handler).postDelayed(() -> {
                                    // Only time out the request if it is still the pending one
                                    // for this id (dispatch.TaskRunnable kind 10).
                                    if (pendingRequests.get(id) == pingRequest) {
                                        // The timer fires 2200 ms after the probe's own timeout,
                                        // for example 7200 ms for timeoutMs 5000. It tells the
                                        // service to stop this id with what 2, then fails the
                                        // request as timeout.
                                        sendMessage(id, 2);
                                        failRequest(id, "timeout");
                                        scheduleCleanup();
                                    }
                                }, (long) timeoutMs + 2200);
                                // Binding happens on the first probe and after any unbind; flag 1
                                // is Context.BIND_AUTO_CREATE. A false return or an exception
                                // fails the just-recorded request as unavailable, and its timer
                                // later finds nothing.
                                if (!this.bound) {
                                    try {
                                        this.bound = context.bindService(new Intent().setClassName(context, "app.dodo.dalnetro.ping.AndroidPingProbeService"), (MessengerConnection) this.connection, 1);
                                    } catch (Throwable unused) {
                                        this.bound = false;
                                    }
                                    if (!this.bound) {
                                        failRequest(id, "unavailable");
                                        return;
                                    }
                                }
                                // Without a remote Messenger nothing is sent here; the request
                                // waits in the map, still bounded by its timer.
                                if (this.remoteMessenger != null) {
                                    sendRequest(pingRequest);
                                    return;
                                }
                                return;
                            }
                            result.success(MapsKt.mapOf(new Pair("error", "busy")));
                            return;
                        }
                    }
                    // Reached when the manager is disposed, the id is missing or any validation
                    // fails.
                    result.success(MapsKt.mapOf(new Pair("error", "unsupported")));
                    return;
                }
            } else if (method.equals("cancel")) {
                // cancel answers success whether or not the id was pending. A missing id sends
                // nothing to the service.
                Object matchedId = null;
                Map map = arguments instanceof Map ? (Map) arguments : null;
                Object idValue = map != null ? map.get("id") : null;
                if (idValue instanceof String) {
                    matchedId = idValue;
                }
                String id = (String) matchedId;
                if (id != null) {
                    sendMessage(id, 2);
                    failRequest(id, "cancelled");
                }
                result.success(null);
                scheduleCleanup();
                return;
            }
        }
        result.notImplemented();
    }

    /**
     * Each call posts a separate CallbackNotifier 250 ms later on the main handler; repeated calls
     * are not merged.
     */
    public void scheduleCleanup() {
        ((Handler) this.handler).postDelayed(new CallbackNotifier(29, this), 250L);
    }

    /**
     * Does nothing without a remote Messenger and swallows send failures, so callers still fail
     * their requests locally. id is added only when non-null.
     */
    public void sendMessage(String id, int what) {
        String key;
        try {
            Messenger messenger = (Messenger) this.remoteMessenger;
            if (messenger != null) {
                Message message = Message.obtain((Handler) null, what);
                Bundle bundle = new Bundle();
                if (id != null) {
                    key = "id";
                } else {
                    key = null;
                }
                if (key != null) {
                    bundle.putString(key, id);
                }
                message.setData(bundle);
                messenger.send(message);
            }
        } catch (Throwable unused) {
        }
    }

    /**
     * Sends a request at most once. It returns early if the request was already sent, is no longer
     * the current entry for its key, or has no remote Messenger to go to. closed is set before
     * anything can fail, so a later call never resends.
     */
    public void sendRequest(PingRequest request) {
        if (request.closed) return;
        if (((LinkedHashMap) this.pendingRequests).get(request.key) != request) return;
        Messenger messenger = (Messenger) this.remoteMessenger;
        if (messenger == null) return;
        request.closed = true;
        ParcelFileDescriptor sendFd = null;
        try {
            // The config JSON is written through a pipe whose read end travels in the bundle.
            if (request.label != null) {
                // The read end goes to the service inside the bundle. The write end stays in
                // request.pipe so failRequest or the reply handler can close it.
                ParcelFileDescriptor[] pair = ParcelFileDescriptor.createPipe();
                sendFd = pair[0];
                request.pipe = pair[1];
                request.extras.putParcelable("configFd", sendFd);
            }
            Message message = Message.obtain(null, 1);
            message.setData(request.extras);
            message.replyTo = (Messenger) this.replyMessenger;
            messenger.send(message);
            // The local read end is closed and removed from extras once sent, so the bundle keeps
            // no closed descriptor.
            if (sendFd != null) {
                sendFd.close();
            }
            request.extras.remove("configFd");
            ParcelFileDescriptor parcelFileDescriptor = request.pipe;
            // label holds the config JSON and is cleared once handed on. The writer task runs only
            // when both a pipe and JSON exist.
            String configJson = request.label;
            request.label = null;
            if (parcelFileDescriptor == null || configJson == null) {
                return;
            }
            ((ThreadPoolExecutor) this.executor).execute(new PipeWriteTask(parcelFileDescriptor, this, configJson, request, 3));
            return;
        } catch (Throwable unused) {
        }
        // Lands here on any failure above, including pipe creation, the send or a rejected writer
        // task. The read end is closed if still held, and failing the request also closes the
        // write end.
        if (sendFd != null) {
            try {
                sendFd.close();
            } catch (Throwable unused) {
            }
        }
        failRequest(request.key, "unavailable");
    }
}
