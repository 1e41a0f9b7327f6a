/*
 * Holds the arguments of one NavBarKt.TabItem call and replays that call whenever it is invoked
 * with a composer. Each replay sets the low bit on the stored flags and passes the result on as
 * the change value.
 */
package app.dodo.dalnetro.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.b_2;
import androidx.compose.ui.graphics.vector.f_2;
import androidx.compose.ui.t;
import core.Unit;
import functions.Function0;
import functions.Function2;

public final class IconSlot implements Function2 {
   public final f_2 icon;
   public final String label;
   public final boolean selected;
   public final t modifier;
   public final Function0 content;
   public final int flags;

   public IconSlot(f_2 icon, String label, boolean selected, t modifier, Function0 content, int flags) {
      this.icon = icon;
      this.label = label;
      this.selected = selected;
      this.modifier = modifier;
      this.content = content;
      this.flags = flags;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      Composer composer = (Composer)composerArg;
      ((Integer)changedArg).intValue();
      // The caller's change value is cast and then dropped. Only the stored flags count, so flags
      // 4 gives 4 | 1 = 5 before b_2.z.
      int changed = b_2.z(this.flags | 1);
      NavBarKt.TabItem(this.icon, this.label, this.selected, this.modifier, this.content, composer, changed);
      return Unit.INSTANCE;
   }
}
