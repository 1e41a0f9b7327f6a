/*
 * Stores arguments for CardKt.Icon so the call can be replayed later as a two-argument function;
 * invoke passes its first argument as the m_2 and ignores the second.
 */
package actions;

import androidx.compose.runtime.b_2;
import androidx.compose.runtime.m_2;
import androidx.compose.ui.graphics.C_2;
import androidx.compose.ui.t;

import functions.Function2;
import lang.Unit;

public final class SurfaceContent implements Function2 {
   
   @Override
   public final Object invoke(Object p1, Object p2) {
      // Bit 0 is forced on in changedFlags before b_2.z; defaultFlags goes through unchanged.
      CardKt.Icon(this.brush, this.elevation, this.modifier, (m_2)p1, b_2.z(this.changedFlags | 1), this.defaultFlags);
      return Unit.INSTANCE;
   }
   
	public final C_2 brush;
	public final float elevation;
	public final t modifier;
	public final int changedFlags;
	public final int defaultFlags;

	public SurfaceContent(final C_2 brush, final float elevation, final t modifier, final int changed, final int defaultFlags) {
		super();
		this.brush = brush;
		this.elevation = elevation;
		this.modifier = modifier;
		this.changedFlags = changed;
		this.defaultFlags = defaultFlags;
	}
}
