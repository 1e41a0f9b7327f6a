/*
 * Provides two shared preset instances of a.a_2, created once when the class loads.
 */
package actions;

public final class ContentPreset extends AssistantStep {
   public static final ContentPreset PICK_SUBSCRIPTION;
   public static final ContentPreset IDLE;
   
   static {
      PICK_SUBSCRIPTION = new ContentPreset();
      IDLE = new ContentPreset();
   }
}
