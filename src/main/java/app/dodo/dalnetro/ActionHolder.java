/*
 * Holds a label with swipe and action callbacks in final fields; nothing here calls them.
 */
package app.dodo.dalnetro;

import kotlin.jvm.functions.Function0;

public final class ActionHolder {

    public final String label;

    public final Function0 onSwipe;

    public final Function0 onAction;

    public ActionHolder(String label, Function0 onSwipe, Function0 onAction) {
        this.label = label;
        this.onSwipe = onSwipe;
        this.onAction = onAction;
    }
}
