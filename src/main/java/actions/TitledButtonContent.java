/*
 * Draws a clickable text label inside a rounded, bordered box of the given size when invoked by
 * composition. It builds one modifier chain for size, shape drawing, background and border, reuses
 * a remembered interaction source for the click handler, then hands the label and modifier to
 * a3_2.b.
 */
package actions;

import androidx.compose.foundation.layout.H0_2;
import androidx.compose.material3.a3_2;

import app.dodo.dalnetro.ui.ThemeColors;

import app.common.Utils;
import functions.Clock;
import functions.Function2;
import lang.Unit;
import shapes.Shapes;
import e3.AppUtils;

public final class TitledButtonContent implements Function2 {
   
   @Override
   public final Object invoke(final Object o, final Object o2) {
      final androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2)o;
      androidx.compose.runtime.t skipping;
      // When the low two bits of the second argument equal 2 and B() returns true, only R() is
      // called and nothing is drawn; any other flag value draws.
      if ((((Number)o2).intValue() & 0x3) == 0x2 && (skipping = (androidx.compose.runtime.t)composer).B()) {
         skipping.R();
      }
      else {
         final long backgroundColor = ThemeColors.getBackgroundColor();
         final long packIntToLong = AppUtils.packIntToLong(14);
         final androidx.compose.ui.text.font.v_2 weight = androidx.compose.ui.text.font.v_2.j;
         final androidx.compose.ui.t sized = H0_2.m(androidx.compose.ui.q.a, this.size);
         // One radius of 20 feeds all three Shapes.rounded calls, so every rounded shape in the
         // chain has the same corners.
         final float radius = 20;
         final androidx.compose.ui.t styled = androidx.compose.foundation.s.i(androidx.compose.foundation.s.g(androidx.compose.ui.draw.h_2.b(androidx.compose.ui.draw.h_2.i(sized, 12, Shapes.rounded(radius), 0L, 0L, 28), Shapes.rounded(radius)), CardKt.HighlightColor(), androidx.compose.ui.graphics.A_2.a), (float)0.8, CardKt.BorderTint(), Shapes.rounded(radius));
         final androidx.compose.runtime.t t = (androidx.compose.runtime.t)composer;
         // Remembered interaction source for the click handler.
         t.W(-329990024);
         final Object remembered = t.L();
         // A new source from Utils.newInteractionSource is made only when L() returns l_2.a; any
         // other value is reused as is.
         final androidx.compose.foundation.interaction.l_2 interactionSource = (androidx.compose.foundation.interaction.l_2)(remembered == androidx.compose.runtime.l_2.a ? Utils.newInteractionSource(t) : remembered);
         t.p(false);
         // onClick is wired only here; the label text gets the resulting modifier, not a separate
         // handler.
         final androidx.compose.ui.t clickable = androidx.compose.foundation.layout.c_2.x(androidx.compose.foundation.s.m(styled, interactionSource, null, false, null, this.onClick, 28), 14);
         a3_2.b(this.label, clickable, backgroundColor, packIntToLong, null, weight, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, t, 199680, 0, 131024);
      }
      return Unit.INSTANCE;
   }
   
	public final float size;
	public final Clock onClick;
	public final String label;

	public TitledButtonContent(final float size, final Clock onClick, final String label) {
		super();
		this.size = size;
		this.onClick = onClick;
		this.label = label;
	}
}
