/*
 * Two fixed size constants, set once when the class loads.
 */
package app.dodo.dalnetro.ui;

public abstract class Dimens {
   public static final float smallSize;
   public static final float largeSize;

   static {
      largeSize = (float)48;
      smallSize = (float)27;
   }
}
