/*
 * Runs a wrapped action when posted as a Runnable, with the kind deciding whether failures
 * propagate. Kinds 2, 3, 6, 7 and 14 catch any Throwable from the action and hand it to a.a_2.p,
 * so the thread running it keeps going. All other kinds, including unknown ones, call the action
 * directly and let exceptions reach whoever runs it.
 */
package actions;

import app.dodo.dalnetro.MainActivity;

public final class ActionRunner3 implements Runnable {
   public final int kind;
   public final c3.a_2 action;
   
   /**
    * Takes the action before the kind; the kind is not range-checked, since the default branch
    * covers any value.
    */
   public ActionRunner3(final c3.a_2 action, final int kind) {
      this.kind = kind;
      this.action = action;
   }
   
   @Override
   public final void run() {
      // Every case runs the same action exactly once; only the error handling differs.
      switch (this.kind) {
         case 0:
            this.action.a();
            break;
         case 1:
            this.action.a();
            break;
         case 2:
            // A failure here is swallowed after being reported, so a caller cannot tell from run
            // whether the action succeeded.
            try {
               this.action.a();
               return;
            }
            catch (final Throwable t) {
               a.a_2.p(t);
               return;
            }
         case 3:
            try {
               this.action.a();
               return;
            }
            catch (final Throwable t2) {
               a.a_2.p(t2);
               return;
            }
         case 4:
            this.action.a();
            break;
         case 5:
            this.action.a();
            break;
         case 6:
            try {
               this.action.a();
               return;
            }
            catch (final Throwable t3) {
               a.a_2.p(t3);
               return;
            }
         case 7:
            try {
               this.action.a();
               return;
            }
            catch (final Throwable t4) {
               a.a_2.p(t4);
               return;
            }
         case 8:
            this.action.a();
            break;
         case 9:
            this.action.a();
            break;
         case 10:
            this.action.a();
            break;
         case 11:
            this.action.a();
            break;
         case 12:
            this.action.a();
            break;
         case 13:
            final int stable = MainActivity.$stable;
            this.action.a();
            break;
         case 14:
            final int stable2 = MainActivity.$stable;
            try {
               this.action.a();
               return;
            }
            catch (final Throwable t5) {
               a.a_2.p(t5);
               return;
            }
         case 15:
            this.action.a();
            break;
         default:
            this.action.a();
            break;
      }
   }
}
