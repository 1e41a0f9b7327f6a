/*
 * On a(), returns an attached AssistantController to a detached state when enabled is true; a
 * false enabled makes it do nothing.
 */
package actions;

import androidx.compose.runtime.DisposableEffectResult;

public final class SessionResetEffect implements DisposableEffectResult {
   
   @Override
   public final void dispose() {
      if (this.enabled) {
         final AssistantController controller = this.owner;
         if (controller.attached) {
            // Clearing attached first means a repeated call finds it false and skips the whole
            // reset.
            controller.attached = false;
            controller.generation++;
            controller.nudgeScheduled = false;
            controller.suspended = false;
            controller.introShowing = false;
            controller.bumpEpoch();
            if (controller.step instanceof SearchingState) {
               controller.step = ContentPreset.IDLE;
            }
            // Runs after every field above is updated, so publishState sees the final values.
            controller.publishState();
         }
      }
   }
   
	public final boolean enabled;
	public final AssistantController owner;

	public SessionResetEffect(final boolean enabled, final AssistantController owner) {
		super();
		this.enabled = enabled;
		this.owner = owner;
	}
}
