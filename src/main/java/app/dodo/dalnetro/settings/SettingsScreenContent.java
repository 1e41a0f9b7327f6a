/*
 * Carries the arguments for one of two settings screens and, when f is called, forwards them to
 * the matching helper. The constructor used fixes kind: the String constructor sets 1 and leads to
 * UiUtils.ManualRulesDialog, and the other sets 0 and leads to SettingsIcons.LanSharingSection.
 * The fields are typed Object so both shapes can share them, and each invoke method casts them
 * back.
 */
package app.dodo.dalnetro.settings;

public final class SettingsScreenContent implements c3.e_2 {
    public final int kind;
    public final java.lang.Object titleArg;
    public final java.lang.Object subtitleArg;
    public final java.lang.Object valueArg;
    public final R2.c_2 content;
    public final c3.a_2 onClick;

    /**
     * The trailing int is ignored; kind 1 ties these String fields to the casts in invoke_1.
     */
    public SettingsScreenContent(String titleArg, String subtitleArg, String valueArg, c3.a_2 onClick, c3.e_2 content, int unused) {
        this.kind = 1;
        this.titleArg = titleArg;
        this.subtitleArg = subtitleArg;
        this.valueArg = valueArg;
        this.onClick = onClick;
        this.content = content;
    }

    public SettingsScreenContent(P0.i_2 titleArg, c3.c_2 subtitleArg, c3.c_2 valueArg, c3.c_2 content, c3.a_2 onClick, int unused) {
        this.kind = 0;
        this.titleArg = titleArg;
        this.subtitleArg = subtitleArg;
        this.valueArg = valueArg;
        this.content = content;
        this.onClick = onClick;
    }

    @Override
    public final java.lang.Object f(java.lang.Object composer, java.lang.Object changed) {
        // Casts changed to Integer, so a changed value of any other Number type throws here; any
        // kind other than 0 takes invoke_1.
        switch (kind) {
            case 0: return invoke_0((androidx.compose.runtime.m_2) composer, (Integer) changed);
            default: return invoke_1((androidx.compose.runtime.m_2) composer, (Integer) changed);
        }
    }

    java.lang.Object invoke_0(androidx.compose.runtime.m_2 composer, Integer changed) {
        P0.i_2 title = (P0.i_2) titleArg;
        c3.c_2 subtitle = (c3.c_2) subtitleArg;
        c3.c_2 value = (c3.c_2) valueArg;
        c3.c_2 icon = (c3.c_2) content;
        androidx.compose.runtime.m_2 currentComposer = composer;
        changed.intValue();
        // The int from b_2.z(1) is passed as the last argument; changed is read, but its value is
        // discarded.
        int compositeKeyHash = androidx.compose.runtime.b_2.z(1);
        app.dodo.dalnetro.geo.SettingsIcons.LanSharingSection(title, subtitle, value, icon, onClick, currentComposer, compositeKeyHash);
        return R2.p_2.a;
    }

    java.lang.Object invoke_1(androidx.compose.runtime.m_2 composer, Integer changed) {
        String title = (String) titleArg;
        String subtitle = (String) subtitleArg;
        String rules = (String) valueArg;
        c3.e_2 icon = (c3.e_2) content;
        androidx.compose.runtime.m_2 currentComposer = composer;
        changed.intValue();
        // Same pattern with 3073; onClick comes before icon in this call's argument order.
        int compositeKeyHash = androidx.compose.runtime.b_2.z(3073);
        app.dodo.dalnetro.geo.UiUtils.ManualRulesDialog(title, subtitle, rules, onClick, icon, currentComposer, compositeKeyHash);
        return R2.p_2.a;
    }
}
