/*
 * The connect control's animation (OrbAnimationParams, RippleDrawer); NONE when the layout names
 * none or an unknown one.
 */
package app.layout

enum class ConnectAnimation {
    NONE,
    PULSE,
    JELLY,
    BREATHE,
    GLOW,
    RIPPLE,
    ROTATE,
    HALO,
    ORBIT,
    ;

    /** The name the layout document gives this value: the constant's name in lower case. */
    val key: String get() = name.lowercase()
}
