/*
 * Two update actions with no fields beyond name and ordinal.
 */
package app.rescue;

public enum UpdateAction {
    ADD,
    REFRESH
}
