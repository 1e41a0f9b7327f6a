/*
 * Holds a label with swipe and action callbacks in final fields; nothing here calls them.
 */
package app.dodo.dalnetro;

import functions.Clock;

public final class ActionHolder {

    public final String label;

    public final Clock onSwipe;

    public final Clock onAction;

    public ActionHolder(String label, Clock onSwipe, Clock onAction) {
        this.label = label;
        this.onSwipe = onSwipe;
        this.onAction = onAction;
    }
}
