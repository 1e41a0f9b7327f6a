/*
 * Runs one diagnostics request on a worker thread and hands its result, together with the shared
 * completed flag and callback, to DiagnosticsClient.deliverOnce. Any throwable replaces the result
 * with a failure built from InvalidInputException("diagnostics_transport"). The connection held in
 * connectionRef is released on both paths, always after delivery.
 */
package app.diagnostics;

import app.log.NetworkHelper;

import dodo.support.ServiceHolder;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class DiagnosticsFetchTask implements Runnable {

    public final DiagnosticsClient client;
    public final String urlText;
    public final String token;
    public final String payload;
    public final AndroidDiagnosticCredential options;
    public final AtomicReference connectionRef;
    public final ServiceHolder scheduler;
    public final AtomicBoolean completed;
    public final ProbeJob callback;

    public DiagnosticsFetchTask(DiagnosticsClient client, String urlText, String token, String payload, AndroidDiagnosticCredential options, AtomicReference connectionRef, ServiceHolder scheduler, AtomicBoolean completed, ProbeJob callback) {
        this.client = client;
        this.urlText = urlText;
        this.token = token;
        this.payload = payload;
        this.options = options;
        this.connectionRef = connectionRef;
        this.scheduler = scheduler;
        this.completed = completed;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // nanoTime is read just before sendRequest and passed to it as firstByteAtNs.
        long firstByteAtNs = System.nanoTime();
        try {
            DiagnosticsClient.deliverOnce(completed, callback, client.sendRequest(urlText, token, payload, options, connectionRef, scheduler, firstByteAtNs));
        } catch (Throwable e) {
            try {
                // The caught throwable is dropped; the callback only sees the fixed
                // "diagnostics_transport" message.
                DiagnosticsClient.deliverOnce(completed, callback, NetworkHelper.asFailure(new InvalidInputException("diagnostics_transport")));
            } finally {
                // Always release the in-flight connection.
                HttpURLConnection activeConnection = (HttpURLConnection) connectionRef.getAndSet(null);
                if (activeConnection != null) {
                    activeConnection.disconnect();
                }
            }
            return;
        }
        // The success path releases the connection the same way, but only after the result has
        // been delivered.
        HttpURLConnection activeConnection2 = (HttpURLConnection) connectionRef.getAndSet(null);
        if (activeConnection2 != null) {
            activeConnection2.disconnect();
        }
    }
}
