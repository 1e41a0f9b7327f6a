/*
 * Replays one of two ComposeComponents calls for a switch row, chosen by kind. Which constructor
 * ran sets kind: the seven-argument form gives kind 0 and calls SwitchRowContent, and the
 * eight-argument form gives kind 1 and calls SwitchRow. In both cases the captured values are
 * passed unchanged and the caller's change value is cast and ignored.
 */
package app.dodo.dalnetro.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.b_2;
import androidx.compose.ui.graphics.vector.f_2;
import core.Unit;
import functions.Function1;
import functions.Function2;

public final class SwitchableSlot implements Function2 {
   public final int kind;
   public final f_2 icon;
   public final String label;
   public final String description;
   public final boolean checked;
   public final boolean enabled;
   public final Function1 onCheckedChange;
   /**
    * For kind 0 this is the constructor's changed value. For kind 1 it is the mask argument, and
    * that constructor's changed argument is not stored.
    */
   public final int flags;

   public SwitchableSlot(f_2 icon, String label, String description, boolean checked, boolean enabled, Function1 onCheckedChange, int flags) {
      this.kind = 0;
      this.icon = icon;
      this.label = label;
      this.description = description;
      this.checked = checked;
      this.enabled = enabled;
      this.onCheckedChange = onCheckedChange;
      this.flags = flags;
   }

   public SwitchableSlot(f_2 icon, String label, String description, boolean checked, boolean enabled, Function1 onCheckedChange, int changed, int mask) {
      this.kind = 1;
      this.icon = icon;
      this.label = label;
      this.description = description;
      this.checked = checked;
      this.enabled = enabled;
      this.onCheckedChange = onCheckedChange;
      this.flags = mask;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      switch (kind) {
         case 0: {
            Composer composer = (Composer)composerArg;
            ((Integer)changedArg).intValue();
            // Kind 0 sets the low bit on the stored flags, so flags 6 becomes 7.
            int changed = b_2.z(this.flags | 1);
            ComposeComponents.SwitchRowContent(this.icon, this.label, this.description, this.checked, this.enabled, this.onCheckedChange, composer, changed);
            break;
         }
         default: {
            Composer composer = (Composer)composerArg;
            ((Integer)changedArg).intValue();
            // Kind 1 always passes 1, because its own changed value was never kept.
            int changed = b_2.z(1);
            // here flags holds the default-argument mask
            ComposeComponents.SwitchRow(this.icon, this.label, this.description, this.checked, this.enabled, this.onCheckedChange, composer, changed, this.flags);
            break;
         }
      }
      return Unit.INSTANCE;
   }
}
