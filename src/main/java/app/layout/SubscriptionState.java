package app.layout;

/**
 * Enumerates the three states a subscription can be in.
 */
public enum SubscriptionState {
    ACTIVE,
    ENDED,
    TRIAL;

    private SubscriptionState() {
    }
}
