/*
 * Four colour constants whose declaration order sets their ordinals.
 */
package app.subscription;

public enum Tint {
    RED,
    ORANGE,
    BLUE,
    GREEN;
}
