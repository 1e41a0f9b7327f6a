/*
 * The body of the enter-code sheet (HomeComponents.showAddDialog hosts it on a transparent sheet):
 * a card with the typed code, held by the caller in inputCode, and an add button that hands the
 * trimmed code to onAdd; cancel goes to onDismiss. The caller requests focus for the field
 * through focusRequester once the sheet is shown. Written from its one caller.
 */
package app.dodo.dalnetro

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.ui.ThemeColors

@Composable
fun AddSheetContent(
    modalVisible: Boolean,
    focusRequester: FocusRequester,
    onAdd: (String) -> Unit,
    onDismiss: () -> Unit,
    inputCode: MutableState<String>,
) {
    Column(
        Modifier.fillMaxWidth().padding(12.dp)
            .background(ThemeColors.getSecondaryColor(), RoundedCornerShape(24.dp)).padding(16.dp),
    ) {
        Text(SettingsComposables.translateText("enter_manually"), color = ThemeColors.getBackgroundColor())
        OutlinedTextField(
            value = inputCode.value,
            onValueChange = { inputCode.value = it },
            minLines = 2,
            modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDismiss) { Text(SettingsComposables.translateText("cancel")) }
            TextButton(onClick = { onAdd(inputCode.value.trim()) }, enabled = inputCode.value.isNotBlank()) {
                Text(SettingsComposables.translateText("save"))
            }
        }
    }
}
