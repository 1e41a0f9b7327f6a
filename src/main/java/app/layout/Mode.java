/*
 * Base of ModeState, whose two shared instances differ only by identity.
 */
package app.layout;

public abstract class Mode {
}
