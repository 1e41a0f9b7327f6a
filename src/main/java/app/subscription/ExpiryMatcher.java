/*
 * Captures a repository and a generation number; each a() call compares the repository's current
 * generation field with the captured one. It returns Boolean true while they are equal, and false
 * once the repository's generation has moved on since construction.
 */
package app.subscription;

// Reports whether the repository still carries the generation captured at creation.
public final class ExpiryMatcher implements c3.a_2 {
    public final SubscriptionRepository repository;
    public final long generation;

    public ExpiryMatcher(SubscriptionRepository subscriptionRepository, long generation) {
        this.repository = subscriptionRepository;
        this.generation = generation;
    }

    @Override
    public final Object a() {
        SubscriptionRepository subscriptionRepository = this.repository;
        long expected = this.generation;
        boolean matches = true;
        if (subscriptionRepository.generation != expected) {
            matches = false;
        }
        return Boolean.valueOf(matches);
    }
}
