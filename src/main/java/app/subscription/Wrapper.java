/*
 * SubscriptionProfiles variant carrying a LayoutSource fixed at construction.
 */
package app.subscription;

import app.layout.LayoutSource;

public final class Wrapper
        extends SubscriptionProfiles {
    public final LayoutSource source;

    public Wrapper(LayoutSource source) {
        this.source = source;
    }
}
