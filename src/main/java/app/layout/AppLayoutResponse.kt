/*
 * A provider's app layout as AppLayoutParser accepted it: the provider id and document version,
 * the layout itself, and the nearest upcoming schedule boundary of its blocks (epoch ms), after
 * which the layout must be parsed again; null when no block is scheduled.
 */
package app.layout

data class AppLayoutResponse(
    val providerId: String,
    val version: Int,
    val layout: AppLayout,
    val nextChange: Long?,
) {
    companion object {
        /**
         * The app's own home while no provider layout is held: the system's light or dark mode,
         * the app's blue and green, round corners, the rounded font, no servers tab, and no home
         * blocks of a provider.
         */
        @JvmField
        val DEFAULT = AppLayoutResponse("", 0, AppLayout(
            "#0a84ff", "#30d158", null, null, ThemePreset.SYSTEM, PatternSpec.DEFAULT, BackgroundMode.GLASS, null,
            CornerStyle.ROUND, TypefaceStyle.ROUNDED, false, emptyList(), null, emptyList(),
        ), null)
    }
}
