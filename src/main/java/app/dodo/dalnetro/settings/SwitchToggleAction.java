/*
 * Turns a stored mode, callback and enabled flag into one deferred call: a() hands the callback a
 * value and then returns R2.p_2.a. For modes 0 to 3 that value is the negated flag boxed as a
 * Boolean, so enabled=true sends Boolean.FALSE and enabled=false sends Boolean.TRUE.
 */
package app.dodo.dalnetro.settings;

public final class SwitchToggleAction implements c3.a_2 {
    public final int mode;
    public final c3.c_2 callback;
    public final boolean enabled;

    public SwitchToggleAction(int mode, c3.c_2 callback, boolean enabled) {
        this.mode = mode;
        this.callback = callback;
        this.enabled = enabled;
    }

    @Override
    public final Object a() {
        switch (mode) {
            case 0:
                callback.h(Boolean.valueOf(!enabled));
                return R2.p_2.a;
            case 1:
                callback.h(Boolean.valueOf(!enabled));
                return R2.p_2.a;
            case 2:
                callback.h(Boolean.valueOf(!enabled));
                return R2.p_2.a;
            case 3:
                callback.h(Boolean.valueOf(!enabled));
                return R2.p_2.a;
            default:
                // Any other mode only reports a reset while the setting is off.
                if (!enabled) {
                    callback.h(SettingsSection.RESET);
                }
                return R2.p_2.a;
        }
    }

    /**
     * Fixes mode at 4, which is outside 0 to 3, so a() always takes the default branch; with
     * enabled=true it then makes no callback call at all.
     */
    public SwitchToggleAction(c3.c_2 callback, boolean enabled) {
        this.mode = 4;
        this.enabled = enabled;
        this.callback = callback;
    }
}
