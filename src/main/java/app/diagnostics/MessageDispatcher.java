package app.diagnostics;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;

import app.dodo.dalnetro.ping.AndroidPingProbeService;
import collections.CollectionHelpers;
import collections.MapHelpers;
import lists.Lists;
import pairs.HeaderEntry;
import ping.support.PingRequest;
import ping.support.PingWorker;
import ping.support.ProbeTask;
import ping.support.ProbeWatchdog;
import replies.ResultWrapper;
import slots.ValueSlot;
import app.util.PayloadCodec;
import values.SlotValue;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Pattern;

/**
 * Handler callback whose behaviour is picked by kind. The target's type must match: kinds 0 and 2
 * take a ProbeManager, 1 a DiagnosticsService, and any other value an AndroidPingProbeService, or
 * the cast throws.
 */
public final class MessageDispatcher implements Handler.Callback {
    public final int kind;
    public final Object target;

    public MessageDispatcher(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.os.Handler.Callback
    public final boolean handleMessage(Message message) {
        Long valueOf;
        int i = this.kind;
        boolean z = false;
        switch (i) {
            case 0:
                ProbeManager manager = (ProbeManager) this.target;
                Notifier notifier = (Notifier) manager.executor;
                // Iterating a CopyOnWriteArraySet walks a snapshot, so subscribers added during
                // delivery neither throw nor join this pass.
                Iterator it = ((CopyOnWriteArraySet) manager.pendingRequests).iterator();
                while (it.hasNext()) {
                    Subscriber subscriber = (Subscriber) it.next();
                    // Only live subscribers with a pending value are delivered. The slot is
                    // replaced and the flag cleared before deliver runs, so the value is handed
                    // off once and new values start fresh.
                    if (!subscriber.cancelled && subscriber.notified) {
                        SlotValue obj2 = subscriber.value.get();
                        subscriber.value = new ValueSlot(5);
                        subscriber.notified = false;
                        notifier.deliver(subscriber.key, obj2);
                    }
                    LoadHandler loadHandler = (LoadHandler) manager.handler;
                    // The pass stops as soon as another message 1 is queued, leaving the remaining
                    // subscribers for a later pass.
                    if (loadHandler.handler.hasMessages(1)) {
                        break;
                    }
                }
                return true;
            case 1:
                DiagnosticsService diagnosticsService = (DiagnosticsService) this.target;
                int i2 = message.what;
                if (i2 == 1) {
                    ((ReaderCallback) diagnosticsService.generation).run();
                } else if (i2 == 2) {
                    ((ReaderCallback2) diagnosticsService.runningProcess).run();
                } else if (i2 == 3) {
                    ((LoadScheduler) diagnosticsService.cutoffMs).scheduleCheck();
                } else if (i2 != 4) {
                    // Returning false for an unknown what lets the Handler fall through to its own
                    // handleMessage.
                    return z;
                } else {
                    ((IdleScheduler) diagnosticsService.pendingCancel).scheduleCheck();
                }
                return true;
            case 2:
                ProbeManager probeManager = (ProbeManager) this.target;
                // Only what 4, a probe result, is acted on. Every other what is consumed and
                // ignored.
                if (message.what == 4) {
                    String str3 = message.getData().getString("id");
                    if (str3 == null) {
                        // A missing id becomes "", which never matches a pending key because ids
                        // are only stored after matching a 1..80 character pattern.
                        str3 = "";
                    }
                    PingRequest remove = (PingRequest) ((LinkedHashMap) probeManager.pendingRequests).remove(str3);
                    if (remove != null) {
                        try {
                            // The pipe is closed and the fields are cleared so later failures or
                            // writes cannot reuse them. Close errors are ignored.
                            ParcelFileDescriptor parcelFileDescriptor = remove.pipe;
                            if (parcelFileDescriptor != null) {
                                parcelFileDescriptor.close();
                            }
                        } catch (Throwable unused) {
                        }
                        remove.pipe = null;
                        remove.label = null;
                        ResultWrapper resultWrapper = remove.listener;
                        // An absent rawMs is reported as null, so the caller can tell a missing
                        // measurement from 0.
                        if (message.getData().containsKey("rawMs")) {
                            valueOf = Long.valueOf(message.getData().getLong("rawMs"));
                        } else {
                            valueOf = null;
                        }
                        HeaderEntry[] headerEntryArr = new HeaderEntry[2];
                        headerEntryArr[0] = new HeaderEntry("rawMs", valueOf);
                        headerEntryArr[1] = new HeaderEntry("error", message.getData().getString("error"));
                        resultWrapper.complete(MapHelpers.mapOfAll(headerEntryArr));
                    }
                    // Cleanup is scheduled even when the id is unknown, for example for a late or
                    // duplicate reply.
                    probeManager.scheduleCleanup();
                }
                return true;
            default:
                // Service side: what 1 starts a probe, 2 cancels one by id, 3 cancels all. Other
                // values are ignored.
                AndroidPingProbeService probeService = (AndroidPingProbeService) this.target;
                Map map = (Map) probeService.activeProbes;
                ProbeWatchdog probeWatchdog = AndroidPingProbeService.probeSequence;
                int i3 = message.what;
                if (i3 != 1) {
                    if (i3 == 2) {
                        PingWorker pingWorker = (PingWorker) map.get(message.getData().getString("id"));
                        if (pingWorker != null) {
                            pingWorker.cancel("cancelled");
                        }
                    } else if (i3 == 3) {
                        Iterator it2 = map.values().iterator();
                        while (it2.hasNext()) {
                            ((PingWorker) it2.next()).cancel("cancelled");
                        }
                    }
                } else {
                    Bundle data = message.getData();
                    // The class loader must be set before reading, so a ParcelFileDescriptor under
                    // configFd can be unparceled.
                    data.setClassLoader(ParcelFileDescriptor.class.getClassLoader());
                    String str4 = data.getString("id");
                    if (str4 == null) {
                        str4 = "";
                    }
                    Messenger messenger = message.replyTo;
                    // Without replyTo there is no one to answer, so the request is dropped.
                    if (messenger != null) {
                        // Every refusal closes the config descriptor from the bundle before
                        // replying, so it is not left open.
                        if (!AndroidPingProbeService.probeSequence.isDue(probeService.serviceId)) {
                            PayloadCodec.closeConfigFd(data);
                            AndroidPingProbeService.sendResult(messenger, str4, null, "unavailable");
                        } else {
                            Pattern compile = Pattern.compile("[A-Za-z0-9_-]{1,80}");
                            // Same rules as the client: the id matches 1..80 of [A-Za-z0-9_-], at
                            // most 2 probes are active, and ids are not reused. A bad id also gets
                            // "busy".
                            if (compile.matcher(str4).matches() && map.size() < 2 && !map.containsKey(str4)) {
                                int i4 = data.getInt("timeoutMs");
                                // The timeout must be 2000..10000 ms inclusive and the kind one of
                                // the four listed. Anything else gets "unsupported".
                                if (2000 <= i4 && i4 < 10001
                                        && CollectionHelpers.containsItem(Lists.of("tcp", "icmp", "http_get", "http_head"), data.getString("kind"))) {
                                    PingWorker pingWorker2 = new PingWorker(probeService, str4, data, messenger, i4);
                                    // The worker is registered before it is scheduled, so cancel
                                    // messages for its id can find it at once. A watchdog task
                                    // fires after timeoutMs on the main handler while the work
                                    // runs on the executor.
                                    map.put(str4, pingWorker2);
                                    probeService.mainHandler.postDelayed(new ProbeTask(pingWorker2, 0), i4);
                                    probeService.executor.execute(new ProbeTask(pingWorker2, 1));
                                } else {
                                    PayloadCodec.closeConfigFd(data);
                                    AndroidPingProbeService.sendResult(messenger, str4, null, "unsupported");
                                }
                            } else {
                                PayloadCodec.closeConfigFd(data);
                                AndroidPingProbeService.sendResult(messenger, str4, null, "busy");
                            }
                        }
                    }
                }
                return true;
        }
    }
}
