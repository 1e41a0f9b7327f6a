/*
 * Holds an AssistantController and a modifier and, when invoked, renders CardKt.Avatar with them,
 * taking the m_2 from the first argument and ignoring the second.
 */
package actions;

import androidx.compose.runtime.b_2;
import androidx.compose.runtime.m_2;
import androidx.compose.ui.t;

import functions.Function2;
import lang.Unit;

public final class ToggleContent implements Function2 {
   
   @Override
   public final Object invoke(Object p1, Object p2) {
      switch(this.index) {
      case 0:
         CardKt.Avatar(this.firstContent, this.modifier, (m_2)p1, b_2.z(1));
         break;
      default:
         CardKt.Avatar(this.firstContent, this.modifier, (m_2)p1, b_2.z(1));
         break;
      }
      return Unit.INSTANCE;
   }
   
	/**
	 * Set from the constructor's last argument and read only by the switch in invoke.
	 */
	public final int index;
	public final AssistantController firstContent;
	public final t modifier;

	public ToggleContent(final AssistantController firstContent, final t modifier, final int changed, final int index) {
		super();
		this.index = index;
		this.firstContent = firstContent;
		this.modifier = modifier;
	}
}
