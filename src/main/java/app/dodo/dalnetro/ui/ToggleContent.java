/*
 * Passes a boolean into a three-argument content lambda, flipping it by kind. Kind 0 passes
 * checked as stored, and any other kind passes its negation. Both kinds skip the body under the
 * usual skipping test and give the content a change value of 0.
 */
package app.dodo.dalnetro.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.internal.e_2;
import core.Unit;
import functions.Function2;

public final class ToggleContent implements Function2 {
   public final int kind;
   public final e_2 content;
   /**
    * A final snapshot taken at construction, so a different value needs a new instance.
    */
   public final boolean checked;

   public ToggleContent(e_2 content, boolean checked, int kind) {
      this.kind = kind;
      this.content = content;
      this.checked = checked;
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
               Boolean value = checked;
               Integer changed = 0;
               this.content.c(value, composer, changed);
            }

            return Unit.INSTANCE;
         }
         default: {
            Composer composer = (Composer)composerArg;
            ComposerImpl impl;
            if ((((Number)changedArg).intValue() & 3) == 2 && (impl = (ComposerImpl)composer).getSkipping()) {
               impl.skipToGroupEnd();
            } else {
               // A stored checked of true reaches the content as false here, and a stored false
               // reaches it as true.
               Boolean value = !checked;
               Integer changed = 0;
               this.content.c(value, composer, changed);
            }

            return Unit.INSTANCE;
         }
      }
   }
}
