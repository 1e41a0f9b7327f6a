/*
 * Captures text, a click function and a modifier as a Compose restart block for one of two cards:
 * kind 0 replays HomeLayoutKt.MessageCard and any other kind replays
 * SettingsComposables.actionCard. Both calls get the same three values and a fixed changed mask
 * from updateChangedFlags(1), so only kind, text, onClick and modifier vary what is passed.
 */
package app.dodo.dalnetro.home.layout;

public final class LayoutMessageLambda implements kotlin.jvm.functions.Function2 {
    public final int kind;
    public final String text;
    public final kotlin.jvm.functions.Function0 onClick;
    public final androidx.compose.ui.t modifier;

    public LayoutMessageLambda(String str, kotlin.jvm.functions.Function0 onClick, androidx.compose.ui.t tVar, int changed, int kind) {
        this.kind = kind;
        this.text = str;
        this.onClick = onClick;
        this.modifier = tVar;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Any kind other than 0, including negatives, takes the actionCard branch.
        switch (this.kind) {
            case 0:
                androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) obj;
                ((Integer) obj2).getClass();
                HomeLayoutKt.MessageCard(this.text, this.onClick, this.modifier, composer, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(1));
                break;
            default:
                androidx.compose.runtime.Composer composer2 = (androidx.compose.runtime.Composer) obj;
                ((Integer) obj2).getClass();
                app.dodo.dalnetro.geo.SettingsComposables.actionCard(this.text, this.onClick, this.modifier, composer2, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(1));
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
