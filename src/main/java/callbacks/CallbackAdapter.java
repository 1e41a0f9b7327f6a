package callbacks;

import android.util.Log;

import app.dodo.dalnetro.vpn.RalsaVoVPNService;
import logging.LogSink;

/**
 * Kind 1: the sing-box log sink of a RalsaVoVPNService; lines go to logcat, and a FATAL line is
 * handed to the service's fatal error handler.
 */
public final class CallbackAdapter implements LogSink {
    public final int kind;
    public final RalsaVoVPNService service;
    public final kotlin.jvm.functions.Function1<Object, kotlin.Unit> fatalHandler;

    public CallbackAdapter(int kind, RalsaVoVPNService service, kotlin.jvm.functions.Function1<Object, kotlin.Unit> fatalHandler) {
        this.kind = kind;
        this.service = service;
        this.fatalHandler = fatalHandler;
    }

    @Override
    public void write(String message) {
        Log.i("RalsaVoCore", message);
        if (message != null && message.startsWith("FATAL")) {
            fatalHandler.invoke(message);
        }
    }
}
