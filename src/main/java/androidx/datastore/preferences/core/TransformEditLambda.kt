/*
 * Produces edited preferences by copying the current entries into a new MutablePreferences that a
 * suspending transform then mutates.
 */
package androidx.datastore.preferences.core

/** Runs [transform] on a mutable copy of [current] and returns that copy. */
internal suspend fun transformEditLambda(
    current: MutablePreferences,
    transform: suspend (MutablePreferences) -> Unit,
): MutablePreferences {
    return MutablePreferences(
        current.asMap().toMutableMap(),
        false,
    ).also { transform(it) }
}
