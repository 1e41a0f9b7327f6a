package app.dodo.dalnetro.home

import androidx.compose.foundation.lazy.J_2
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * Finds the first item whose label equals entry and suspends on J_2.j with that index minus two.
 */
suspend fun scrollToEntry(entry: String?, scrollState: J_2, items: List<LabelProvider>) {
    val index = if (entry != null) {
        items.indexOfFirst { it.label() == entry }
    } else {
        -1
    }
    // Index 5 passes 3; a null or missing entry (-1) and indexes 0 to 2 suspend on nothing.
    if (index > 2) {
        suspendCoroutineUninterceptedOrReturn<Any?> { continuation -> J_2.j(scrollState, index - 2, continuation) }
    }
}
