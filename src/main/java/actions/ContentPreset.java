/*
 * Provides two shared preset instances of a.a_2, created once when the class loads.
 */
package actions;

public final class ContentPreset extends a.a_2 {
   public static final ContentPreset PRESET_A;
   public static final ContentPreset PRESET_B;
   
   static {
      PRESET_A = new ContentPreset();
      PRESET_B = new ContentPreset();
   }
}
