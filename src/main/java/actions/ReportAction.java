/*
 * Forwards a search result to AssistantController.resolveSearch with the stored index, time and
 * the entry's id; both kinds take the same path.
 */
package actions;

public final class ReportAction implements c3.a_2 {
   public final int kind;
   public final AssistantController session;
   public final int index;
   public final AssistantSubscription entry;
   public final long time;
   /**
    * The entry is read only when the action runs, so a null entry fails then with
    * NullPointerException rather than here.
    */
   public ReportAction(AssistantController session, int index, AssistantSubscription entry, long time, int kind) {
      this.kind = kind;
      this.session = session;
      this.index = index;
      this.entry = entry;
      this.time = time;
   }
   @Override
   public final Object a() {
      switch (this.kind) {
         case 0: {
            final long time = this.time;
            final String id = entry.id;
            session.resolveSearch(this.index, time, id);
            break;
         }
         default: {
            final long time = this.time;
            final String id = entry.id;
            session.resolveSearch(this.index, time, id);
            break;
         }
      }
      return R2.p_2.a;
   }
}
