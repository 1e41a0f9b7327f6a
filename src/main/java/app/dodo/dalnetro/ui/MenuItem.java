/*
 * An immutable holder for one menu entry: its text, whether it is enabled, its leading and
 * trailing icon tasks, and a colour.
 */
package app.dodo.dalnetro.ui;

import actions2.MainActivityTask;
import androidx.compose.ui.graphics.Color;

public final class MenuItem {
   public final String text;
   public final boolean enabled;
   public final MainActivityTask leadingIcon;
   public final MainActivityTask trailingIcon;
   /**
    * Held as the boxed Color type rather than as a packed long.
    */
   public final Color color;

   public MenuItem(String text, boolean enabled, MainActivityTask leadingIcon, MainActivityTask trailingIcon, Color color) {
      this.text = text;
      this.enabled = enabled;
      this.leadingIcon = leadingIcon;
      this.trailingIcon = trailingIcon;
      this.color = color;
   }
}
