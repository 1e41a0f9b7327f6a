/*
 * Adapts a CacheEntry2 into a one-argument function that passes the entry's current value to
 * ReportLog.update.
 */
package app.layout

internal class ViewerCallback(private val target: CacheEntry2, private val kind: Int) : Function1<ReportLog, Unit> {
    override fun invoke(report: ReportLog) {
        when (kind) {
            0 -> {
                report.update(target.value)
            }

            else -> {
                report.update(target.value)
            }
        }
    }
}
