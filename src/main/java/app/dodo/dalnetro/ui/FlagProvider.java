/*
 * Returns a constant Boolean chosen by kind: kind 0 gives false and any other kind gives true.
 */
package app.dodo.dalnetro.ui;

import kotlin.jvm.functions.Function0;

public final class FlagProvider implements Function0 {
   public final int kind;

   public FlagProvider(int kind) {
      this.kind = kind;
   }

   @Override
   public final Object invoke() {
      switch (kind) {
         case 0: {
            return Boolean.FALSE;
         }
         default: {
            return Boolean.TRUE;
         }
      }
   }
}
