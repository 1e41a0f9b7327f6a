/*
 * Routes one composable call by kind: 0 draws HomeComponents.ConfirmDialog, 1 draws
 * UiUtils.KillSwitchBanner, and 2 draws HomeComponents.ActionDialog. Kind 2 is the only value set
 * by the c3.c_2 constructor. handler is kept as R2.c_2 and cast back in f, so the kind must match
 * the constructor used.
 */
package app.dodo.dalnetro.home;

import app.dodo.dalnetro.geo.UiUtils;

public final class ButtonRowContent implements c3.e_2 {
    public final int kind;
    /**
     * Cast to c3.a_2 for kinds 0 and 1 and to c3.c_2 for every other kind, so the c3.a_2
     * constructor must be given 0 or 1.
     */
    public final R2.c_2 handler;
    public final boolean visible;
    public final c3.a_2 onDismiss;

    /**
     * The changed argument is dropped; f always passes b_2.z(1).
     */
    public ButtonRowContent(boolean visible, c3.a_2 onDismiss, c3.a_2 handler, int changed, int kind) {
        this.kind = kind;
        this.visible = visible;
        this.onDismiss = onDismiss;
        this.handler = handler;
    }

    public ButtonRowContent(boolean visible, c3.c_2 handler, c3.a_2 onDismiss, int changed) {
        this.kind = 2;
        this.visible = visible;
        this.handler = handler;
        this.onDismiss = onDismiss;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        switch (this.kind) {
            case 0: {
                androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) obj;
                HomeComponents.ConfirmDialog(this.visible, this.onDismiss, (c3.a_2) this.handler, composer, androidx.compose.runtime.b_2.z(1));
                break;
            }
            case 1: {
                androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) obj;
                UiUtils.KillSwitchBanner(this.visible, this.onDismiss, (c3.a_2) this.handler, composer, androidx.compose.runtime.b_2.z(1));
                break;
            }
            default: {
                androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) obj;
                HomeComponents.ActionDialog(this.visible, (c3.c_2) this.handler, this.onDismiss, composer, androidx.compose.runtime.b_2.z(1));
                break;
            }
        }
        return R2.p_2.a;
    }
}
