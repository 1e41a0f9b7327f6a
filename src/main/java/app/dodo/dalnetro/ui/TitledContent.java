/*
 * Two composable lambdas share this class, chosen by kind. Kind 1 builds a Q_2 value from
 * AppTheme.fontFamily, size 14, line height 20.3 and the current background colour. It passes that
 * to a3_2.a together with a kind 0 instance that wraps the same content. Kind 0 just invokes that
 * content. Both kinds skip their body under the same skipping test.
 */
package app.dodo.dalnetro.ui;

import androidx.compose.material3.a3_2;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.internal.k_2;
import androidx.compose.ui.text.Q_2;
import androidx.compose.ui.text.font.n_2;
import core.Unit;
import functions.Function2;
import e3.AppUtils;

public final class TitledContent implements Function2 {
   public final int kind;
   public final Function2 content;

   public TitledContent(Function2 content, int kind) {
      this.kind = kind;
      this.content = content;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      switch (kind) {
         case 0: {
            Composer composer = (Composer)composerArg;
            ComposerImpl impl;
            // nothing changed and the composer may skip: jump over this group
            if ((((Number)changedArg).intValue() & 3) == 2 && (impl = (ComposerImpl)composer).getSkipping()) {
               impl.skipToGroupEnd();
            } else {
               // The content gets a fresh change value of 0 instead of the caller's bits.
               Integer changed = 0;
               this.content.invoke(composer, changed);
            }

            return Unit.INSTANCE;
         }
         default: {
            Composer composer = (Composer)composerArg;
            ComposerImpl impl;
            if ((((Number)changedArg).intValue() & 3) == 2 && (impl = (ComposerImpl)composer).getSkipping()) {
               impl.skipToGroupEnd();
            } else {
               n_2 fontFamily = AppTheme.fontFamily;
               long fontSize = AppUtils.packIntToLong(14);
               long lineHeight = AppUtils.packDoubleToLong(20.3);
               // Read on every run, so the colour follows ThemeColors.isDark at that moment.
               long color = ThemeColors.getBackgroundColor();
               // The wrapped kind 0 instance holds this same content, so the content is composed
               // inside the call that receives the value built above.
               a3_2.a(new Q_2(color, fontSize, null, fontFamily, 0L, 0, lineHeight, 16646108),
                     k_2.d(605693680, new TitledContent(this.content, 0), composer), composer, 48);
            }

            return Unit.INSTANCE;
         }
      }
   }
}
