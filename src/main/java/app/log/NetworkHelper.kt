/*
 * Network helpers shared by the HTTP code. asFailure wraps a caught Throwable as a failed Result,
 * as runCatching would; callers use it to swallow a failing close.
 */
package app.log

object NetworkHelper {
    @JvmStatic
    fun asFailure(error: Throwable): Any = Result.failure<Any?>(error)
}
