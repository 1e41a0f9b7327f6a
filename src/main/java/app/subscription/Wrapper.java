/*
 * SubscriptionProfiles variant carrying a KeyMatchResult (the refused swap's code) fixed at construction.
 */
package app.subscription;

import app.layout.KeyMatchResult;

public final class Wrapper
        extends SubscriptionProfiles {
    public final KeyMatchResult source;

    public Wrapper(KeyMatchResult source) {
        this.source = source;
    }
}
