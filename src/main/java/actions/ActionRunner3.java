/*
 * Runs a wrapped action when posted as a Runnable, with the kind deciding whether failures
 * propagate. Kinds 2, 3, 6, 7 and 14 catch any Throwable from the action and hand it to a.a_2.p,
 * so the thread running it keeps going. All other kinds, including unknown ones, call the action
 * directly and let exceptions reach whoever runs it.
 */
package actions;


public final class ActionRunner3 implements Runnable {
   public final int kind;
   public final kotlin.jvm.functions.Function0 action;
   
   /**
    * Takes the action before the kind; the kind is not range-checked, since the default branch
    * covers any value.
    */
   public ActionRunner3(final kotlin.jvm.functions.Function0 action, final int kind) {
      this.kind = kind;
      this.action = action;
   }
   
   @Override
   public final void run() {
      // Every case runs the same action exactly once; only the error handling differs.
      switch (this.kind) {
         case 0:
            this.action.invoke();
            break;
         case 1:
            this.action.invoke();
            break;
         case 2:
            // A failure here is swallowed after being reported, so a caller cannot tell from run
            // whether the action succeeded.
            try {
               this.action.invoke();
               return;
            }
            catch (final Throwable t) {
               kotlin.ResultKt.createFailure(t);
               return;
            }
         case 3:
            try {
               this.action.invoke();
               return;
            }
            catch (final Throwable t2) {
               kotlin.ResultKt.createFailure(t2);
               return;
            }
         case 4:
            this.action.invoke();
            break;
         case 5:
            this.action.invoke();
            break;
         case 6:
            try {
               this.action.invoke();
               return;
            }
            catch (final Throwable t3) {
               kotlin.ResultKt.createFailure(t3);
               return;
            }
         case 7:
            try {
               this.action.invoke();
               return;
            }
            catch (final Throwable t4) {
               kotlin.ResultKt.createFailure(t4);
               return;
            }
         case 8:
            this.action.invoke();
            break;
         case 9:
            this.action.invoke();
            break;
         case 10:
            this.action.invoke();
            break;
         case 11:
            this.action.invoke();
            break;
         case 12:
            this.action.invoke();
            break;
         case 13:
            this.action.invoke();
            break;
         case 14:
            try {
               this.action.invoke();
               return;
            }
            catch (final Throwable t5) {
               kotlin.ResultKt.createFailure(t5);
               return;
            }
         case 15:
            this.action.invoke();
            break;
         default:
            this.action.invoke();
            break;
      }
   }
}
