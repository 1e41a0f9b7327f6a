/*
 * Runnable that carries one of two deferred jobs, chosen by the constructor: a full ping run on a
 * PingManager (mode 0) or a logo load on a LogoCache (mode 1). The shared fields hold different
 * types in each mode and run() casts them back, so the mode must always match the constructor that
 * set it.
 */
package ping2;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import app.layout.LogoCache;

import java.io.Serializable;
import java.util.ArrayList;

public final class DeferredTask implements Runnable {
    public final int mode;
    public final Object target;
    public final int token;
    public final Serializable payload;
    public final Object callback;
    public final Object onDone;

    /**
     * Mode 0 constructor: the int is the token passed to runAll, the list holds the targets and
     * the Clock is the completion action.
     */
    public DeferredTask(PingManager pingManager, int i, ArrayList list, Function2 function2, Function0 clock) {
        this.mode = 0;
        this.target = pingManager;
        this.token = i;
        this.payload = list;
        this.callback = function2;
        this.onDone = clock;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                PingManager pingManager = (PingManager) this.target;
                ArrayList list = (ArrayList) this.payload;
                Function2 function2 = (Function2) this.callback;
                Function0 clock = (Function0) this.onDone;
                // If runAll throws, the finally block still schedules completion, and the
                // exception then leaves run().
                try {
                    pingManager.runAll(this.token, list, function2);
                } finally {
                    // completion is always reported on the callback executor
                    pingManager.callbackExecutor.execute(clock::invoke);
                }
                return;
            }
            default: {
                LogoCache logoCache = (LogoCache) this.target;
                String first = (String) this.payload;
                String second = (String) this.callback;
                Function1 subscriptionLambda = (Function1) this.onDone;
                try {
                    // Every failure from load, errors included, goes to NetworkHelper.asFailure
                    // and its result is dropped, so this branch never throws.
                    logoCache.loadLogo(first, second, this.token, subscriptionLambda);
                } catch (Throwable e) {
                    kotlin.ResultKt.createFailure(e);
                }
                return;
            }
        }
    }

    /**
     * Mode 1 constructor: both strings and the int are passed unchanged to LogoCache.load.
     */
    public DeferredTask(LogoCache logoCache, String first, String second, int i, Function1 subscriptionLambda) {
        this.mode = 1;
        this.target = logoCache;
        this.payload = first;
        this.callback = second;
        this.token = i;
        this.onDone = subscriptionLambda;
    }
}
