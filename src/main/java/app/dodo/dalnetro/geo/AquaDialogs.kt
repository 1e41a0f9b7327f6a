/*
 * More page parts of the notification screens (settings/NotificationsScreenKt): the page column with
 * an optional title, a switch row with title and description, and the confirm dialog. Written from
 * that file's calls, in the style of AquaComponents.
 */
package app.dodo.dalnetro.geo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import app.dodo.dalnetro.ui.AquaColors
import app.dodo.dalnetro.ui.contentWidth

/** A page section: the title, when given, over the content. */
@Composable
fun AquaPage(title: String?, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().contentWidth()) {
        if (title != null) AquaText(title, 18, FontWeight.SemiBold, modifier = Modifier.padding(bottom = 8.dp))
        content()
    }
}

/** A switch with its title and description; the row reports a change, the caller stores it. */
@Composable
fun AquaSwitchRow(title: String, description: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            AquaText(title, 15, FontWeight.SemiBold)
            AquaText(description, 12, FontWeight.Medium, AquaColors.TextSecondary)
        }
        Spacer(Modifier.width(12.dp))
        Switch(checked, onCheckedChange)
    }
}

/** The confirm dialog: a title, the text slot and the two buttons. */
@Composable
fun AquaDangerDialog(
    onDismiss: () -> Unit,
    title: String,
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable () -> Unit,
    text: @Composable () -> Unit,
    properties: DialogProperties = DialogProperties(),
) {
    AlertDialog(onDismiss, confirmButton, dismissButton = dismissButton, title = { Text(title) }, text = text,
        containerColor = AquaColors.Card, properties = properties)
}
