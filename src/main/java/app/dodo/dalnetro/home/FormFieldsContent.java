/*
 * Captures the title, message, button texts, destructive flag and both callbacks for
 * HomeComponents.confirmDialog. It replays them when f runs with a composer as its first argument.
 */
package app.dodo.dalnetro.home;

public final class FormFieldsContent implements c3.e_2 {
    public final String title;
    public final String message;
    public final String confirmText;
    public final String dismissText;
    public final boolean destructive;
    public final c3.a_2 onConfirm;
    public final c3.a_2 onDismiss;

    public FormFieldsContent(String title, String message, String confirmText, String dismissText, boolean destructive,
            c3.a_2 onConfirm, c3.a_2 onDismiss, int changed) {
        this.title = title;
        this.message = message;
        this.confirmText = confirmText;
        this.dismissText = dismissText;
        this.destructive = destructive;
        this.onConfirm = onConfirm;
        this.onDismiss = onDismiss;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) obj;
        // The changed value is fixed at b_2.z(24577) whatever changed the constructor received,
        // and f's second argument is ignored.
        HomeComponents.confirmDialog(this.title, this.message, this.confirmText, this.dismissText, this.destructive, this.onConfirm, this.onDismiss, composer, androidx.compose.runtime.b_2.z(24577));
        return R2.p_2.a;
    }
}
