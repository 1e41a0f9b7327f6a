/*
 * Stateless singleton state, shared through INSTANCE, with no fields.
 */
package app.network;

import app.geo.install.ComposeUtils;

public final class IdleState extends ComposeUtils {
    public static final IdleState INSTANCE = new IdleState();
}
