/*
 * Supplies a three-argument composable body for the home screen, chosen by an integer kind, that
 * may show an Avatar for the activity's import state. Both kinds follow the same steps. They cast
 * the scope, composer and flags, decide from the flags and the composer whether to run the body,
 * and emit the Avatar only when the activity's state allows it. The Avatar gets a modifier chain
 * built from the base companion.
 */
package app.dodo.dalnetro

import actions.Avatar
import androidx.compose.runtime.m_2
import androidx.compose.runtime.t

internal class HomeScreenContent2(
    private val kind: Int,
    private val activity: MainActivity,
) : c3.f_2 {
    override fun c(
        p1: Any?,
        p2: Any?,
        p3: Any?,
    ): Any? {
        val companion = androidx.compose.ui.q.a
        return when (kind) {
            0 -> {
                val scope = p1 as androidx.compose.foundation.layout.u
                val composer = p2 as m_2
                val flags = (p3 as Number).toInt()
                // The body runs unless flags has bit 0x10 set and bit 0x01 clear and composer.B()
                // is true; in that case R() is called instead. For example, flags 16 masks to 16
                // and defers to B(), while flags 17 masks to 17 and always runs the body.
                if ((flags and 0x11) != 16 || !(composer as t).B()) {
                    // The Avatar appears only when the network callback is off, import is enabled,
                    // the activity is ready and the screen is not locked. If any one of these
                    // fails, nothing is emitted.
                    if (
                        !activity.isNetworkCallbackEnabled &&
                        activity.isImportEnabled &&
                        activity.isReady &&
                        !activity.isScreenLocked
                    ) {
                        Avatar(
                            kind = activity.importState,
                            baseModifierTrimmed =
                                androidx.compose.foundation.layout.c_2.B(
                                    androidx.compose.foundation.layout.c_2.s(
                                        androidx.compose.foundation.layout.c_2.C(companion),
                                    ),
                                    0f,
                                    0f,
                                    0f,
                                    84,
                                    7,
                                ),
                            state = composer,
                            jobSeconds = 0,
                        )
                    }
                } else {
                    (composer as t).R()
                }
                Unit
            }
            else -> {
                // These are the same steps as kind 0, so any kind other than 0 renders
                // identically.
                val scope = p1 as androidx.compose.foundation.layout.u
                val composer = p2 as m_2
                val flags = (p3 as Number).toInt()
                if ((flags and 0x11) != 16 || !(composer as t).B()) {
                    if (
                        !activity.isNetworkCallbackEnabled &&
                        activity.isImportEnabled &&
                        activity.isReady &&
                        !activity.isScreenLocked
                    ) {
                        Avatar(
                            kind = activity.importState,
                            baseModifierTrimmed =
                                androidx.compose.foundation.layout.c_2.B(
                                    androidx.compose.foundation.layout.c_2.s(
                                        androidx.compose.foundation.layout.c_2.C(companion),
                                    ),
                                    0f,
                                    0f,
                                    0f,
                                    84,
                                    7,
                                ),
                            state = composer,
                            jobSeconds = 0,
                        )
                    }
                } else {
                    (composer as t).R()
                }
                Unit
            }
        }
    }
}
