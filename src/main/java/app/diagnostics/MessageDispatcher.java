/*
 * Routes Handler messages to a target chosen by kind. For kind 2 the target is a ProbeManager, and
 * a message with what 4 carries a probe reply. The reply's id takes the pending request out of the
 * manager's map, its write pipe is closed, and its Flutter result gets a map of rawMs and error.
 */
package app.diagnostics;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import ping.support.PingRequest;

import java.util.LinkedHashMap;

public final class MessageDispatcher implements Handler.Callback {
    public final int kind;
    public final Object target;

    public MessageDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.os.Handler.Callback
    public final boolean handleMessage(Message message) {
        Long rawMs;
        // Kinds other than 2 return false, so the Handler's own handleMessage gets the message.
        // Kind 2 consumes every message, even those whose what is not 4.
        switch (this.kind) {
            case 2:
                ProbeManager probeManager = (ProbeManager) this.target;
                if (message.what == 4) {
                    String id = message.getData().getString("id");
                    // A missing id becomes the empty string, which matches no pending request
                    // because probe ids need at least one character.
                    if (id == null) {
                        id = "";
                    }
                    // Removing instead of reading means a late reply for a request that already
                    // timed out or was cancelled finds nothing, so each result is answered once.
                    PingRequest request = (PingRequest) ((LinkedHashMap) probeManager.pendingRequests).remove(id);
                    if (request != null) {
                        try {
                            ParcelFileDescriptor parcelFileDescriptor = request.pipe;
                            if (parcelFileDescriptor != null) {
                                parcelFileDescriptor.close();
                            }
                        } catch (Throwable unused) {
                        }
                        request.pipe = null;
                        request.label = null;
                        MethodChannel.Result resultWrapper = request.listener;
                        // rawMs is null when the reply lacks it, and error may be null as well.
                        if (message.getData().containsKey("rawMs")) {
                            rawMs = Long.valueOf(message.getData().getLong("rawMs"));
                        } else {
                            rawMs = null;
                        }
                        Pair[] entries = new Pair[2];
                        entries[0] = new Pair("rawMs", rawMs);
                        entries[1] = new Pair("error", message.getData().getString("error"));
                        resultWrapper.success(MapsKt.mapOf(entries));
                    }
                    probeManager.scheduleCleanup();
                }
                return true;
            default:
                return false;
        }
    }
}
