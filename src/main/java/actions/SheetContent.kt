/*
 * Emits one of two pieces of the assistant sheet, chosen by kind. Kind 0 draws the backdrop, and
 * its click handler is the owner AssistantController's close. Any other kind builds the sheet
 * container and runs owner, cast to a composable lambda, inside it. The expected type of owner
 * therefore depends on kind. Both branches reuse what composerImpl.L() returns unless it is the
 * empty marker or the input it was built from changed.
 */
package actions

import app.dodo.dalnetro.ui.ThemeColors
import outline.ComposeOutlines

class SheetContent(
    @JvmField val kind: Int,
    @JvmField val owner: Any?,
) : (Any?, Any?, Any?) -> Unit {
    override fun invoke(scope: Any?, composer: Any?, changed: Any?) {
        when (kind) {
            0 -> {
                // Dimmed backdrop that closes the assistant when tapped
                val modifier = androidx.compose.foundation.s.g(
                    androidx.compose.foundation.layout.H0_2.c,
                    androidx.compose.ui.graphics.t.b(0.38f, androidx.compose.ui.graphics.t.b),
                    androidx.compose.ui.graphics.A_2.a,
                )
                // In kind 0 the changed flags are never read, so this branch has no skip path.
                val composerImpl = composer as androidx.compose.runtime.t
                composerImpl.W(-786204258)
                val remembered = composerImpl.L()
                val empty = androidx.compose.runtime.l_2.a
                // A new interaction source is created only when nothing is stored yet, so one
                // instance is reused across recompositions.
                val interactionSource = (if (remembered === empty) {
                    ComposeOutlines.rememberInteractionSource(composerImpl)
                } else {
                    remembered
                }) as androidx.compose.foundation.interaction.l_2
                composerImpl.p(false)
                val controller = owner as AssistantController
                composerImpl.W(-786202040)
                val changedController = composerImpl.i(controller)
                var onClose = composerImpl.L()
                // A new close reference is built when the controller differs or nothing is stored,
                // so the click always targets the current controller.
                if (changedController || onClose === empty) {
                    val reference = controller::close
                    composerImpl.g0(reference)
                    onClose = reference
                }
                composerImpl.p(false)
                // The stored reference comes back from L() as Any and is cast back to a function
                // for the click modifier.
                @Suppress("UNCHECKED_CAST")
                androidx.compose.foundation.layout.q.a(
                    androidx.compose.foundation.s.m(modifier, interactionSource, null, false, null, onClose as () -> Unit, 28),
                    composerImpl,
                    0,
                )
            }

            else -> {
                val flags = (changed as Number).toInt()
                val composerImpl = composer as androidx.compose.runtime.t
                // The skip path is taken when the 0x11 bits equal 16 and B() is true. Example:
                // flags 0x10 passes, while 0x11 or 0x01 goes on to build the sheet.
                if ((flags and 0x11) == 16 && composerImpl.B()) {
                    composerImpl.R()
                } else {
                    val fill = androidx.compose.foundation.layout.H0_2.a
                    val color = ThemeColors.sheetBackground()
                    // A radius of 28 goes to the first two shape values and 0 to the last two.
                    val radius = 28f
                    val sheet = androidx.compose.foundation.layout.c_2.s(
                        androidx.compose.foundation.s.i(
                            fill,
                            0.8f,
                            color,
                            p.e_2.c(radius, radius, 0.0f, 0.0f, 12),
                        ),
                    )
                    val padding = 12f
                    // The padding is 12 for every value except the second, which is 0.
                    val padded = androidx.compose.foundation.layout.c_2.B(sheet, padding, 0.0f, padding, padding, 2)
                    // Only this branch reads owner as content, so any kind other than 0 needs a
                    // composable lambda as owner.
                    val content = owner as androidx.compose.runtime.internal.e_2
                    val measurePolicy = androidx.compose.foundation.layout.q.d(androidx.compose.ui.c_2.c, false)
                    val hash = composerImpl.P
                    val locals = composerImpl.m()
                    val nodeModifier = androidx.compose.ui.a_2.c(composerImpl, padded)
                    val createNode = androidx.compose.ui.node.m_2.b
                    composerImpl.Z()
                    // A node is created from createNode only while O is set; otherwise j0() is
                    // called.
                    if (composerImpl.O) {
                        composerImpl.l(createNode)
                    } else {
                        composerImpl.j0()
                    }
                    androidx.compose.runtime.b_2.w(composerImpl, androidx.compose.ui.node.m_2.f, measurePolicy)
                    androidx.compose.runtime.b_2.w(composerImpl, androidx.compose.ui.node.m_2.e, locals)
                    val setHash = androidx.compose.ui.node.m_2.g
                    // The key hash is pushed again only when O is set or the value read back
                    // differs from hash.
                    if (composerImpl.O || composerImpl.L() != hash) {
                        ComposeOutlines.updateCompositeKeyHash(hash, composerImpl, hash, setHash)
                    }
                    androidx.compose.runtime.b_2.w(composerImpl, androidx.compose.ui.node.m_2.d, nodeModifier)
                    // The content runs after the node setup and before p(true), so what it emits
                    // is placed inside this container.
                    content.f(composerImpl, 0)
                    composerImpl.p(true)
                }
            }
        }
    }
}
