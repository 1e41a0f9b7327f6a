/*
 * Serves two CardKt calls chosen by mode: 0 draws SubscriptionPopup, any other value draws
 * AnchoredTooltip. Both get the same options, value and two fractions; label and extra are stored
 * as Object and cast to what the chosen call needs.
 */
package actions;

import androidx.compose.runtime.b_2;
import androidx.compose.runtime.m_2;

import functions.Clock;
import functions.Function2;
import lang.Unit;

public final class MultiContent implements Function2 {
   
   @Override
   public final Object invoke(Object p1, Object p2) {
      switch(this.mode) {
      case 0:
         // With mode 0, label must be an AssistantState and extra an AssistantController, or the
         // casts throw ClassCastException.
         CardKt.SubscriptionPopup((AssistantState)this.label, this.options, this.value, this.startFraction, this.endFraction, (AssistantController)this.extra, (m_2)p1, b_2.z(1));
         break;
      default:
         // Here label must be a String and extra a Clock; mode 1, 2 or -1 all land in this branch.
         CardKt.AnchoredTooltip((String)this.label, this.options, this.value, this.startFraction, this.endFraction, (Clock)this.extra, (m_2)p1, b_2.z(1));
         break;
      }
      return Unit.INSTANCE;
   }
   
	public final int mode;
	public final Object label;
	public final AvatarLoader options;
	public final long value;
	public final float startFraction;
	public final float endFraction;
	public final Object extra;

	public MultiContent(final Object label, final AvatarLoader options, final long value, final float startFraction, final float endFraction, final Object extra, final int changed, final int mode) {
		super();
		this.mode = mode;
		this.label = label;
		this.options = options;
		this.value = value;
		this.startFraction = startFraction;
		this.endFraction = endFraction;
		this.extra = extra;
	}
}
