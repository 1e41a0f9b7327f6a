/*
 * Stores the arguments for HomeLayoutKt.OrbLabel and replays them when f is called. The six
 * display values go first, then obj cast to androidx.compose.runtime.m_2, then b_2.z of upload
 * with bit 0 set, and visible goes last, passed as it is.
 */
package app.dodo.dalnetro.home.layout;

public final class OrbLabelComposable implements c3.e_2 {
    public final String label;
    public final OrbAnimationParams tone;
    public final float size;
    public final float phase;
    public final long alpha;
    public final androidx.compose.ui.t needsFlipCard;
    public final int upload;
    public final int visible;

    public OrbLabelComposable(String label2, OrbAnimationParams tone2, float size2, float phase2, long alpha2, androidx.compose.ui.t needsFlipCard2, int upload2, int visible2) {
        this.label = label2;
        this.tone = tone2;
        this.size = size2;
        this.phase = phase2;
        this.alpha = alpha2;
        this.needsFlipCard = needsFlipCard2;
        this.upload = upload2;
        this.visible = visible2;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        // An upload of 4 reaches b_2.z as 5, whereas visible is never altered.
        HomeLayoutKt.OrbLabel(this.label, this.tone, this.size, this.phase, this.alpha, this.needsFlipCard, (androidx.compose.runtime.m_2) obj, androidx.compose.runtime.b_2.z(this.upload | 1), this.visible);
        return R2.p_2.a;
    }
}
