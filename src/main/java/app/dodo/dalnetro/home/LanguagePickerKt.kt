/*
 * Shows the language choices in a modal bottom sheet and reports which one is tapped. It also
 * holds a map from short codes to display names. The picker keeps no state of its own: it
 * highlights whichever LanguageOption the caller passes as current. Storing the choice and closing
 * the sheet are left to the onSelect and onDismiss callbacks.
 */
package app.dodo.dalnetro.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.settings.LanguageOption
import app.dodo.dalnetro.ui.ThemeColors

/**
 * Tapping a row only calls onSelect, so the sheet stays up until the caller stops composing it.
 * Swiping it down or tapping outside calls onDismiss instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LanguagePicker(
    current: LanguageOption,
    onSelect: (LanguageOption) -> Unit,
    onDismiss: () -> Unit
) {
    // skipPartiallyExpanded makes the sheet open fully rather than stopping at a half-height state
    // first.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = ThemeColors.secondaryColor,
        dragHandle = { BottomSheetDefaults.DragHandle() }
    ) {
        LazyColumn(Modifier.padding(bottom = 24.dp)) {
            // Lists every LanguageOption constant in declaration order, so adding a constant adds
            // a row without any change here.
            items(LanguageOption.entries) { option ->
                val selected = option == current
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelect(option) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The current option is marked only by the accent colour and semibold weight.
                    Text(
                        text = option.label,
                        modifier = Modifier
                            .padding(horizontal = 24.dp, vertical = 10.dp)
                            .weight(1f),
                        color = if (selected) ThemeColors.PingAccent else ThemeColors.OnSurface,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        letterSpacing = 1.sp
                    )
                }
            }
        }
    }
}

/**
 * Keys are short language codes and values are display names, some written in their own script.
 * LanguagePicker does not read this map; it labels rows from LanguageOption.label.
 */
val languages = mapOf(
    "en" to "English",
    "ru" to "Russian",
    "fa" to "فارسی",
    "zh" to "中文",
    "ar" to "العربية",
    "vi" to "Tiếng Việt"
)
