/*
 * Two shared CacheEvent instances, PRIMARY and SECONDARY, carrying no fields.
 */
package app.layout;

public final class SimpleRule extends CacheEvent {
    public static final SimpleRule PRIMARY = new SimpleRule();
    public static final SimpleRule SECONDARY = new SimpleRule();
}
