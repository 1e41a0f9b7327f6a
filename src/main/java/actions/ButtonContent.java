/*
 * Bundles an AssistantState, a C_2, a long value, an enabled flag and four callbacks, and on
 * invoke renders CardKt.AnimatedBird with them. The callbacks are stored as given and handed on;
 * this class never calls them itself.
 */
package actions;

import androidx.compose.runtime.b_2;
import androidx.compose.runtime.m_2;
import androidx.compose.ui.graphics.C_2;

import functions.Clock;
import functions.Function1;
import functions.Function2;
import lang.Unit;

public final class ButtonContent implements Function2 {
   
   @Override
   public final Object invoke(Object p1, Object p2) {
      // Argument order must match AnimatedBird's parameters: three Clock callbacks share a type,
      // so swapping onPress, onLongPress or onClick would still compile.
      CardKt.AnimatedBird(this.item, this.color, this.value, this.enabled, this.onPress, this.onLongPress, this.onValueChange, this.onClick, (m_2)p1, b_2.z(1));
      return Unit.INSTANCE;
   }
   
	public final AssistantState item;
	public final C_2 color;
	public final long value;
	public final boolean enabled;
	public final Clock onPress;
	public final Clock onLongPress;
	public final Function1 onValueChange;
	public final Clock onClick;

	public ButtonContent(final AssistantState item, final C_2 color, final long value, final boolean enabled, final Clock onPress, final Clock onLongPress, final Function1 onValueChange, final Clock onClick, final int changed) {
		super();
		this.item = item;
		this.color = color;
		this.value = value;
		this.enabled = enabled;
		this.onPress = onPress;
		this.onLongPress = onLongPress;
		this.onValueChange = onValueChange;
		this.onClick = onClick;
	}
}
