/*
 * Replays ComposeComponents.EnabledSwitch with the checked state, enabled state and change
 * callback captured at construction.
 */
package app.dodo.dalnetro.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.b_2;
import core.Unit;
import functions.Function1;
import functions.Function2;

public final class CheckableSlot implements Function2 {
   public final boolean checked;
   public final boolean enabled;
   public final Function1 onCheckedChange;
   public final int mask;

   /**
    * The changed argument is dropped and only mask is kept and forwarded. The replay always uses 1
    * as its change value.
    */
   public CheckableSlot(boolean checked, boolean enabled, Function1 onCheckedChange, int changed, int mask) {
      this.checked = checked;
      this.enabled = enabled;
      this.onCheckedChange = onCheckedChange;
      this.mask = mask;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      Composer composer = (Composer)composerArg;
      ((Integer)changedArg).intValue();
      int changed = b_2.z(1);
      ComposeComponents.EnabledSwitch(this.checked, this.enabled, this.onCheckedChange, composer, changed, this.mask);
      return Unit.INSTANCE;
   }
}
