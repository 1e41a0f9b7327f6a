/*
 * Runs a deferred step that is dropped when the counter it captured at creation no longer matches
 * the target's current counter. Kind 0 targets a DiagnosticsManager and calls scheduleUpload under
 * its stateLock. Any other kind targets a ChangeStore and starts a new version, which is persisted
 * and uploaded. The constructor takes the counter first and the kind second.
 */
package app.diagnostics;

import app.backend.StorageBackend;
import app.core.Unit;
import app.functions.Clock;
import app.layout.ChangeStore;
import app.layout.NotificationInbox;
import app.layout.UploadStatus;

public final class ScheduledAction implements Clock {
    public final int kind;

    public final Object target;

    public final int generation;

    public ScheduledAction(int i, int i2, Object obj) {
        this.kind = i2;
        this.target = obj;
        this.generation = i;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                DiagnosticsManager diagnosticsManager = (DiagnosticsManager) this.target;
                synchronized (diagnosticsManager.stateLock) {
                    // The pending retry reference is cleared even when the counter is stale, so
                    // this finished retry is not left recorded as pending.
                    diagnosticsManager.retryTask = null;
                    if (this.generation == diagnosticsManager.generation) {
                        diagnosticsManager.scheduleUpload();
                    }
                }
                return Unit.INSTANCE;
            default:
                ChangeStore changeStore = (ChangeStore) this.target;
                int i = this.generation;
                // The version is checked again after refresh and again after beginBatch, so a
                // version change made by either call stops this step.
                if (i == changeStore.version) {
                    changeStore.refresh();
                    if (!changeStore.closed && i == changeStore.version) {
                        ((StorageBackend) ((NotificationInbox) changeStore.inboxRef.inbox).storage).beginBatch();
                        if (i != changeStore.version) {
                            ((StorageBackend) ((NotificationInbox) changeStore.inboxRef.inbox).storage).endBatch(false);
                        } else {
                            changeStore.version++;
                            int i2 = changeStore.version;
                            changeStore.dirty = "yes";
                            changeStore.cancelled = false;
                            // Keeps timestamps strictly rising: with the clock at 100 and
                            // lastTimestamp at 100, the new timestamp is 101.
                            changeStore.timestamp = Math.max(((Number) changeStore.clock.invoke()).longValue(), changeStore.lastTimestamp + 1L);
                            changeStore.uploadStatus = UploadStatus.ready;
                            changeStore.notifyListeners();
                            // notifyListeners runs before persisting; if the version moved or
                            // cancelled was set meanwhile, nothing is persisted or uploaded for
                            // this version.
                            if (i2 == changeStore.version && !changeStore.cancelled) {
                                changeStore.persist();
                                changeStore.upload(i2);
                            }
                        }
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
