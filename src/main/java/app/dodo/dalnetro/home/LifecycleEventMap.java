/*
 * Builds a table indexed by lifecycle event ordinal so a switch can branch on ON_RESUME as case 1,
 * ON_PAUSE as case 2, and any other event as 0.
 */
package app.dodo.dalnetro.home;

import androidx.lifecycle.Lifecycle;

/** Maps lifecycle events to the case numbers used when switching on them. */
public abstract class LifecycleEventMap {
    public static final int[] eventSwitchMap;

    static {
        int[] cases = new int[Lifecycle.Event.values().length];
        // If the enum constant is absent at run time, NoSuchFieldError is caught and that slot
        // stays 0 rather than failing class initialisation.
        try {
            cases[Lifecycle.Event.ON_RESUME.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            cases[Lifecycle.Event.ON_PAUSE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        eventSwitchMap = cases;
    }
}
