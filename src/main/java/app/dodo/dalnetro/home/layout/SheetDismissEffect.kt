/*
 * Only after a pick, waits 350 ms, then hides the sheet, then calls onDismiss.
 */
package app.dodo.dalnetro.home.layout

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
suspend fun sheetDismissEffect(sheet: SheetState, onDismiss: () -> Unit, picked: MutableState<Boolean>) {
    if (!picked.value) return
    delay(350L); sheet.hide(); onDismiss()
}
