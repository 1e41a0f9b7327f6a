/*
 * Mirrors its owner's lifecycle into state holders shared with the code that builds it. On resume
 * it marks the screen visible, passes the current wall-clock time to the timer and passes one more
 * than the counter's h() value to its i(). On pause it marks the screen hidden and clears three
 * pending values and a flag. All other events leave the state untouched.
 */
package app.dodo.dalnetro.home;

import androidx.compose.runtime.MutableState;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class LifecycleStateObserver implements LifecycleEventObserver {
    /**
     * On each resume it receives through i() one more than h() returns; with h() at 0, i(1) is
     * called.
     */
    public final androidx.compose.runtime.l0_2 counter;
    public final MutableState pendingData;
    public final MutableState pendingError;
    public final MutableState pendingResult;
    public final MutableState flagState;
    /**
     * Gets System.currentTimeMillis() on every resume, so it tracks the latest resume rather than
     * the first.
     */
    public final androidx.compose.runtime.m0 timer;
    public final MutableState visibleState;

    public LifecycleStateObserver(MutableState mutableState, androidx.compose.runtime.m0 longState, androidx.compose.runtime.l0_2 intState, MutableState mutableState2, MutableState mutableState3, MutableState mutableState4, MutableState mutableState5) {
        this.visibleState = mutableState;
        this.timer = longState;
        this.counter = intState;
        this.pendingData = mutableState2;
        this.pendingError = mutableState3;
        this.pendingResult = mutableState4;
        this.flagState = mutableState5;
    }

    @Override
    public final void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        int ordinal = event.ordinal();
        MutableState mutableState = this.visibleState;
        // Ordinal 2 is ON_RESUME, ordinal 3 is ON_PAUSE
        if (ordinal == 2) {
            Boolean bool = Boolean.TRUE;
            mutableState.setValue(bool);
            ((androidx.compose.runtime.t0_2) this.timer).i(System.currentTimeMillis());
            androidx.compose.runtime.s0_2 counterState = (androidx.compose.runtime.s0_2) this.counter;
            counterState.i(counterState.h() + 1);
        } else if (ordinal == 3) {
            mutableState.setValue(false);
            // After a pause these three are null until something sets them again. The flag goes
            // through HomeComponents.setFlagState rather than a direct setValue.
            this.pendingData.setValue(null);
            this.pendingError.setValue(null);
            this.pendingResult.setValue(null);
            HomeComponents.setFlagState(this.flagState, false);
        }
    }
}
