/*
 * Each time focusRequester changes, launches an effect that calls v_2.b on it and discards any
 * exception it throws.
 */
package app.dodo.dalnetro.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.v_2

@Composable
fun FocusRequestEffect(focusRequester : v_2) {
    LaunchedEffect(focusRequester) {
        // A failure of the focus request is ignored.
        runCatching { v_2.b(focusRequester) }
    }
}
