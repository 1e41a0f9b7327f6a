/*
 * Four constants with no fields, ordered SINGLE (ordinal 0) to BOTTOM (ordinal 3).
 */
package app.dodo.dalnetro.home;

public enum ListItemPosition {
    SINGLE,
    TOP,
    MIDDLE,
    BOTTOM
}
