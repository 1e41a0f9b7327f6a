/*
 * Draws HomeComponents.AvatarCircle for kind 0, set by the String constructor, or
 * ConnectionCheckScreens.ConnectionCheckScreen for kind 1, set by the action constructor. f casts
 * the shared payload to the type its constructor stored.
 */
package app.dodo.dalnetro.home;

import app.dodo.dalnetro.settings.ConnectionCheckScreens;

public final class ContentRowLambda implements c3.e_2 {
    public final int kind;
    /**
     * A String for kind 0 and a c3.a_2 for kind 1.
     */
    public final Object payload;
    public final boolean flag;

    public ContentRowLambda(int changed, String text, boolean flag) {
        this.kind = 0;
        this.payload = text;
        this.flag = flag;
    }

    public ContentRowLambda(boolean flag, c3.a_2 action, int changed) {
        this.kind = 1;
        this.flag = flag;
        this.payload = action;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        switch (this.kind) {
            case 0: {
                androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) obj;
                // Passes b_2.z(49) here, while the other branch passes b_2.z(1); neither uses the
                // changed constructor argument.
                HomeComponents.AvatarCircle((String) this.payload, this.flag, composer, androidx.compose.runtime.b_2.z(49));
                break;
            }
            default: {
                androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) obj;
                ConnectionCheckScreens.ConnectionCheckScreen(this.flag, (c3.a_2) this.payload, composer, androidx.compose.runtime.b_2.z(1));
                break;
            }
        }
        return R2.p_2.a;
    }
}
