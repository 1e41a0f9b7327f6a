/*
 * Passes one more than the counter's h() value on to be stored, by a path that depends on
 * switchId. Values 0 and 1 hand it to i() directly. Value 2 posts a new runner with switchId 4
 * through NotificationsScreenKt.postOnMainThread. Values 3 and above hand it to
 * NotificationsScreenKt.setIntState.
 */
package app.dodo.dalnetro.home;

import app.dodo.dalnetro.settings.NotificationsScreenKt;

public final class CounterIncrementRunner implements c3.a_2 {
    public final int switchId;
    /**
     * Declared as l0_2 but cast to s0_2 in every branch, so any other implementation throws
     * ClassCastException when a() runs.
     */
    public final androidx.compose.runtime.l0_2 counter;

    public CounterIncrementRunner(androidx.compose.runtime.l0_2 intState, int i) {
        this.switchId = i;
        this.counter = intState;
    }

    @Override
    public final Object a() {
        androidx.compose.runtime.l0_2 intState = this.counter;
        switch (this.switchId) {
            case 0:
                ((androidx.compose.runtime.s0_2) intState).i(((androidx.compose.runtime.s0_2) intState).h() + 1);
                break;
            case 1:
                ((androidx.compose.runtime.s0_2) intState).i(((androidx.compose.runtime.s0_2) intState).h() + 1);
                break;
            case 2:
                // Defers the increment through the variant that goes via the settings helper
                NotificationsScreenKt.postOnMainThread(new CounterIncrementRunner(intState, 4));
                break;
            case 3:
                // With h() returning 3, this passes 4 to setIntState.
                NotificationsScreenKt.setIntState(intState, ((androidx.compose.runtime.s0_2) intState).h() + 1);
                break;
            case 4:
                NotificationsScreenKt.setIntState(intState, ((androidx.compose.runtime.s0_2) intState).h() + 1);
                break;
            case 5:
                NotificationsScreenKt.setIntState(intState, ((androidx.compose.runtime.s0_2) intState).h() + 1);
                break;
            case 6:
                NotificationsScreenKt.setIntState(intState, ((androidx.compose.runtime.s0_2) intState).h() + 1);
                break;
            default:
                NotificationsScreenKt.setIntState(intState, ((androidx.compose.runtime.s0_2) intState).h() + 1);
                break;
        }
        return R2.p_2.a;
    }
}
