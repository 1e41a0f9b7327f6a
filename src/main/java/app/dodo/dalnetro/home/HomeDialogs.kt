/*
 * The dialogs the root lays over the home screen while an activity state asks for them: the add-key
 * menu (scan a QR code, enter a key by hand, take it from the clipboard), the enter-key field,
 * plain info and error messages and a two-answer question. Each one only shows what it is given
 * and reports the choice through its callbacks; the activity clears the state that opened it.
 */
package app.dodo.dalnetro.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.home.layout.LocalizedStrings

object HomeDialogs {

    /**
     * The add-key menu: one entry per AddServerMethod in declaration order (QR, manual, clipboard).
     * While [pending] an import is running, so a spinner replaces the entries.
     */
    @Composable
    fun addKey(pending: Boolean, onAddAction: (AddServerMethod) -> Unit, onDismiss: () -> Unit) {
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(SettingsComposables.translateText("subscription")) },
            text = {
                if (pending) {
                    CircularProgressIndicator()
                } else {
                    Column {
                        for (method in AddServerMethod.entries) {
                            val label = when (method) {
                                AddServerMethod.QR -> "scan_qr_code"
                                AddServerMethod.MANUAL -> "enter_manually"
                                AddServerMethod.CLIPBOARD -> "clipboard"
                            }
                            TextButton(onClick = { onAddAction(method) }, modifier = Modifier.fillMaxWidth()) {
                                Text(SettingsComposables.translateText(label))
                            }
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = onDismiss) { Text(SettingsComposables.translateText("cancel")) }
            },
        )
    }

    /** The enter-key field; the trimmed text goes to [onSubmit], an empty field submits nothing. */
    @Composable
    fun keyInput(onDismiss: () -> Unit, onSubmit: (String) -> Unit) {
        var text by rememberSaveable { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(SettingsComposables.translateText("enter_manually")) },
            text = {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                )
            },
            confirmButton = {
                TextButton(onClick = { onSubmit(text.trim()) }, enabled = text.isNotBlank()) {
                    Text(SettingsComposables.translateText("save"))
                }
            },
            dismissButton = {
                TextButton(onClick = onDismiss) { Text(SettingsComposables.translateText("cancel")) }
            },
        )
    }

    /** A message with one button, labelled in [languageCode]. */
    @Composable
    fun info(info: String, languageCode: String, onDismiss: () -> Unit) {
        AlertDialog(
            onDismissRequest = onDismiss,
            text = { Text(info) },
            confirmButton = {
                TextButton(onClick = onDismiss) { Text(LocalizedStrings.localize(languageCode, "done")) }
            },
        )
    }

    /** An error message; [onAction] is the caller's extra action, dismissal clears the error. */
    @Composable
    fun error(error: String, onAction: () -> Unit, onDismiss: () -> Unit) {
        AlertDialog(
            onDismissRequest = onDismiss,
            text = { Text(error) },
            confirmButton = {
                TextButton(onClick = { onAction(); onDismiss() }) {
                    Text(LocalizedStrings.localize(SettingsComposables.currentLanguage(), "done"))
                }
            },
        )
    }

    /**
     * A question with two answers, all texts given by the caller; a [destructive] answer (such as
     * resetting the app) is drawn in red.
     */
    @Composable
    fun confirm(
        title: String,
        text: String,
        confirm: String,
        cancel: String,
        destructive: Boolean,
        onConfirm: () -> Unit,
        onDismiss: () -> Unit,
    ) {
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(title) },
            text = { Text(text) },
            confirmButton = {
                TextButton(onClick = onConfirm) {
                    Text(confirm, color = if (destructive) Color(0xFFFF3B30) else Color.Unspecified)
                }
            },
            dismissButton = {
                TextButton(onClick = onDismiss) { Text(cancel) }
            },
        )
    }
}
