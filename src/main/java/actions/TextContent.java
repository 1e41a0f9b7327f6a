/*
 * Captures text, an AvatarLoader, a long value and two float limits, and on invoke passes them
 * unchanged to CardKt.Tooltip with the first argument as the m_2.
 */
package actions;

import androidx.compose.runtime.b_2;
import androidx.compose.runtime.m_2;

import functions.Function2;
import lang.Unit;

public final class TextContent implements Function2 {
   
   @Override
   public final Object invoke(Object p1, Object p2) {
      // The second invoke argument is ignored; b_2.z always receives 1.
      CardKt.Tooltip(this.text, this.style, this.value, this.maxWidth, this.maxHeight, (m_2)p1, b_2.z(1));
      return Unit.INSTANCE;
   }
   
	public final String text;
	public final AvatarLoader style;
	public final long value;
	public final float maxWidth;
	public final float maxHeight;

	public TextContent(final String text, final AvatarLoader style, final long value, final float maxWidth, final float maxHeight, final int changed) {
		super();
		this.text = text;
		this.style = style;
		this.value = value;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}
}
