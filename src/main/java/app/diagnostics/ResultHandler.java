/*
 * Completes one request once its asynchronous result is available, holding the owner's stateLock
 * for the whole step. A Failure result counts as no payload. In that case the owner schedules a
 * retry only if the request's token still equals its generation and it is active. Otherwise the
 * payload and the captured request details go to handleResponse. In both branches releaseRequest
 * runs last with the same key and callback.
 */
package app.diagnostics;

import app.core.Failure;
import app.core.ResultUtils;
import app.core.Unit;
import app.functions.Clock;
import dodo.support.ServiceHolder;

import java.util.List;

public final class ResultHandler implements Clock {
    public final DiagnosticsManager owner;

    public final ResultUtils source;

    public final int token;

    public final Object key;

    public final ServiceHolder callback;

    public final String tag;

    public final AndroidDiagnosticCredential info;

    public final DiagnosticMetadata policy;

    public final Object items;

    /**
     * Captures the request details at creation; at completion only the owner's generation and
     * active flag are read fresh.
     */
    public ResultHandler(DiagnosticsManager diagnosticsManager, ResultUtils resultUtils, int i, Object obj, ServiceHolder serviceHolder, String str, AndroidDiagnosticCredential androidDiagnosticCredential, DiagnosticMetadata diagnosticMetadata, List list) {
        this.owner = diagnosticsManager;
        this.source = resultUtils;
        this.token = i;
        this.key = obj;
        this.callback = serviceHolder;
        this.tag = str;
        this.info = androidDiagnosticCredential;
        this.policy = diagnosticMetadata;
        this.items = list;
    }

    @Override
    public final Object invoke() {
        EncodedPayload encodedPayload;
        DiagnosticsManager diagnosticsManager = this.owner;
        ResultUtils resultUtils = this.source;
        int i = this.token;
        Object obj = this.key;
        ServiceHolder serviceHolder = this.callback;
        String str = this.tag;
        AndroidDiagnosticCredential androidDiagnosticCredential = this.info;
        DiagnosticMetadata diagnosticMetadata = this.policy;
        Object obj2 = this.items;
        synchronized (diagnosticsManager.stateLock) {
            // getValue yields either the payload or a Failure; any other type would fail the cast
            // to EncodedPayload.
            Object value = resultUtils.getValue();
            if (!(value instanceof Failure)) {
                encodedPayload = (EncodedPayload) value;
            } else {
                encodedPayload = null;
            }
            if (encodedPayload == null) {
                // With a token of 3 and a generation of 4, no retry is scheduled, but the request
                // is still released.
                if (i == diagnosticsManager.generation && diagnosticsManager.active) {
                    diagnosticsManager.scheduleRetry(null);
                }
                diagnosticsManager.releaseRequest(obj, serviceHolder);
            } else {
                // handleResponse runs while the lock is held and before the request is released.
                diagnosticsManager.handleResponse(i, serviceHolder, str, androidDiagnosticCredential, diagnosticMetadata, (List) obj2, encodedPayload);
                diagnosticsManager.releaseRequest(obj, serviceHolder);
            }
        }
        return Unit.INSTANCE;
    }
}
