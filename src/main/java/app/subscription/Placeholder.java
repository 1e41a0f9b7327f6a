/*
 * EMPTY and UNKNOWN hold no fields, so only reference identity tells them apart.
 */
package app.subscription;

// Shared stateless instances of the connect result.
public final class Placeholder extends ConnectResult {
    public static final Placeholder EMPTY = new Placeholder();
    public static final Placeholder UNKNOWN = new Placeholder();
}
