/*
 * Lets one class serve two calls: f sends needsClip, globalDns, obj cast to
 * androidx.compose.runtime.m_2 and b_2.z(1) to either HomeLayoutKt.OrbAction or
 * HomeLayoutKt.OrbSecondaryAction, chosen by id.
 */
package app.dodo.dalnetro.home.layout;

public final class OrbActionComposable implements c3.e_2 {
    public final int id;
    public final OrbAnimationParams needsClip;
    public final c3.a_2 globalDns;

    public OrbActionComposable(OrbAnimationParams needsClip2, c3.a_2 globalDns2, int flags2, int id2) {
        this.id = id2;
        this.needsClip = needsClip2;
        this.globalDns = globalDns2;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        int i = this.id;
        androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) obj;
        // Only id 0 selects OrbAction; any other value, negative ones included, selects
        // OrbSecondaryAction.
        if (i != 0) {
            HomeLayoutKt.OrbSecondaryAction(this.needsClip, this.globalDns, composer, androidx.compose.runtime.b_2.z(1));
        } else {
            HomeLayoutKt.OrbAction(this.needsClip, this.globalDns, composer, androidx.compose.runtime.b_2.z(1));
        }
        return R2.p_2.a;
    }
}
