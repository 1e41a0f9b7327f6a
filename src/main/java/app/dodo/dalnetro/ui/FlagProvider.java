/*
 * Returns a constant Boolean chosen by kind: kind 0 gives false and any other kind gives true.
 * Reading NavBarKt.visibleLocal into a local has no effect on the result.
 */
package app.dodo.dalnetro.ui;

import androidx.compose.runtime.w1_2;
import functions.Function0;

public final class FlagProvider implements Function0 {
   public final int kind;

   public FlagProvider(int kind) {
      this.kind = kind;
   }

   @Override
   public final Object invoke() {
      switch (kind) {
         case 0: {
            w1_2 visibleLocal = NavBarKt.visibleLocal;
            return Boolean.FALSE;
         }
         default: {
            w1_2 visibleLocal = NavBarKt.visibleLocal;
            return Boolean.TRUE;
         }
      }
   }
}
