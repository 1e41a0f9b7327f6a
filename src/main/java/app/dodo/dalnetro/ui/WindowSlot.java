/*
 * Captures the arguments of GeoUtils.AppDialog and replays that call when invoked with a composer.
 * These are a click action, a title, the content, leading and trailing slots, the window
 * properties and a visibility flag. The stored flags get their low bit set, while mask is passed
 * on as given.
 */
package app.dodo.dalnetro.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.b_2;
import androidx.compose.runtime.internal.e_2;
import androidx.compose.ui.window.A_2;
import app.dodo.dalnetro.geo.GeoUtils;
import core.Unit;
import functions.Function0;
import functions.Function2;

public final class WindowSlot implements Function2 {
   public final Function0 onClick;
   public final String title;
   public final e_2 content;
   public final Function2 leading;
   public final Function2 trailing;
   public final A_2 properties;
   public final boolean visible;
   public final int flags;
   public final int mask;

   public WindowSlot(Function0 onClick, String title, e_2 content, Function2 leading, Function2 trailing, A_2 properties, boolean visible, int flags, int mask) {
      this.onClick = onClick;
      this.title = title;
      this.content = content;
      this.leading = leading;
      this.trailing = trailing;
      this.properties = properties;
      this.visible = visible;
      this.flags = flags;
      this.mask = mask;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      Composer composer = (Composer)composerArg;
      ((Integer)changedArg).intValue();
      // Only the stored flags are used here. The caller's value is still cast to Integer, so a
      // non-Integer argument throws ClassCastException before AppDialog runs.
      int changed = b_2.z(this.flags | 1);
      GeoUtils.AppDialog(this.onClick, this.title, this.content, this.leading, this.trailing, this.properties, this.visible, composer, changed, this.mask);
      return Unit.INSTANCE;
   }
}
