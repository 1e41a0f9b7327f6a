/*
 * Holds two composable bodies; each remembers a click action and draws a button. Kind 0, built by
 * the ProviderEntry constructor, remembers a ClickLambda over the add callback, the copy callback
 * and the entry, then shows Buttons.PrimaryButton with translated text. Kind 1, built by the
 * Context constructor, remembers a CopyAction over the context, label, callback and value, then
 * emits a clickable 48-size node holding the copy icon. Both reuse the remembered action across
 * passes until one of its inputs reports a change.
 */
package actions2

import android.content.Context

import androidx.compose.foundation.layout.H0_2
import androidx.compose.material3.S_2

import app.dodo.dalnetro.geo.Buttons
import app.dodo.dalnetro.geo.GeoUi
import app.dodo.dalnetro.ui.AppColors

import callbacks.ClickLambda

import clipboard.CopyAction

import locale.LocalizedText

// One class for two lambdas; kind selects the body that runs.
class CopyLambda : Function2<Any?, Any?, Any?> {

    /**
     * Set only to 0 or 1 by the two constructors. Any value other than 0 takes the copy branch.
     */
    @JvmField val kind: Int
    /**
     * Holds the Context in kind 1 and the add callback in kind 0, so its type depends on kind.
     */
    @JvmField val context: Any?
    @JvmField val label: String
    /**
     * Used by both kinds: it is passed to ClickLambda in kind 0 and to CopyAction in kind 1, and
     * its change check runs in both.
     */
    @JvmField val onCopy: (String) -> Unit
    /**
     * A ProviderEntry in kind 0 and the String to copy in kind 1.
     */
    @JvmField val value: Any?

    constructor(Context: Context, label: String, onCopy: (String) -> Unit, value: String) {
        kind = 1
        this.context = Context
        this.label = label
        this.onCopy = onCopy
        this.value = value
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val unitResult = Unit
        when (kind) {
            0 -> {
                val composer = p1 as androidx.compose.runtime.m_2
                val flags = p2 as Int
                val session = value as ProviderEntry
                val onAdd = context as () -> Unit
                // When the low two bits of flags equal 2 and B() returns true, only R() runs and
                // nothing is drawn. So flags 2 or 6 can skip, while 0, 1 or 3 always draw.
                if ((flags and 3) == 2 && (composer as androidx.compose.runtime.t).B()) {
                    (composer as androidx.compose.runtime.t).R()
                } else {
                    // The label field is the first argument of the lookup, with the fixed key
                    // "add".
                    val copyText = Translations.text(label, "add")
                    val composerImpl = composer as androidx.compose.runtime.t
                    composerImpl.W(2143276776)
                    // Uses the non-short-circuit or, so all three g checks run on every pass even
                    // after one of them reports a change.
                    val changedAdd = (composerImpl.g(onAdd)) or
                        (composerImpl.g(onCopy)) or
                        (composerImpl.g(session))
                    var addAction = composerImpl.L()
                    // A fresh ClickLambda is built and stored with g0 only when an input changed
                    // or L() returned l_2.a. Otherwise the stored object is reused, so the button
                    // keeps the same action.
                    if (changedAdd || addAction == androidx.compose.runtime.l_2.a) {
                        addAction = ClickLambda(onAdd, onCopy, session, 5)
                        composerImpl.g0(addAction)
                    }
                    composerImpl.p(false)
                    Buttons.PrimaryButton(copyText, addAction as () -> Unit, false, 0L, composerImpl, 0, 12)
                }
                return unitResult
            }
            else -> {
                val Context = context as Context
                val composer = p1 as androidx.compose.runtime.m_2
                val flags = p2 as Int
                val value = value as String
                val localizer = LocalizedText
                if ((flags and 3) == 2 && (composer as androidx.compose.runtime.t).B()) {
                    (composer as androidx.compose.runtime.t).R()
                } else {
                    // The clickable area starts from a 48-size modifier passed through h_2.b with
                    // p.e_2.a. The click is layered on top of that result below.
                    val clipped = androidx.compose.ui.draw.h_2.b(
                        H0_2.i(androidx.compose.ui.q.a, 48f),
                        p.e_2.a
                    )
                    val composerImpl = composer as androidx.compose.runtime.t
                    composerImpl.W(1863448588)
                    // Five inputs are checked: context and localizer with i, the rest with g. A
                    // change in any one rebuilds the CopyAction.
                    val changedCopy = (composerImpl.i(Context)) or
                        (composerImpl.g(label)) or
                        (composerImpl.g(onCopy)) or
                        (composerImpl.i(localizer)) or
                        (composerImpl.g(value))
                    var copyAction = composerImpl.L()
                    if (changedCopy || copyAction == androidx.compose.runtime.l_2.a) {
                        copyAction = CopyAction(Context, label, onCopy, value)
                        composerImpl.g0(copyAction)
                    }
                    composerImpl.p(false)
                    // Attaches the remembered copy action to the clipped modifier through s.n.
                    val modifier = androidx.compose.foundation.s.n(
                        clipped,
                        false,
                        null,
                        null,
                        copyAction as () -> Unit,
                        7
                    )
                    val measure = androidx.compose.foundation.layout.q.d(
                        androidx.compose.ui.c_2.i,
                        false
                    )
                    val density = composerImpl.P
                    val layoutDirection = composerImpl.m()
                    val composed = androidx.compose.ui.a_2.c(composerImpl, modifier)
                    val constructor = androidx.compose.ui.node.m_2.b
                    // Between Z() and the closing p(true), the node is created with l(constructor)
                    // when O is true and reused with j0() otherwise. The values read above are
                    // then written with b_2.w.
                    composerImpl.Z()
                    if (composerImpl.O) {
                        composerImpl.l(constructor)
                    } else {
                        composerImpl.j0()
                    }
                    androidx.compose.runtime.b_2.w(composerImpl, androidx.compose.ui.node.m_2.f, measure)
                    androidx.compose.runtime.b_2.w(composerImpl, androidx.compose.ui.node.m_2.e, layoutDirection)
                    val layoutDirectionSetter = androidx.compose.ui.node.m_2.g
                    // The density step runs only when O is true or the value returned by L()
                    // differs from density.
                    if (composerImpl.O || composerImpl.L() != density) {
                        B.c_2.u(density, composerImpl, density, layoutDirectionSetter)
                    }
                    androidx.compose.runtime.b_2.w(composerImpl, androidx.compose.ui.node.m_2.d, composed)
                    // Draws GeoUi.copyIcon tinted with AppColors.iconTint. The description comes
                    // from LocalizedText.pick, with label as the first argument and the two fixed
                    // labels.
                    S_2.b(
                        GeoUi.copyIcon(),
                        LocalizedText.pick(
                            label,
                            "Скопировать",
                            "Copy"
                        ),
                        null,
                        AppColors.iconTint(),
                        composerImpl,
                        0,
                        4
                    )
                    // Pairs with the Z() call above. Both sit inside the else branch, so a skipped
                    // pass calls neither.
                    composerImpl.p(true)
                }
                return unitResult
            }
        }
    }

    /**
     * Builds kind 0. Here label feeds Translations.text and context holds the add callback.
     */
    constructor(label: String, context: () -> Unit, onCopy: (String) -> Unit, value: ProviderEntry) {
        kind = 0
        this.label = label
        this.context = context
        this.onCopy = onCopy
        this.value = value
    }
}
