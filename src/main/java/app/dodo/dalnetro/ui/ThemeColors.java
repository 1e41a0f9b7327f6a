/*
 * Supplies the app's colours as packed long values. Most of them are chosen on each call by
 * reading darkState, so they follow its current value rather than one fixed when the class loads.
 * The five named fixed colours are converted once in the static block. The disabled, focused,
 * hovered and pressed colours are all derived from getBackgroundColor, so changing the background
 * moves them too.
 */
package app.dodo.dalnetro.ui;

import androidx.compose.runtime.b_2;
import androidx.compose.runtime.v0_2;
import androidx.compose.ui.graphics.A_2;
import androidx.compose.ui.graphics.Color;

public abstract class ThemeColors {
   /**
    * Created from the value true. Every mode-dependent getter reads it through isDark.
    */
   public static final v0_2 darkState = b_2.q(true);
   public static final long grayColor;
   public static final long blueColor;
   public static final long greenColor;
   public static final long orangeColor;
   public static final long redColor;

   static {
      grayColor = A_2.d(0xff8E8E93L);
      blueColor = A_2.d(0xff0A84FFL);
      greenColor = A_2.d(0xff30D158L);
      orangeColor = A_2.d(0xffFF9F0AL);
      redColor = A_2.d(0xffFF453AL);
   }

   public static final long getAccentColor() {
      return redColor;
   }

   public static final long getBackgroundColor() {
      // Background and primary use the same two constants with the branches swapped. In either
      // mode the two are therefore opposites of each other.
      return A_2.d(isDark() ? 4294967295L : 4278190080L);
   }

   public static final long getCardColor() {
      return isDark() ? Color.b(0.09F, Color.c) : Color.b(0.46F, Color.c);
   }

   public static final long getDisabledColor() {
      // All four derived colours take the current background and differ only in their factor: 0.05
      // here, 0.15 for focused, 0.5 for hovered and 0.3 for pressed.
      return Color.b(0.05F, getBackgroundColor());
   }

   public static final long getDividerColor() {
      return isDark() ? Color.b(0.07F, Color.c) : Color.b(0.035F, Color.b);
   }

   public static final long getErrorColor() {
      return A_2.d(isDark() ? 4278879487L : 4278221567L);
   }

   public static final long getFocusedColor() {
      return Color.b(0.15F, getBackgroundColor());
   }

   public static final long getHoveredColor() {
      return Color.b(0.5F, getBackgroundColor());
   }

   public static final long getOutlineColor() {
      return A_2.d(isDark() ? 3860601886L : 3874681591L);
   }

   public static final long getPressedColor() {
      return Color.b(0.3F, getBackgroundColor());
   }

   public static final long getPrimaryColor() {
      return A_2.d(isDark() ? 4278190080L : 4294967295L);
   }

   public static final long getRippleColor() {
      return isDark() ? Color.b(0.14F, Color.c) : Color.b(0.08F, Color.b);
   }

   public static final long getSecondaryColor() {
      return A_2.d(isDark() ? 4280032286L : 4294111991L);
   }

   public static final long getSurfaceTint() {
      return isDark() ? Color.b(0.12F, Color.c) : Color.b(0.08F, Color.b);
   }

   public static final long getTextColor() {
      return A_2.d(isDark() ? 4288190621L : 4285295728L);
   }

   public static final boolean isDark() {
      // The stored value is cast to Boolean, so anything else stored there fails here.
      return (Boolean)darkState.getValue();
   }
}
