package app.dodo.dalnetro

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import app.dodo.dalnetro.home.AddServerMethod
import app.storage.FlutterPrefs
import app.subscription.Resolved
import app.subscription.SubscriptionError
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The import jobs from MainActivity: a deep link the activity is started with, a scanned QR code
 * (ActivityResultHandler kind 0), a picked file (kind 1) and the clipboard entry of the add menu,
 * each stored through the subscription client; subscription URLs are served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityImportTest {
    private lateinit var server: HttpServer
    private var body = ""

    private val vless = "vless://11111111-2222-3333-4444-555555555555@a.example:443?security=tls#A"
    private val trojan = "trojan://secret@b.example:443#B"

    @Before
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.responseHeaders.add("profile-title", "Local")
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun url() = "http://127.0.0.1:${server.address.port}/sub"

    /** Waits for the activity's I/O executor, then runs what it posted to the UI thread. */
    private fun finishImports(activity: MainActivity) {
        activity.ioExecutor.submit {}.get(20, TimeUnit.SECONDS)
        ShadowLooper.idleMainLooper()
    }

    private fun stored(activity: MainActivity) = FlutterPrefs(activity, 0).getSubscriptions()

    @Test
    fun launchWithAnAddLinkImportsTheSubscription() {
        body = "$vless\n$trojan\n"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("dodoapp://add?url=" + url()))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        finishImports(activity)
        val profile = stored(activity).single()
        assertEquals(url(), profile.getString("subscriptionUrl"))
        assertEquals(2, profile.getJSONArray("links").length())
        assertTrue(activity.lastImport.value is Resolved)
        assertEquals("Added", ShadowToast.getTextOfLatestToast())
        // the home screen stays where it was
        assertEquals(HomeRoute.HOME, activity.currentScreen())
    }

    @Test
    fun aRecreatedActivityDoesNotImportTheLinkAgain() {
        body = "$vless\n"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("dodoapp://add?url=" + url()))
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        finishImports(controller.get())
        FlutterPrefs(controller.get(), 0).applyConfig { putStringList("subscriptionDataList", emptyList()) }
        controller.recreate()
        finishImports(controller.get())
        assertTrue(stored(controller.get()).isEmpty())
    }

    @Test
    fun anImportSubLinkIsUnwrappedAndAProtectedLinkReportsItsError() {
        body = "$trojan\n"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.openAppLink("dodoapp://import-sub?url=" + Uri.encode(url()))
        finishImports(activity)
        assertEquals(url(), stored(activity).single().getString("subscriptionUrl"))
        // the app ships no key set for protected links: the import stops at loading it, with the
        // protected-link error and its text (a toast, with the assistant off)
        activity.setAssistantEnabled(false)
        activity.openAppLink("dodoapp://crypt1/abc.def")
        finishImports(activity)
        val result = activity.lastImport.value as SubscriptionError
        assertEquals("keys", (result.error as app.subscription.ErrorCodeResult).code)
        assertEquals(result.error.localize(false), ShadowToast.getTextOfLatestToast())
        assertEquals(1, stored(activity).size)
    }

    @Test
    fun aNewIntentWithADodoAddLinkImportsToo() {
        body = "$vless\n"
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("dodo://add/" + url())))
        val activity = controller.get()
        finishImports(activity)
        assertEquals(url(), stored(activity).single().getString("subscriptionUrl"))
    }

    @Test
    fun aScannedShareLinkIsImported() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // the add menu's QR entry opens the scanner; its result comes back to handler kind 0
        activity.handleAddAction(AddServerMethod.QR)
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.action)
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", vless))
        finishImports(activity)
        val profile = stored(activity).single()
        assertEquals(vless, profile.getJSONArray("links").getString(0))
        assertEquals("", profile.optString("subscriptionUrl"))
    }

    @Test
    fun aScannedAppLinkIsOpenedAsALink() {
        body = "$trojan\n"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.qrScanLauncher.launch(com.journeyapps.barcodescanner.ScanOptions())
        val scan = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "dodoapp://add?url=" + url()))
        finishImports(activity)
        assertEquals(url(), stored(activity).single().getString("subscriptionUrl"))
    }

    @Test
    fun aCancelledScanImportsNothing() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.handleAddAction(AddServerMethod.QR)
        val scan = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null)
        finishImports(activity)
        assertTrue(stored(activity).isEmpty())
    }

    @Test
    fun aPickedFileIsReadAndImported() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val file = File(activity.cacheDir, "keys.txt").apply { writeText("$vless\n$trojan\n") }
        activity.fileImportLauncher.launch("*/*")
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        finishImports(activity)
        assertEquals(2, stored(activity).single().getJSONArray("links").length())
    }

    @Test
    fun theClipboardEntryImportsTheClipboardAndAnInvalidLinkShowsItsError() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("k", "not a link"))
        activity.handleAddAction(AddServerMethod.CLIPBOARD)
        finishImports(activity)
        val result = activity.lastImport.value
        assertTrue(result is SubscriptionError)
        // the assistant opens on the import trouble in place of the toast: a bad key that came
        // by paste, with the paste and scan buttons
        val screen = ScreenTree(activity)
        screen.settle()
        val trouble = activity.assistantController().trouble!!
        assertEquals(actions.SourceType.KEY, trouble.cause)
        assertEquals(actions.ConfigSource.UNKNOWN, trouble.kind)
        assertTrue(screen.texts().toString(), screen.texts().any { it.contains(trouble.details) })
        assertTrue(screen.texts().toString(), listOf("Paste again", "Scan QR").all { it in screen.texts() })
        assertEquals(null, ShadowToast.getLatestToast())
        assertTrue(stored(activity).isEmpty())

        clipboard.setPrimaryClip(ClipData.newPlainText("k", trojan))
        activity.handleAddAction(AddServerMethod.CLIPBOARD)
        finishImports(activity)
        assertNotNull(stored(activity).single())
    }
}
