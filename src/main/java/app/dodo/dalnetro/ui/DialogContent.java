/*
 * Captures every argument of NavBarKt.BottomBar and replays that call when invoked with a
 * composer. These include the visibility flag, the dismiss, confirm and back actions, the item
 * list with its selection callback, two focus requesters and a modifier. Each replay passes the
 * fields in constructor order. It always uses 1 as the change value, whatever was given at
 * construction or by the caller.
 */
package app.dodo.dalnetro.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.b_2;
import androidx.compose.ui.focus.v_2;
import androidx.compose.ui.t;
import java.util.List;
import core.Unit;
import functions.Function0;
import functions.Function1;
import functions.Function2;

public final class DialogContent implements Function2 {
   public final List items;
   public final Function1 onSelect;
   public final boolean enabled;
   /**
    * Forwarded to BottomBar as an ordinary argument, not as change bits. The constructor's changed
    * argument is the one that is dropped.
    */
   public final int flags;
   public final boolean focused;
   public final Function0 onDismiss;
   public final Function0 onBack;
   public final v_2 focusRequester;
   public final v_2 focusRequester2;
   public final t modifier;
   public final boolean visible;
   public final Function0 onConfirm;

   public DialogContent(boolean visible, Function0 onDismiss, Function0 onConfirm, List items, Function1 onSelect, boolean enabled, int flags, boolean focused, Function0 onBack, v_2 focusRequester, v_2 focusRequester2, t modifier, int changed) {
      this.visible = visible;
      this.onDismiss = onDismiss;
      this.onConfirm = onConfirm;
      this.items = items;
      this.onSelect = onSelect;
      this.enabled = enabled;
      this.flags = flags;
      this.focused = focused;
      this.onBack = onBack;
      this.focusRequester = focusRequester;
      this.focusRequester2 = focusRequester2;
      this.modifier = modifier;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      Composer composer = (Composer)composerArg;
      ((Integer)changedArg).intValue();
      // Fixed at 1 because the constructor does not keep its changed argument, so b_2.z receives
      // the same input on every replay.
      int changed = b_2.z(1);
      NavBarKt.BottomBar(this.visible, this.onDismiss, this.onConfirm, this.items, this.onSelect, this.enabled, this.flags, this.focused, this.onBack, this.focusRequester, this.focusRequester2, this.modifier, composer, changed);
      return Unit.INSTANCE;
   }
}
