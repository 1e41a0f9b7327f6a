/*
 * Holds three composable bodies chosen by kind, each built from two captured values. Kind 0 shows
 * the provider offer message, filling in a name and address from a ProviderEntry. Kind 1 lays out
 * two multi-line text inputs backed by two state holders, one for domains and one for IP entries.
 * Any other kind shows a remove-profile button, whose SettingsClickLambda over the store and a
 * counter is remembered per store. Every kind can skip drawing on the same B() check, and every
 * kind returns Unit.
 */
package actions2

import androidx.compose.foundation.layout.H0_2
import androidx.compose.material3.a3_2
import androidx.compose.runtime.l0_2
import androidx.compose.runtime.n0_2
import androidx.compose.ui.graphics.W_2
import androidx.compose.ui.graphics.vector.E_2

import app.dodo.dalnetro.geo.Controls
import app.dodo.dalnetro.geo.GeoIcons
import app.dodo.dalnetro.settings.SettingsClickLambda

import callbacks.TextChangeLambda

import storage.SettingsStore

// One class for several lambdas; kind selects the body that runs.
class SettingsLambda(
    @JvmField val kind: Int,
    @JvmField val primary: Any?,
    @JvmField val secondary: Any?
) : Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val unitResult = Unit
        when (kind) {
            0 -> {
                val composer = p1 as androidx.compose.runtime.m_2
                val flags = p2 as Int
                // Same skip rule in all three kinds: when flags and 3 equals 2 and B() returns
                // true, only R() runs. So flags 2 can draw nothing while flags 3 always draws.
                if ((flags and 3) == 2 && (composer as androidx.compose.runtime.t).B()) {
                    (composer as androidx.compose.runtime.t).R()
                } else {
                    val info = primary as ProviderEntry
                    val languageCode = secondary as String
                    // The template is looked up with the captured language code. Its @provider and
                    // @address placeholders are replaced below.
                    val message = Translations.text(languageCode, "providerOfferMessage")
                    // A null name falls back to info.host(), so the provider placeholder is never
                    // filled with null.
                    var providerName = info.name
                    if (providerName == null) {
                        providerName = info.host()
                    }
                    // The address prefers host() and uses info.address only when host() is empty.
                    // String.replace swaps every occurrence. Example: "Use @provider at @address",
                    // with a null name and host "h.example", becomes "Use h.example at h.example".
                    a3_2.b(
                        message.replace("@provider", providerName).replace("@address", info.host().ifEmpty { info.address }),
                        null,
                        0L,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        0,
                        0,
                        131070
                    )
                }
                return unitResult
            }
            1 -> {
                val composer = p1 as androidx.compose.runtime.m_2
                val flags = p2 as Int
                if ((flags and 3) == 2 && (composer as androidx.compose.runtime.t).B()) {
                    (composer as androidx.compose.runtime.t).R()
                } else {
                    val modifier = H0_2.o(androidx.compose.ui.q.a, 0.0f, 560f, 1)
                    // The two state holders for the domain and IP text. Their current values feed
                    // the inputs, and the setters built below write back into them.
                    val domainsText = primary as n0_2<*>
                    val ipText = secondary as n0_2<*>
                    val columnMeasurePolicy = androidx.compose.foundation.layout.A_2.a(
                        androidx.compose.foundation.layout.j_2.c,
                        androidx.compose.ui.c_2.q,
                        composer,
                        0
                    )
                    // Creates or reuses the column node: l(constructor) when O is true, j0()
                    // otherwise. The values read above are written with b_2.w, and p(true) at the
                    // end pairs with the Z() call.
                    val composerImpl = composer as androidx.compose.runtime.t
                    val density = composerImpl.P
                    val layoutDirection = composerImpl.m()
                    val composed = androidx.compose.ui.a_2.c(composer, modifier)
                    val constructor = androidx.compose.ui.node.m_2.b
                    composerImpl.Z()
                    if (composerImpl.O) {
                        composerImpl.l(constructor)
                    } else {
                        composerImpl.j0()
                    }
                    androidx.compose.runtime.b_2.w(composer, androidx.compose.ui.node.m_2.f, columnMeasurePolicy)
                    androidx.compose.runtime.b_2.w(composer, androidx.compose.ui.node.m_2.e, layoutDirection)
                    val layoutDirectionSetter = androidx.compose.ui.node.m_2.g
                    if (composerImpl.O || composerImpl.L() != density) {
                        B.c_2.u(density, composerImpl, density, layoutDirectionSetter)
                    }
                    androidx.compose.runtime.b_2.w(composer, androidx.compose.ui.node.m_2.d, composed)
                    // Read from the holder with getValue() on every pass that reaches this branch.
                    val domainPlaceholder = domainsText.getValue() as String
                    val domainLabel = Controls.localized(
                        "Домены / geosite",
                        "Domains / geosite",
                        composer
                    )
                    composerImpl.W(1933249818)
                    // The setter has no change check: a TextChangeLambda over domainsText is
                    // created and stored only when L() returns l_2.a. After that the first one is
                    // reused.
                    var domainSetter = composerImpl.L()
                    if (domainSetter == androidx.compose.runtime.l_2.a) {
                        // Built with 8 here and 9 for the IP field.
                        domainSetter = TextChangeLambda(domainsText, 8)
                        composerImpl.g0(domainSetter)
                    }
                    composerImpl.p(false)
                    Controls.TextInput(
                        domainPlaceholder,
                        domainSetter as (String) -> Unit,
                        null,
                        domainLabel,
                        "example.com\ngeosite:category-ads-all",
                        null,
                        false,
                        5,
                        8,
                        null,
                        0,
                        false,
                        false,
                        composer,
                        114843696,
                        0,
                        7716
                    )
                    // Places an element from c_2.g, with a 12-size modifier, between the two
                    // inputs.
                    androidx.compose.foundation.layout.c_2.g(composer, H0_2.c(androidx.compose.ui.q.a, 12f))
                    val ipPlaceholder = ipText.getValue() as String
                    val ipLabel = Controls.localized(
                        "IP / CIDR / geoip",
                        "IP / CIDR / geoip",
                        composer
                    )
                    composerImpl.W(1933258743)
                    var ipSetter = composerImpl.L()
                    if (ipSetter == androidx.compose.runtime.l_2.a) {
                        ipSetter = TextChangeLambda(ipText, 9)
                        composerImpl.g0(ipSetter)
                    }
                    composerImpl.p(false)
                    // Same call as the domain input, but with the IP label, the IP examples, and 4
                    // and 7 in place of 5 and 8.
                    Controls.TextInput(
                        ipPlaceholder,
                        ipSetter as (String) -> Unit,
                        null,
                        ipLabel,
                        "1.1.1.1\n10.0.0.0/8\ngeoip:cn",
                        null,
                        false,
                        4,
                        7,
                        null,
                        0,
                        false,
                        false,
                        composer,
                        114843696,
                        0,
                        7716
                    )
                    composerImpl.p(true)
                }
                return unitResult
            }
            else -> {
                val composer = p1 as androidx.compose.runtime.m_2
                val flags = p2 as Int
                // In this branch primary is the SettingsStore and secondary the counter holder
                // handed to the action.
                val store = primary as SettingsStore
                if ((flags and 3) == 2 && (composer as androidx.compose.runtime.t).B()) {
                    (composer as androidx.compose.runtime.t).R()
                } else {
                    val buttonLabel = Controls.localized(
                        "Удалить профиль",
                        "Remove profile",
                        composer
                    )
                    var deleteIcon = GeoIcons.deleteOutline
                    // The icon is built once and cached.
                    if (deleteIcon == null) {
                        // Builds the vector named Rounded.DeleteOutline with one path filled by a
                        // W_2 brush over t.b. The path commands below run in order, and each
                        // closing d() ends a subpath.
                        val builder = androidx.compose.ui.graphics.vector.e_2("Rounded.DeleteOutline", false)
                        val fillType = E_2.a
                        val fillColor = androidx.compose.ui.graphics.t.b
                        val fillBrush = W_2(fillColor)
                        val pathBuilder = androidx.compose.runtime.u.b(6.0f, 19.0f)
                        pathBuilder.g(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f)
                        pathBuilder.q(8.0f)
                        pathBuilder.g(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
                        pathBuilder.s(18.0f, 9.0f)
                        pathBuilder.g(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f)
                        pathBuilder.s(8.0f, 7.0f)
                        pathBuilder.g(-1.1f, 0.0f, -2.0f, 0.9f, -2.0f, 2.0f)
                        pathBuilder.J(10.0f)
                        pathBuilder.d()
                        pathBuilder.y(9.0f, 9.0f)
                        pathBuilder.q(6.0f)
                        pathBuilder.g(0.55f, 0.0f, 1.0f, 0.45f, 1.0f, 1.0f)
                        pathBuilder.J(8.0f)
                        pathBuilder.g(0.0f, 0.55f, -0.45f, 1.0f, -1.0f, 1.0f)
                        pathBuilder.s(9.0f, 19.0f)
                        pathBuilder.g(-0.55f, 0.0f, -1.0f, -0.45f, -1.0f, -1.0f)
                        pathBuilder.J(-8.0f)
                        pathBuilder.g(0.0f, -0.55f, 0.45f, -1.0f, 1.0f, -1.0f)
                        androidx.compose.runtime.u.n(pathBuilder, 15.5f, 4.0f, -0.71f, -0.71f)
                        pathBuilder.g(-0.18f, -0.18f, -0.44f, -0.29f, -0.7f, -0.29f)
                        pathBuilder.s(9.91f, 3.0f)
                        pathBuilder.g(-0.26f, 0.0f, -0.52f, 0.11f, -0.7f, 0.29f)
                        pathBuilder.s(8.5f, 4.0f)
                        pathBuilder.s(6.0f, 4.0f)
                        pathBuilder.g(-0.55f, 0.0f, -1.0f, 0.45f, -1.0f, 1.0f)
                        pathBuilder.D(0.45f, 1.0f, 1.0f, 1.0f)
                        pathBuilder.q(12.0f)
                        pathBuilder.g(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f)
                        pathBuilder.D(-0.45f, -1.0f, -1.0f, -1.0f)
                        pathBuilder.q(-2.5f)
                        pathBuilder.d()
                        androidx.compose.ui.graphics.vector.e_2.a(builder, pathBuilder.f, 0, fillBrush)
                        deleteIcon = builder.b()
                        // Storing the built vector means later passes, and any other reader of
                        // GeoIcons.deleteOutline, skip the build.
                        GeoIcons.deleteOutline = deleteIcon
                    }
                    val composerImpl = composer as androidx.compose.runtime.t
                    composerImpl.W(403567867)
                    // Only the store is checked for change. The counter is captured but not
                    // checked, so the action is rebuilt only when the store changes or L() returns
                    // l_2.a.
                    val storeChanged = composerImpl.i(store)
                    val counter = secondary as l0_2
                    var onAction = composerImpl.L()
                    if (storeChanged || onAction == androidx.compose.runtime.l_2.a) {
                        // Built with 0 as its first argument, over the store and the counter
                        // holder.
                        onAction = SettingsClickLambda(0, store, counter)
                        composerImpl.g0(onAction)
                    }
                    composerImpl.p(false)
                    // deleteIcon is non-null here, either taken from the cache or just built.
                    Controls.IconTextButton(buttonLabel, onAction as () -> Unit, null, false, 0L, deleteIcon, composerImpl, 0, 28)
                }
                return unitResult
            }
        }
    }
}
