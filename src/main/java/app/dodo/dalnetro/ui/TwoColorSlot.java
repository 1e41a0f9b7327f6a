/*
 * Captures the arguments of ComposeComponents.SettingsRow, among them two colours, a trailing
 * composable and a click action. It replays that call when invoked with a composer.
 */
package app.dodo.dalnetro.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.b_2;
import androidx.compose.ui.graphics.vector.f_2;
import core.Unit;
import functions.Function0;
import functions.Function2;

public final class TwoColorSlot implements Function2 {
   public final f_2 icon;
   public final String label;
   public final String hint;
   public final long colorA;
   public final long colorB;
   public final Function2 trailing;
   public final Function0 onClick;
   /**
    * The change value given at construction. Its low bit is set before each replay.
    */
   public final int flags;
   /**
    * Passed to SettingsRow unchanged as its final argument. Unlike flags, it is never altered.
    */
   public final int mask;

   public TwoColorSlot(f_2 icon, String label, String hint, long colorA, long colorB, Function2 trailing, Function0 onClick, int flags, int mask) {
      this.icon = icon;
      this.label = label;
      this.hint = hint;
      this.colorA = colorA;
      this.colorB = colorB;
      this.trailing = trailing;
      this.onClick = onClick;
      this.flags = flags;
      this.mask = mask;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      Composer composer = (Composer)composerArg;
      ((Integer)changedArg).intValue();
      // The caller's value is discarded, so flags 8 always yields 8 | 1 = 9 on every replay.
      int changed = b_2.z(this.flags | 1);
      ComposeComponents.SettingsRow(this.icon, this.label, this.hint, this.colorA, this.colorB, this.trailing, this.onClick, composer, changed, this.mask);
      return Unit.INSTANCE;
   }
}
