/*
 * Guards an action behind two captured booleans and returns Unit whether or not it ran.
 */
package app.dodo.dalnetro.home;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Runs the wrapped action only when enabled and not disabled. */
public final class ConditionalAction implements Function0 {
    public final boolean enabled;
    public final boolean disabled;
    public final Function0 action;

    public ConditionalAction(boolean enabled, boolean disabled, Function0 action) {
        this.enabled = enabled;
        this.disabled = disabled;
        this.action = action;
    }

    @Override
    public Object invoke() {
        // Of the four flag combinations only enabled true with disabled false reaches the action;
        // the other three are silent no-ops.
        if (enabled && !disabled) {
            action.invoke();
        }
        return Unit.INSTANCE;
    }
}
