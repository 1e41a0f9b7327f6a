/*
 * The page parts the Kotlin settings screens (connection check, geodata) are built from: texts, a
 * hint, a card, the page scaffold and a confirm dialog, drawn like the rest of the settings kit
 * (SettingsComposables) and coloured by ThemeColors.
 */
package app.dodo.dalnetro.geo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.ui.ThemeColors
import app.dodo.dalnetro.ui.TopBar

/** Text at fontSize sp; lineHeightScale times the size gives the line height. */
@Composable
fun AppText(text: String, fontSize: Int, fontWeight: FontWeight? = null, color: Color = Color.Unspecified, lineHeightScale: Float? = null) =
    SettingsComposables.styledText(text, fontSize, fontWeight, color, lineHeightScale)

/** A small explanatory line, muted unless a colour is given. */
@Composable
fun HintText(text: String, color: Color = ThemeColors.getTextColor()) {
    Text(text, color = color, fontSize = 12.sp, lineHeight = 16.sp)
}

/** A settings card holding its content in a column. */
@Composable
fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    Column(SettingsComposables.cardModifier(Modifier.fillMaxWidth()), verticalArrangement = Arrangement.spacedBy(4.dp), content = content)
}

/**
 * A settings page: the top bar with the title and back, then the content; scrollable false leaves
 * the content unscrolled (for content that scrolls itself or stays short).
 */
@Composable
fun SettingsScaffold(
    title: String,
    onBack: () -> Unit,
    scrollable: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize().background(ThemeColors.getPrimaryColor())) {
        TopBar(title, onBack)
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth()
                .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                .padding(contentPadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/** A dialog asking to confirm: the title, the body text, and the confirm and dismiss buttons. */
@Composable
fun ConfirmDialog(
    onDismiss: () -> Unit,
    title: String,
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable () -> Unit,
    text: (@Composable () -> Unit)? = null,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = confirmButton,
        dismissButton = dismissButton,
        title = { Text(title, color = ThemeColors.getBackgroundColor(), fontSize = 18.sp, fontWeight = FontWeight.SemiBold) },
        text = text,
        containerColor = ThemeColors.getSecondaryColor(),
    )
}
