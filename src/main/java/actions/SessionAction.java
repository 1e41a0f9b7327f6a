/*
 * Adapts one AssistantController call to a no-argument action, chosen by the kind fixed at
 * construction.
 */
package actions;

public final class SessionAction implements kotlin.jvm.functions.Function0<kotlin.Unit> {
   public final int kind;
   public final AssistantController session;
   public SessionAction(AssistantController session, int kind) {
      this.kind = kind;
      this.session = session;
   }
   @Override
   public final kotlin.Unit invoke() {
      // Kinds 0, 1, 2, 5, 7 and 8 all ask the session to schedule a reminder; 3 dismisses, and 4
      // and 10 advance the word.
      switch (this.kind) {
         case 0:
            session.maybeScheduleReminder();
            break;
         case 1:
            session.maybeScheduleReminder();
            break;
         case 2:
            session.maybeScheduleReminder();
            break;
         case 3:
            session.dismissIntro();
            break;
         case 4:
            session.maybeShowIntro();
            break;
         case 5:
            session.maybeScheduleReminder();
            break;
         case 6:
            // The hint flag is set before publishing so observers see it in the published state.
            session.markHintShown();
            session.publishState();
            break;
         case 7:
            session.maybeScheduleReminder();
            break;
         case 8:
            session.maybeScheduleReminder();
            break;
         case 9:
            // Marking the session resumed reaches observers only through the publishState call
            // that follows.
            session.resumed = true;
            session.publishState();
            break;
         case 10:
            session.maybeShowIntro();
            break;
         default:
            // Start only when idle, enabled and nothing has been shown yet
            if (!session.hintShown && session.inputs.getSubscriptions().isEmpty() && !session.inputs.getImporting() && !session.searching && session.enabled) {
               // Any kind outside 0 to 10 reaches this guarded start; if any condition fails,
               // nothing happens and no state is published.
               session.start();
            }
            break;
      }
      return kotlin.Unit.INSTANCE;
   }
}
