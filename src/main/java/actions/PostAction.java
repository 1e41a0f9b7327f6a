/*
 * Deferred action with two modes fixed by which constructor built it. Mode 0 resolves a search on
 * an AssistantController with the stored code, time and string. Mode 1 posts an ActivityRunnable
 * to the activity's decor view so that it runs no sooner than 8 seconds after the stored time.
 */
package actions;

import app.dodo.dalnetro.MainActivity;
import app.tasks.ActivityRunnable;

import java.io.Serializable;
import java.util.ArrayList;

public final class PostAction implements c3.a_2 {
   public final int kind;
   public final long time;
   public final Object host;
   public final Serializable data;
   public final int code;
   /**
    * Builds mode 0; the string is kept as data and cast back to String when run.
    */
   public PostAction(final AssistantController host, final int code, final String s, final long time) {
      this.kind = 0;
      this.host = host;
      this.code = code;
      this.data = s;
      this.time = time;
   }
   /**
    * Builds mode 1; the time is a System.currentTimeMillis value that starts the 8 second window.
    */
   public PostAction(final int code, final long time, final MainActivity host, final ArrayList data) {
      this.kind = 1;
      this.time = time;
      this.host = host;
      this.data = data;
      this.code = code;
   }
   @Override
   public final Object a() {
      Label_0126: {
         switch (this.kind) {
            case 0:
               ((AssistantController)this.host).resolveSearch(this.code, this.time, (String)this.data);
               return R2.p_2.a;
            default:
               final MainActivity mainActivity = (MainActivity)this.host;
               final ArrayList list = (ArrayList)this.data;
               final int stable = MainActivity.$stable;
               // Wait out whatever is left of the 8 second window since the recorded time
               final long n = 8000L - (System.currentTimeMillis() - this.time);
               long n2;
               // Clamps to zero once the window has passed: a time stored 3000 ms ago gives a 5000
               // ms delay, while one stored 10000 ms ago gives -2000 and so runs with no delay.
               if (n < 0L) {
                  n2 = 0L;
               }
               else {
                  n2 = n;
               }
               mainActivity.getWindow().getDecorView().postDelayed(new ActivityRunnable(mainActivity, list, this.code, 3), n2);
               break Label_0126;
         }
      }
      return R2.p_2.a;
   }
}
