/*
 * Decides whether to compose its content for one of two opposite states, chosen by kind: kind 0
 * covers visible and kind 1 covers not visible. Each kind renders when its state holds or when its
 * wasShown entry is set. It then provides SlotSwitchUi.DefaultSlotLocal with the state it covers
 * and composes a ToggleContent of the same kind. wasShown is held by reference, so entries changed
 * elsewhere take effect on the next invocation.
 */
package app.dodo.dalnetro.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.b_2;
import androidx.compose.runtime.internal.e_2;
import androidx.compose.runtime.internal.k_2;
import core.Unit;
import functions.Function2;

public final class VisibilityContent implements Function2 {
   public final int kind;
   public final boolean visible;
   /**
    * Index 0 belongs to kind 0 and index 1 to kind 1. Kind 1 reads index 1 only when visible is
    * true, thanks to the short-circuit.
    */
   public final boolean[] wasShown;
   public final e_2 content;

   public VisibilityContent(boolean visible, boolean[] wasShown, e_2 content, int kind) {
      this.kind = kind;
      this.visible = visible;
      this.wasShown = wasShown;
      this.content = content;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      switch (kind) {
         case 0: {
            Composer composer = (Composer)composerArg;
            ComposerImpl impl;
            if ((((Number)changedArg).intValue() & 3) == 2 && (impl = (ComposerImpl)composer).getSkipping()) {
               impl.skipToGroupEnd();
            } else {
               boolean visible = this.visible;
               // With visible false and wasShown[0] true, the block still runs and provides false.
               if (visible || wasShown[0]) {
                  b_2.a(SlotSwitchUi.DefaultSlotLocal.a(visible),
                        k_2.d(-1484868393, new ToggleContent(this.content, visible, 0), composer), composer, 56);
               }
            }

            return Unit.INSTANCE;
         }
         default: {
            Composer composer = (Composer)composerArg;
            ComposerImpl impl;
            if ((((Number)changedArg).intValue() & 3) == 2 && (impl = (ComposerImpl)composer).getSkipping()) {
               impl.skipToGroupEnd();
            } else {
               boolean visible = this.visible;
               if (!visible || wasShown[1]) {
                  // Both kinds hand ToggleContent the raw visible value. Kind 1 then negates it,
                  // so its content sees true exactly when visible is false.
                  b_2.a(SlotSwitchUi.DefaultSlotLocal.a(!visible),
                        k_2.d(319259575, new ToggleContent(this.content, visible, 1), composer), composer, 56);
               }
            }

            return Unit.INSTANCE;
         }
      }
   }
}
