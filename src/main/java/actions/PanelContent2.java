/*
 * Composable wrapper that draws the assistant sheet by passing its stored state, colors, width,
 * modifier and controller to CardKt.SheetContent.
 */
package actions;

public final class PanelContent2 implements c3.e_2 {
   public final AssistantState state;
   public final androidx.compose.ui.graphics.C_2 colors;
   public final float width;
   public final androidx.compose.ui.t modifier;
   public final AssistantController session;
   public PanelContent2(final AssistantState state, final androidx.compose.ui.graphics.C_2 colors, final float width, final androidx.compose.ui.t modifier, final AssistantController session, final int n) {
      this.state = state;
      this.colors = colors;
      this.width = width;
      this.modifier = modifier;
      this.session = session;
   }
   @Override
   public final Object f(final Object o, final Object o2) {
      final androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2)o;
      // The incoming o2 is ignored; the flags are derived from a fixed 1, so SheetContent always
      // receives the same changed value.
      final int flags = androidx.compose.runtime.b_2.z(1);
      CardKt.SheetContent(this.state, this.colors, this.width, this.modifier, this.session, composer, flags);
      return R2.p_2.a;
   }
}
