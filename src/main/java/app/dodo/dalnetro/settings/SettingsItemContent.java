/*
 * Stores the arguments for one AppUiHelpers.HomeScreen call and replays them each time f() is
 * invoked with a composer. The second argument of f() is not read. Because the fields are final
 * and set once in the constructor, repeated f() calls always send identical values.
 */
package app.dodo.dalnetro.settings;

public final class SettingsItemContent implements c3.e_2 {
    public final String title;
    public final String subtitle;
    public final String summary;
    public final String hint;
    public final c3.a_2 leadingAction;
    public final c3.c_2 onLeading;
    public final c3.a_2 trailingAction;
    public final boolean leadingEnabled;
    public final c3.c_2 onTrailing;
    public final boolean trailingEnabled;
    public final c3.c_2 onChange;
    public final boolean checked;
    public final boolean selected;
    public final c3.c_2 onSelect;
    public final c3.a_2 trailingIcon;
    public final boolean visible;
    public final boolean expanded;
    public final boolean enabled;
    public final int maxLines;

    public SettingsItemContent(String title, String subtitle, String summary, String hint, c3.a_2 leadingAction, c3.c_2 onLeading, c3.a_2 trailingAction, boolean leadingEnabled, c3.c_2 onTrailing, boolean trailingEnabled, c3.c_2 onChange, boolean checked, boolean selected, c3.c_2 onSelect, c3.a_2 trailingIcon, boolean visible, boolean expanded, boolean enabled, int unused, int maxLines) {
        this.title = title;
        this.subtitle = subtitle;
        this.summary = summary;
        this.hint = hint;
        this.leadingAction = leadingAction;
        this.onLeading = onLeading;
        this.trailingAction = trailingAction;
        this.leadingEnabled = leadingEnabled;
        this.onTrailing = onTrailing;
        this.trailingEnabled = trailingEnabled;
        this.onChange = onChange;
        this.checked = checked;
        this.selected = selected;
        this.onSelect = onSelect;
        this.trailingIcon = trailingIcon;
        this.visible = visible;
        this.expanded = expanded;
        this.enabled = enabled;
        this.maxLines = maxLines;
    }

    @Override
    public final Object f(Object composerObj, Object changedObj) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer)composerObj;
        // The first flags word comes from the constant 1 rather than from any stored field, so
        // every instance sends the same value here.
        int changed = androidx.compose.runtime.b_2.z(1);
        // maxLines never reaches HomeScreen as an argument of its own; its only use is as the
        // input to b_2.z for the last parameter.
        int extraChanged = androidx.compose.runtime.b_2.z(maxLines);
        // Argument order follows field order from title through enabled, then the composer and the
        // two computed flag words.
        app.dodo.dalnetro.geo.AppUiHelpers.HomeScreen(title, subtitle, summary, hint, leadingAction, onLeading, trailingAction, leadingEnabled, onTrailing, trailingEnabled, onChange, checked, selected, onSelect, trailingIcon, visible, expanded, enabled, composer, changed, extraChanged);
        return R2.p_2.a;
    }
}
