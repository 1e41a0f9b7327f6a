/*
 * Stateless singleton Query, shared through INSTANCE, with no fields of its own.
 */
package app.network;

public final class DisabledState extends Query {
    public static final DisabledState INSTANCE = new DisabledState();
}
