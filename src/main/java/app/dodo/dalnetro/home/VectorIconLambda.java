/*
 * Defers HomeComponents.IconLabelItem until a Composer is supplied, forwarding an icon, a label,
 * three state flags, a modifier and a click callback unchanged.
 */
package app.dodo.dalnetro.home;

import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.vector.ImageVector;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * All fields are final, so any change in label, flags or callback needs a new instance.
 */
public final class VectorIconLambda implements Function2 {
    public final ImageVector icon;
    public final String label;
    public final boolean enabled;
    public final boolean busy;
    public final boolean dimmed;
    public final Modifier modifier;
    public final Function0 onClick;
    public final int changed;

    public VectorIconLambda(ImageVector icon, String label, boolean enabled, boolean busy, boolean dimmed, Modifier modifier, Function0 onClick, int changed) {
        this.icon = icon;
        this.label = label;
        this.enabled = enabled;
        this.busy = busy;
        this.dimmed = dimmed;
        this.modifier = modifier;
        this.onClick = onClick;
        this.changed = changed;
    }

    @Override
    public Object invoke(Object $composer, Object $force) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) $composer;
        // The stored changed flags get their lowest bit set before b_2.z, so 2 becomes 3; the
        // $force argument of invoke is ignored.
        int $changed2 = androidx.compose.runtime.b_2.z(changed | 1);
        HomeComponents.IconLabelItem(icon, label, enabled, busy, dimmed, modifier, onClick, composer, $changed2);
        return Unit.INSTANCE;
    }
}
