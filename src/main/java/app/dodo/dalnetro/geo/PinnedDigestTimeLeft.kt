/*
 * Returns GeoDataProvider.remainingMillis for the stored deadline and remaining-time function.
 */
package app.dodo.dalnetro.geo

class PinnedDigestTimeLeft(
    private val deadline: Long,
    private val remaining: c3.a_2,
) : c3.a_2 {
    override fun a(): Any =
        GeoDataProvider.remainingMillis(deadline, remaining)
}
