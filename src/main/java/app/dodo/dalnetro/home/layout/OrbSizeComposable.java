/*
 * Each time f runs, calls HomeLayoutKt.OrbSize with the stored label and description, obj cast to
 * androidx.compose.runtime.m_2 and androidx.compose.runtime.b_2.z(1).
 */
package app.dodo.dalnetro.home.layout;

public final class OrbSizeComposable implements c3.e_2 {
    public final OrbAnimationParams label;
    public final float description;

    public OrbSizeComposable(OrbAnimationParams label2, float description2, int upload) {
        this.label = label2;
        this.description = description2;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        HomeLayoutKt.OrbSize(this.label, this.description, (androidx.compose.runtime.m_2) obj, androidx.compose.runtime.b_2.z(1));
        return R2.p_2.a;
    }
}
