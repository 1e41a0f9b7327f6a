/*
 * Each time f runs, passes the stored needsContent, size and globalVpn to HomeLayoutKt.OrbSized,
 * together with obj cast to androidx.compose.runtime.m_2 and androidx.compose.runtime.b_2.z(1);
 * obj2 is not read and the call returns R2.p_2.a.
 */
package app.dodo.dalnetro.home.layout;

public final class OrbSizedComposable implements c3.e_2 {
    public final OrbAnimationParams needsContent;
    public final float size;
    public final c3.a_2 globalVpn;

    public OrbSizedComposable(OrbAnimationParams needsContent2, float size2, c3.a_2 globalVpn2, int flags2) {
        this.needsContent = needsContent2;
        this.size = size2;
        this.globalVpn = globalVpn2;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        HomeLayoutKt.OrbSized(this.needsContent, this.size, this.globalVpn, (androidx.compose.runtime.m_2) obj, androidx.compose.runtime.b_2.z(1));
        return R2.p_2.a;
    }
}
