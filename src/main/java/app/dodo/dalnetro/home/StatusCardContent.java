/*
 * Defers a call to HomeComponents.showInfoCard with the title, subtitle, two colors and defaults
 * captured at construction. f ignores its second argument, and both kind values draw the same card
 * with b_2.z(1) as the changed value.
 */
package app.dodo.dalnetro.home;

public final class StatusCardContent implements c3.e_2 {
    public final int kind;
    public final String title;
    public final String subtitle;
    public final androidx.compose.ui.graphics.t firstColor;
    public final androidx.compose.ui.graphics.t secondColor;
    /**
     * Forwarded unchanged as the last argument of showInfoCard.
     */
    public final int defaults;

    /**
     * The changed argument is not kept; f supplies b_2.z(1) in its place.
     */
    public StatusCardContent(String title, String subtitle, androidx.compose.ui.graphics.t firstColor, androidx.compose.ui.graphics.t secondColor, int changed, int defaults, int kind) {
        this.kind = kind;
        this.title = title;
        this.subtitle = subtitle;
        this.firstColor = firstColor;
        this.secondColor = secondColor;
        this.defaults = defaults;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        // Both branches make the identical call, so kind has no effect on the result.
        switch (this.kind) {
            case 0: {
                androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) obj;
                HomeComponents.showInfoCard(this.title, this.subtitle, this.firstColor, this.secondColor, composer, androidx.compose.runtime.b_2.z(1), this.defaults);
                break;
            }
            default: {
                androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) obj;
                HomeComponents.showInfoCard(this.title, this.subtitle, this.firstColor, this.secondColor, composer, androidx.compose.runtime.b_2.z(1), this.defaults);
                break;
            }
        }
        return R2.p_2.a;
    }
}
