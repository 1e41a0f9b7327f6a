/*
 * Updates a stored Position when given a delta: it combines the current position, or the fallback
 * when none is stored, with the delta, clamps both coordinates, and writes the result back to
 * offsetState.
 */
package actions;

import androidx.compose.runtime.n0_2;
import androidx.compose.runtime.v1_2;

import app.dodo.dalnetro.geo.GeoMath;

import functions.Function1;
import geometry.Position;
import lang.Unit;

public final class OffsetClamper implements Function1 {
   
   @Override
   public final Object invoke(final Object p1) {
      final Position delta = (Position)p1;
      final float n = this.width / 2;
      final n0_2 offsetState = this.offsetState;
      final Position current = (Position)offsetState.getValue();
      // x sits in the high 32 bits of the packed long and y in the low 32, each as raw float bits.
      final long g = Position.combine(current != null ? current.packed : ((Position)this.fallbackState.getValue()).packed, delta.packed);
      // Keep both coordinates at least half the width away from the bounds.
      final float x = GeoMath.coerceIn(Float.intBitsToFloat((int)(g >> 32)), n, this.height - n);
      final float y = GeoMath.coerceIn(Float.intBitsToFloat((int)(g & 0xFFFFFFFFL)), n, this.inset - n);
      // The mask keeps a negative y's sign bits from overwriting x. Example: with width 40, height
      // 300 and inset 200, n is 20, so x stays within 20..280 and y within 20..180.
      final long n2 = (long)Float.floatToRawIntBits(x) << 32 | ((long)Float.floatToRawIntBits(y) & 0xFFFFFFFFL);
      offsetState.setValue(new Position(n2));
      return Unit.INSTANCE;
   }
   
	public final float width;
	public final float height;
	public final float inset;
	public final n0_2 offsetState;
	public final v1_2 fallbackState;

	public OffsetClamper(final float width, final float height, final float inset, final n0_2 offsetState, final v1_2 fallbackState) {
		super();
		this.width = width;
		this.height = height;
		this.inset = inset;
		this.offsetState = offsetState;
		this.fallbackState = fallbackState;
	}
}
