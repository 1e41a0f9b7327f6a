/*
 * Packs several composable call sites into one two-argument function object. Each constructor
 * stores up to four captured values in primary, text, secondary and callback and fixes kind.
 * invoke casts those values back according to kind and forwards them to one UI function, passing
 * its first argument as the composer. Kinds 1, 4, 5 and 6 come from the typed constructors; every
 * other kind comes only from the first constructor's r2. Kind 6 differs from the rest: it takes
 * two strings instead of a composer, saves them to the settings store, clears a state holder and
 * raises a counter.
 */
package actions2

import androidx.compose.runtime.l0_2
import androidx.compose.runtime.n0_2

import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.geo.GeoUi
import app.dodo.dalnetro.home.HomeSection
import app.dodo.dalnetro.home.HomeWidgets
import app.dodo.dalnetro.home.layout.SectionHeader
import app.dodo.dalnetro.home.layout.SectionLayout
import app.dodo.dalnetro.home.layout.SectionState
import app.dodo.dalnetro.home.layout.SectionStyle
import app.dodo.dalnetro.settings.RoutingTarget
import app.dodo.dalnetro.settings.SettingsDialogs
import app.dodo.dalnetro.ui.CommonUi

import offer.ProviderOfferDialogs

import storage.SettingsStore

// One class for several lambdas; kind selects the body that runs.
class ComposeLambda : Function2<Any?, Any?, Any?> {

    /**
     * Selects the branch in invoke. Any value outside 0 to 6 falls through to the InfoRow branch.
     */
    @JvmField val kind: Int
    /**
     * The four captured slots are untyped, so each branch casts them back. A value of the wrong
     * type for its kind fails only when invoke runs, with a ClassCastException.
     */
    @JvmField val primary: Any?
    @JvmField val secondary: Any?
    @JvmField val text: Any?
    @JvmField val callback: Any?

    constructor(
        primary: Any?,
        text: Any?,
        secondary: Any?,
        callback: Function<*>,
        r: Int,
        r2: Int
    ) {
        // The caller-supplied r2 becomes kind, which is the only way to reach kinds 0, 2, 3 and
        // the InfoRow fallback. The r argument is not stored.
        kind = r2
        this.primary = primary
        this.text = text
        this.secondary = secondary
        this.callback = callback
    }

    /**
     * Builds the kind 1 lambda, which calls ScreenFrame on the captured MainActivity with the
     * section, the text and the callback.
     */
    constructor(
        primary: MainActivity,
        secondary: HomeSection,
        text: String,
        callback: androidx.compose.runtime.internal.e_2,
        r: Int
    ) {
        kind = 1
        this.primary = primary
        this.secondary = secondary
        this.text = text
        this.callback = callback
    }

    /**
     * Builds the kind 4 lambda for SettingsDialogs.EditDialog. The four values reach EditDialog in
     * the same order the constructor takes them.
     */
    constructor(
        text: String,
        secondary: (String) -> Unit,
        callback: () -> Unit,
        primary: () -> Unit,
        r: Int
    ) {
        kind = 4
        this.text = text
        this.secondary = secondary
        this.callback = callback
        this.primary = primary
    }

    constructor(
        text: String,
        secondary: String,
        callback: () -> Unit,
        primary: () -> Unit,
        r: Int
    ) {
        kind = 5
        this.text = text
        // Kind 5 stores its arguments crosswise: the parameter named secondary goes into primary
        // and the one named primary goes into secondary. The kind 5 branch reads them back the
        // same way, so GeoUi.ConfirmDialog receives them in constructor order.
        this.primary = secondary
        this.callback = callback
        this.secondary = primary
    }

    /**
     * Builds the kind 6 lambda. It captures the routing target, the store to write to, a state
     * holder to clear and a counter holder to raise.
     */
    constructor(
        primary: RoutingTarget,
        text: SettingsStore,
        secondary: n0_2<*>,
        callback: l0_2
    ) {
        kind = 6
        this.primary = primary
        this.text = text
        this.secondary = secondary
        this.callback = callback
    }

    /**
     * Every branch returns Unit. A failed cast or an unmatched routing ordinal throws instead.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val unitResult = Unit
        when (kind) {
            0 -> {
                val text = text as String
                val session = primary as ProviderEntry
                val secondaryCallback = secondary as (String) -> Unit
                val callback = callback as () -> Unit
                val composer = p1 as androidx.compose.runtime.m_2
                val flags = (p2 as Int)
                ProviderOfferDialogs.OfferDialog(session, text, secondaryCallback, callback, composer, androidx.compose.runtime.b_2.z(1))
                return unitResult
            }
            1 -> {
                val primary = primary as MainActivity
                val secondary = secondary as HomeSection
                val text = text as String
                val callback = callback as androidx.compose.runtime.internal.e_2
                val composer = p1 as androidx.compose.runtime.m_2
                val flags = p2 as Int
                // ScreenFrame is a member of MainActivity, so the captured activity is the
                // receiver rather than an argument.
                primary.ScreenFrame(secondary, text, callback, composer, androidx.compose.runtime.b_2.z(385))
                return unitResult
            }
            2 -> {
                val primary = primary as androidx.compose.ui.graphics.vector.f_2
                val text = text as String
                val secondary = secondary as androidx.compose.ui.t
                val callback = callback as () -> Unit
                val composer = p1 as androidx.compose.runtime.m_2
                val flags = p2 as Int
                HomeWidgets.IconTile(primary, text, secondary, callback, composer, androidx.compose.runtime.b_2.z(1))
                return unitResult
            }
            3 -> {
                val primary = primary as SectionState
                val text = text as SectionStyle
                val secondary = secondary as SectionHeader
                // The callback is a three-argument function that also receives the composer and an
                // Int. It is passed to Section unchanged.
                val callback = callback as Function3<Any?, androidx.compose.runtime.m_2, Int, Unit>
                val composer = p1 as androidx.compose.runtime.m_2
                val flags = p2 as Int
                SectionLayout.Section(primary, text, secondary, callback, composer, androidx.compose.runtime.b_2.z(3073))
                return unitResult
            }
            4 -> {
                val text = text as String
                val secondary = secondary as (String) -> Unit
                val callback = callback as () -> Unit
                val primary = primary as () -> Unit
                val composer = p1 as androidx.compose.runtime.m_2
                val flags = p2 as Int
                SettingsDialogs.EditDialog(text, secondary, callback, primary, composer, androidx.compose.runtime.b_2.z(1))
                return unitResult
            }
            5 -> {
                val text = text as String
                val secondary = primary as String
                val callback = callback as () -> Unit
                // The local secondary declared two lines up shadows the property, so
                // this.secondary is needed to reach the stored callback.
                val primary = this.secondary as () -> Unit
                val composer = p1 as androidx.compose.runtime.m_2
                val flags = p2 as Int
                GeoUi.ConfirmDialog(text, secondary, callback, primary, composer, androidx.compose.runtime.b_2.z(1))
                return unitResult
            }
            6 -> {
                val primary = primary as RoutingTarget
                val text = text as SettingsStore
                val secondary = secondary as n0_2<Any?>
                val callback = callback as l0_2
                // In kind 6 the two arguments are the new site list and the new IP list, not a
                // composer and flags.
                val newSites = p1 as String
                val newIp = p2 as String
                when (primary.ordinal) {
                    0 -> {
                        text.putString("smart_routing_manual_direct_sites", newSites)
                        text.putString("smart_routing_manual_direct_ip", newIp)
                    }
                    1 -> {
                        text.putString("smart_routing_manual_proxy_sites", newSites)
                        text.putString("smart_routing_manual_proxy_ip", newIp)
                    }
                    2 -> {
                        text.putString("smart_routing_manual_block_sites", newSites)
                        text.putString("smart_routing_manual_block_ip", newIp)
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
                // Runs only after both writes have returned. The holder captured as secondary is
                // set to null.
                secondary.setValue(null)
                // The callback holder is cast to s0_2, read with h() and written back one higher
                // with i(); for example, 3 becomes 4.
                val counter = callback as androidx.compose.runtime.s0_2
                counter.i(counter.h() + 1)
                return unitResult
            }
            else -> {
                // Every kind not matched above, for example 7 from the first constructor, draws
                // CommonUi.InfoRow.
                val primary = primary as androidx.compose.ui.graphics.vector.f_2
                val text = text as String
                val secondary = secondary as String
                val callback = callback as () -> Unit
                val composer = p1 as androidx.compose.runtime.m_2
                val flags = p2 as Int
                CommonUi.InfoRow(primary, text, secondary, callback, composer, androidx.compose.runtime.b_2.z(1))
                return unitResult
            }
        }
    }
}
