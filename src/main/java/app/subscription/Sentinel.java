/*
 * ONE and TWO hold no fields, so callers can tell them apart only by reference identity.
 */
package app.subscription;

// Shared stateless instances of the fetch result.
public final class Sentinel extends FetchResult {
    public static final Sentinel ONE = new Sentinel();
    public static final Sentinel TWO = new Sentinel();
}
