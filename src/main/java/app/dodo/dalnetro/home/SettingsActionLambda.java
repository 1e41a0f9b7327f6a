/*
 * Zero-argument action that, when run, hands the captured language option to the captured
 * one-argument callback; a null callback fails only at that point, not at construction.
 */
package app.dodo.dalnetro.home;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Action that passes a language option to a callback. */
public final class SettingsActionLambda implements Function0 {
    public final int kind;
    public final Function1 callback;
    public final app.dodo.dalnetro.settings.Option settings;

    public SettingsActionLambda(Function1 callback, app.dodo.dalnetro.settings.Option settings, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.settings = settings;
    }

    /**
     * Whatever the callback returns is discarded, and invoke always returns Unit.
     */
    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                callback.invoke(settings);
                break;
            default:
                callback.invoke(settings);
                break;
        }
        return Unit.INSTANCE;
    }
}
