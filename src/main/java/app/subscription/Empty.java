/*
 * SubscriptionProfiles variant with no state, shared through INSTANCE.
 */
package app.subscription;

public final class Empty extends SubscriptionProfiles {
    public static final Empty INSTANCE = new Empty();
}
