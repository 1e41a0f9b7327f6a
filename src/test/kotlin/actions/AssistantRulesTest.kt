package actions

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import app.dodo.dalnetro.AssistantHost
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.home.ConnectionState
import app.dodo.dalnetro.home.ServerItem
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The rules the assistant's jobs rest on: its stored place, hints, reminders and search. */
@RunWith(RobolectricTestRunner::class)
class AssistantRulesTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
    private val prefs = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private val later = mutableListOf<Pair<Long, () -> Unit>>()

    private fun controller() = AssistantController(AssistantHost(activity), AssistantPreferences(activity), { d, a -> later += d to a }, "en")

    private fun sub(expiresAt: Instant?, vararg servers: ServerItem) = AssistantSubscription(
        "s1", "Key", "https://example.test/sub", servers.toList(), null, expiresAt, null, null, false, null, null,
        null, null, null, null, null, null, null,
    )

    private fun AssistantController.with(vararg subs: AssistantSubscription) = apply {
        inputs = AssistantInputs(subs.toList(), null, ConnectionState.DISCONNECTED, false, emptySet(), emptySet(), false, emptySet(), emptySet())
    }

    @Test
    fun aStoredPlaceIsClampedAndABadOneGivesTheDefault() {
        prefs.edit().putString("flutter.dodo.android.assistant.anchor.v1", "left:1.7").commit()
        assertEquals(AssistantAnchor(AnchorEdge.LEFT, 1f), controller().anchor)
        prefs.edit().putString("flutter.dodo.android.assistant.anchor.v1", "middle:0.5").commit()
        assertEquals(AssistantAnchor.DEFAULT, controller().anchor)
    }

    @Test
    fun aDropSnapsToTheNearestEdge() {
        val c = controller()
        AnchorSaveAction(c, 1000f, 2000f, mutableStateOf<Offset?>(Offset(900f, 500f)), mutableStateOf(Offset.Zero)).invoke()
        assertEquals(AssistantAnchor(AnchorEdge.RIGHT, 0.25f), c.anchor)
        assertEquals("right:0.25", prefs.getString("flutter.dodo.android.assistant.anchor.v1", null))
    }

    @Test
    fun expiryHintsCountWholeDaysRoundedUp() {
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        assertEquals(Expired("Key"), controller().with(sub(Instant.ofEpochMilli(now - 1000))).resolveHint(null))
        val expiring = controller().with(sub(Instant.ofEpochMilli(now + day * 5 / 2))).resolveHint(null)
        assertTrue(expiring.toString(), expiring is Expiring && expiring.left.contains("3"))
        assertNull(controller().with(sub(Instant.ofEpochMilli(now + day * 32 / 10))).resolveHint(null))
    }

    @Test
    fun aPostedStepRunsOnlyWhileAttachedAndOnItsGeneration() {
        val c = controller()
        c.attached = true
        var ran = 0
        c.post(c.generation, 10L) { ran++ }
        later.last().second()
        assertEquals(1, ran)
        // detached before it is due: dropped
        c.post(c.generation, 10L) { ran++ }
        c.attached = false
        later.last().second()
        // a newer generation (the overlay came back): dropped too
        c.attached = true
        c.post(c.generation, 10L) { ran++ }
        c.generation++
        later.last().second()
        assertEquals(1, ran)
    }

    @Test
    fun aPingReminderIsOfferedOnceADay() {
        val c = controller().with(sub(null, ServerItem("vless://a@127.0.0.1:1#A", "A", null, null, false)))
        c.attached = true; c.ready = true; c.hintShown = true
        c.maybeScheduleReminder()
        assertEquals(ReminderOffer(TestKind.PING, "s1", "Key"), c.reminder)
        assertEquals(12_000L, later.last().first)
        c.reminder = null
        c.maybeScheduleReminder()
        assertNull(c.reminder)
    }

    @Test
    fun aSearchWithoutPingsCannotCheckAndAStaleOneDoesNothing() {
        val c = controller().with(sub(null, ServerItem("vless://a@127.0.0.1:1#A", "A", null, null, false)))
        c.step = SearchingState("s1")
        val at = System.currentTimeMillis() - 2_000
        c.startSearch(c.epoch + 1, at, "s1")
        assertEquals(SearchingState("s1"), c.step)
        c.startSearch(c.epoch, at, "s1")
        assertEquals(CannotCheckState("s1"), c.step)
    }
}
