/*
 * Each time focusRequester changes, launches an effect that calls requestFocus on it and discards any
 * exception it throws.
 */
package app.dodo.dalnetro.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.FocusRequester

@Composable
fun FocusRequestEffect(focusRequester : FocusRequester) {
    LaunchedEffect(focusRequester) {
        // A failure of the focus request is ignored.
        runCatching { focusRequester.requestFocus() }
    }
}
