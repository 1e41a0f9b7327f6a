/*
 * Builds one callback over a shared active flag and three states. When the source is unsupported,
 * it posts that callback straight to the main handler. Otherwise it runs a DeferredTask on the
 * cache's scheduler with the source, its cache key and the size.
 */
package app.dodo.dalnetro.home

import androidx.compose.runtime.n0_2
import app.dodo.dalnetro.geo.AppUiHelpers
import app.layout.LogoCache
import app.layout.LogoSources
import app.layout.SubscriptionLambda
import app.tasks.TaskRunnable
import ping2.DeferredTask
import kotlin.jvm.internal.Ref

/**
 * Requests the resource for [source] while the effect is active; the returned
 * dispose result clears the active flag shared with the callback.
 */
class GeoRequestEffect(
    private val logoCache: LogoCache,
    private val source: String,
    private val size: Int,
    private val firstState: n0_2,
    private val secondState: n0_2,
    private val thirdState: n0_2,
) : (Any?) -> Any? {
    override fun invoke(effectScope: Any?): Any? {
        val ref = Ref.BooleanRef()
        ref.element = true
        val cb = SubscriptionLambda(ref, firstState, secondState, thirdState, 2)
        if (!LogoSources.isSupported(source)) {
            logoCache.mainHandler.post(TaskRunnable(13, cb))
        } else {
            val pending = LogoSources.cacheKeyFor(source)
            // Sizes are clamped to 1..256 first: 0 becomes 1 and 500 becomes 256.
            val clampedSize = AppUiHelpers.coerceIntIn(size, 1, 256)
            logoCache.scheduler.execute(
                DeferredTask(logoCache, source, pending, clampedSize, cb),
            )
        }
        // The same ref given to the callback goes to the dispose result.
        return androidx.activity.compose.b_2(13, ref)
    }
}
