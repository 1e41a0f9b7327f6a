/*
 * Callbacks backed by a CacheStore, selected by kind. They test whether a subscription is missing,
 * test whether a marking has expired, load an id, or submit a RepositoryTask with a flag.
 */
package app.layout

import app.tasks.RepositoryTask

internal class SubscriptionCallbacks(val repository: CacheStore, val kind: Int) : Function1<Any?, Any?> {
    @Suppress("UNUSED_PARAMETER")
    constructor(owner: Any?, repository: CacheStore, kind: Int) : this(repository, kind)

    override operator fun invoke(arg1: Any?): Any? {
        when (kind) {
    0 -> return (arg1 as SubscriptionKey).subscriptionId !in repository.subscriptionsById
    1 -> {
        val (_, marking) = arg1 as Map.Entry<*, *>
        val daysRemaining = (marking as ServiceServerMarking).days
        // Compares days directly against repository.now(), and an entry with no days value never
        // matches.
        return daysRemaining != null && daysRemaining <= repository.now()
    }
    2 -> {
        val id = arg1 as String
        // Any exception from load yields null instead of propagating.
        return Result.runCatching { repository.load(id) }.getOrNull()
    }
    else -> {
        TaskRunner.submit(RepositoryTask(repository, arg1 as Boolean, 4))
        return Unit
    }
        }
    }
}
