/*
 * Runs work only under a guard chosen by kind. Kind 0 forwards to a wrapped action only while the
 * AssistantController is attached and its generation still equals the stored index, so actions
 * queued before the session moved on are dropped. Any other kind performs a diagnostics upload for
 * the stored index and payload.
 */
package actions;

import app.diagnostics.DiagnosticsManager;

public final class GuardedAction implements kotlin.jvm.functions.Function0<kotlin.Unit> {
   public final int kind;
   public final Object owner;
   public final int index;
   public final Object payload;
   public GuardedAction(final Object owner, final int index, final Object payload, final int kind) {
      this.kind = kind;
      this.owner = owner;
      this.index = index;
      this.payload = payload;
   }
   @Override
   public final kotlin.Unit invoke() {
      Label_0081: {
         switch (this.kind) {
            case 0:
               final AssistantController session = (AssistantController)this.owner;
               // Run only if the session is still attached and on the same generation
               if (session.attached && session.generation == this.index) {
                  ((kotlin.jvm.functions.Function0<?>)this.payload).invoke();
                  break Label_0081;
               }
               break Label_0081;
            default:
               final DiagnosticsManager diagnosticsManager = (DiagnosticsManager)this.owner;
               final int index = this.index;
               final Object payload = this.payload;
               // Holding stateLock keeps performUpload from overlapping other code that
               // synchronizes on the same lock.
               synchronized (diagnosticsManager.getLock()) {
                  diagnosticsManager.performUpload(index, payload);
               }
               break Label_0081;
         }
      }
      return kotlin.Unit.INSTANCE;
   }
}
