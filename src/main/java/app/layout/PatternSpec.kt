/*
 * The layout's background pattern: its kind, #rrggbb color and opacity in percent (4..60).
 * DEFAULT, used when the theme has no pattern, draws none.
 */
package app.layout

data class PatternSpec(
    val kind: PatternType,
    val color: String,
    val opacity: Int,
) {
    companion object {
        @JvmField
        val DEFAULT = PatternSpec(PatternType.NONE, "#ffffff", 4)
    }
}
