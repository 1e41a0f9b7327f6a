/*
 * Captures width, height and content for CardKt.OffsetBox and replays that call when invoked,
 * casting the first argument to m_2 and ignoring the second.
 */
package actions;

import androidx.compose.runtime.b_2;
import androidx.compose.runtime.m_2;

import functions.Function2;
import lang.Unit;

public final class FloatContent implements Function2 {
   
   @Override
   public final Object invoke(Object p1, Object p2) {
      // The value given to b_2.z is the fixed 385 on every call.
      CardKt.OffsetBox(this.width, this.height, this.content, (m_2)p1, b_2.z(385));
      return Unit.INSTANCE;
   }
   
	public final float width;
	public final float height;
	public final androidx.compose.runtime.internal.e_2 content;

	public FloatContent(final float width, final float height, final androidx.compose.runtime.internal.e_2 content, final int changed) {
		super();
		this.width = width;
		this.height = height;
		this.content = content;
	}
}
