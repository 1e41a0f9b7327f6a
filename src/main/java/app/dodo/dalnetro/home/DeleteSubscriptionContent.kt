/*
 * Renders one of three composable bodies chosen by switchId, and flag steers each one. Case 0
 * builds a node from values obtained through the composer and shows the translated
 * delete_subscription_confirm text. Only when flag is true does it add a c_2.g call and the
 * translated vpn_disconnect_before_delete text in a fixed colour. Case 1 shows one of two fixed
 * rollback messages, and any other id passes flag to SettingsComposables.statusDot. p0 must be the
 * composer and p1 a Number, or the casts throw.
 */
package app.dodo.dalnetro.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.dodo.dalnetro.geo.SettingsComposables

class DeleteSubscriptionContent(
    val switchId: Int,
    val flag: Boolean,
) {
    @Composable
    operator fun invoke() {
        when (switchId) {
            0 -> {
                Column {
                    Text(SettingsComposables.translateText("delete_subscription_confirm"))
                    // Only when flag (the VPN is connected) is the disconnect-first warning added,
                    // 10dp under the question, in a fixed red.
                    if (flag) {
                        Spacer(Modifier.height(10.dp))
                        Text(SettingsComposables.translateText("vpn_disconnect_before_delete"), color = Color(4294922834L))
                    }
                }
            }
            1 -> {
                // The Cyrillic message is used when flag is true and the English one otherwise;
                // nothing else differs between the two calls.
                Text(
                    if (flag) "\u041e\u0442\u043a\u0430\u0442 \u0431\u0443\u0434\u0435\u0442 \u043f\u0440\u0438\u043c\u0435\u043d\u0451\u043d \u043f\u0440\u0438 \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0435\u043c \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0438 VPN."
                    else "Rollback will apply on the next VPN connection.",
                )
            }
            else -> {
                // One instance is built with a fixed flag, so every call on it passes the same
                // value to statusDot.
                SettingsComposables.statusDot(flag)
            }
        }
    }
}
