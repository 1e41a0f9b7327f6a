/*
 * Renders one of three composable bodies chosen by switchId, and flag steers each one. Case 0
 * builds a node from values obtained through the composer and shows the translated
 * delete_subscription_confirm text. Only when flag is true does it add a c_2.g call and the
 * translated vpn_disconnect_before_delete text in a fixed colour. Case 1 shows one of two fixed
 * rollback messages, and any other id passes flag to SettingsComposables.statusDot. p0 must be the
 * composer and p1 a Number, or the casts throw.
 */
package app.dodo.dalnetro.home

import androidx.compose.material3.a3_2
import app.dodo.dalnetro.geo.GeoDatFiles
import app.dodo.dalnetro.geo.SettingsComposables

class DeleteSubscriptionContent(
    val switchId: Int,
    val flag: Boolean,
) : (Any?, Any?) -> Any? {
    override fun invoke(p0: Any?, p1: Any?): Any? {
        when (switchId) {
            0 -> {
                val composer = p0 as androidx.compose.runtime.m_2
                // Only the low two bits of p1 are tested. A p1 of 2 or 6 leaves 2 and reaches the
                // B() check, while 0, 1 or 3 always render. When B() is true, only R() runs and
                // nothing is emitted.
                if (((p1 as Number).toInt() and 3) == 2) {
                    val skipComposer = composer as androidx.compose.runtime.t
                    if (skipComposer.B()) {
                        skipComposer.R()
                        return Unit
                    }
                }
                val measurePolicy = androidx.compose.foundation.layout.A_2.a(
                    androidx.compose.foundation.layout.j_2.c,
                    androidx.compose.ui.c_2.q,
                    composer,
                    0,
                )
                val composerImpl = composer as androidx.compose.runtime.t
                val keyHash = composerImpl.P
                val localMap = composerImpl.m()
                val modifier = androidx.compose.ui.q.a
                val materialized = androidx.compose.ui.a_2.c(composer, modifier)
                val constructor = androidx.compose.ui.node.m_2.b
                composerImpl.Z()
                // Exactly one of l(constructor) or j0() runs, chosen by O, and the same O also
                // forces the key-hash step below.
                if (composerImpl.O) {
                    composerImpl.l(constructor)
                } else {
                    composerImpl.j0()
                }
                androidx.compose.runtime.b_2.w(composer, androidx.compose.ui.node.m_2.f, measurePolicy)
                androidx.compose.runtime.b_2.w(composer, androidx.compose.ui.node.m_2.e, localMap)
                val setKeyHash = androidx.compose.ui.node.m_2.g
                // The u call is skipped only when O is false and L() still equals the keyHash read
                // earlier from P.
                if (composerImpl.O || composerImpl.L() != keyHash) {
                    B.c_2.u(keyHash, composerImpl, keyHash, setKeyHash)
                }
                androidx.compose.runtime.b_2.w(composer, androidx.compose.ui.node.m_2.d, materialized)
                a3_2.b(
                    SettingsComposables.translateText("delete_subscription_confirm", composer), null, 0L, 0L, null,
                    null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070,
                )
                // W and the matching p(false) run whatever flag is, so the calls around the
                // optional block are the same in both flag states. p(true) then follows as the
                // last composer call.
                composerImpl.W(-1856791760)
                if (flag) {
                    androidx.compose.foundation.layout.c_2.g(
                        composer,
                        androidx.compose.foundation.layout.H0_2.c(modifier, 10f),
                    )
                    // Unlike the first text, this call passes a colour from A_2.d as its third
                    // argument.
                    a3_2.b(
                        SettingsComposables.translateText("vpn_disconnect_before_delete", composer), null,
                        androidx.compose.ui.graphics.A_2.d(4294922834L), 0L, null, null, null, 0L, null, null,
                        0L, 0, false, 0, 0, null, null, composer, 384, 0, 131066,
                    )
                }
                composerImpl.p(false)
                composerImpl.p(true)
                return Unit
            }
            1 -> {
                val composer = p0 as androidx.compose.runtime.m_2
                if (((p1 as Number).toInt() and 3) == 2) {
                    val skipComposer = composer as androidx.compose.runtime.t
                    if (skipComposer.B()) {
                        skipComposer.R()
                        return Unit
                    }
                }
                GeoDatFiles.FILE_NAMES
                // The Cyrillic message is used when flag is true and the English one otherwise;
                // nothing else differs between the two calls.
                a3_2.b(
                    if (flag) "\u041e\u0442\u043a\u0430\u0442 \u0431\u0443\u0434\u0435\u0442 \u043f\u0440\u0438\u043c\u0435\u043d\u0451\u043d \u043f\u0440\u0438 \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0435\u043c \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0438 VPN."
                    else "Rollback will apply on the next VPN connection.",
                    null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0,
                    131070,
                )
                return Unit
            }
            else -> {
                val composer = p0 as androidx.compose.runtime.m_2
                if (((p1 as Number).toInt() and 3) == 2) {
                    val skipComposer = composer as androidx.compose.runtime.t
                    if (skipComposer.B()) {
                        skipComposer.R()
                        return Unit
                    }
                }
                // One instance is built with a fixed flag, so every call on it passes the same
                // value to statusDot.
                SettingsComposables.statusDot(flag, composer, 0)
                return Unit
            }
        }
    }
}
