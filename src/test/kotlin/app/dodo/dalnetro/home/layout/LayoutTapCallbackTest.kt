package app.dodo.dalnetro.home.layout

import app.dodo.dalnetro.home.SubscriptionItem
import app.subscription.JsonValue
import org.junit.Assert.assertEquals
import org.junit.Test

/** The subscription header's taps: which HomeCallbacks handler each LayoutTapCallback kind reaches. */
class LayoutTapCallbackTest {
    private val calls = mutableListOf<String>()

    private val callbacks = HomeCallbacks(
        {}, { _, _ -> }, { calls += "collapse ${it.id}" }, { calls += "refresh ${it.id}" }, { calls += "ping ${it.id}" },
        { calls += "more ${it.id}" }, { _, _ -> }, {}, {}, {}, {}, {}, {}, {}, {}, {}, { _, _ -> },
    )

    private val subscription = SubscriptionItem(
        "s1", "Sub s1", null, null, null, null, emptyList(), false, null, "", null, null, null, null, null,
        emptyMap(), null, null, JsonValue.entries.first(), false, emptySet(), null, null, null,
    )

    @Test
    fun kindsZeroAndOneCollapseTwoPingsThreeRefreshesAndAnyOtherOpensMore() {
        for (kind in listOf(0, 1, 2, 3, 4, 9, -1)) LayoutTapCallback(callbacks, subscription, kind).invoke()
        assertEquals(
            listOf("collapse s1", "collapse s1", "ping s1", "refresh s1", "more s1", "more s1", "more s1"),
            calls,
        )
    }
}
