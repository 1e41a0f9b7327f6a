/*
 * Replays a ComposeComponents.TabItem call using the icon, label, selection, tint colour and click
 * action captured at construction.
 */
package app.dodo.dalnetro.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.b_2;
import androidx.compose.ui.graphics.vector.f_2;
import core.Unit;
import functions.Function0;
import functions.Function2;

public final class LabeledIconSlot implements Function2 {
   public final String label;
   public final boolean selected;
   public final f_2 icon;
   public final long color;
   public final Function0 onClick;

   /**
    * The changed argument is accepted but not stored.
    */
   public LabeledIconSlot(f_2 icon, String label, boolean selected, long color, Function0 onClick, int changed) {
      this.icon = icon;
      this.label = label;
      this.selected = selected;
      this.color = color;
      this.onClick = onClick;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      Composer composer = (Composer)composerArg;
      ((Integer)changedArg).intValue();
      // Fixed at 7 whatever the constructor or the caller supplied, so every replay gives TabItem
      // the same change value.
      int changed = b_2.z(7);
      ComposeComponents.TabItem(this.icon, this.label, this.selected, this.color, this.onClick, composer, changed);
      return Unit.INSTANCE;
   }
}
