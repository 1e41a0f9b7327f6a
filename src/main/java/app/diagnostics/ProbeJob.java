/*
 * Continuation for one diagnostics attempt. It captures the owner, attempt number, seed,
 * scheduler, url, options, stage and headers. When apply receives a result, it builds a
 * ResultHandler from that result and the captured state, wraps it in ActionRunner kind 2, and
 * queues it on the owner's primary scheduled executor. apply returns NoValue.INSTANCE at once, so
 * the result is handled on that executor, not on the caller's thread.
 */
package app.diagnostics;

import actions.ActionRunner;

import callbacks.ValueFunction;

import core.NoValue;
import core.ResultUtils;

import dodo.support.ServiceHolder;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public final class ProbeJob implements ValueFunction {

    public final Object seed;
    public final DiagnosticMetadata stage;
    public final AndroidDiagnosticCredential options;
    public final String url;
    public final Object headers;
    public final DiagnosticsManager owner;
    public final int attempt;
    public final ServiceHolder scheduler;

    public ProbeJob(DiagnosticsManager owner, int attempt, Object seed, ServiceHolder scheduler, String url, AndroidDiagnosticCredential options, DiagnosticMetadata stage, List headers) {
        this.owner = owner;
        this.attempt = attempt;
        this.seed = seed;
        this.scheduler = scheduler;
        this.url = url;
        this.options = options;
        this.stage = stage;
        this.headers = headers;
    }

    @Override
    public final Object apply(final Object obj) {
        ResultUtils resultUtils = (ResultUtils) obj;
        // headers is stored as Object, but the constructor accepts only a List, so this cast
        // always holds.
        ResultHandler handler = new ResultHandler(owner, resultUtils, attempt, seed, scheduler, url, options, stage, (List) headers);
        ((ScheduledExecutorService) owner.scheduler.primary).execute(new ActionRunner(handler, 2));
        return NoValue.INSTANCE;
    }

}
