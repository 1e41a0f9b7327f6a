/*
 * Runs one of many short, unrelated jobs. An integer code picks the job, and the two untyped
 * arguments are cast to whatever that job needs. If the caller passes the wrong types, a
 * ClassCastException is thrown. The jobs include returning a barcode scan result to the calling
 * activity, posting notices and network-switch prompts, completing one-shot providers and futures,
 * removing a subscription along with its related data, saving a custom avatar, and forwarding
 * values to activity state or callbacks. Many jobs wrap side steps in runCatching, so one failing
 * step does not stop the steps after it.
 */
package app.tasks

import actions.ActionRunner3
import actions.ContentPreset
import actions.ServerOrderReader
import app.callbacks.ChangeCallback
import app.compat.ContentCaptureHelper
import app.components.LazyProviderSet
import app.components.OnceProvider
import app.concurrent.FutureValue
import app.concurrent.ThreadTask
import app.directory.MultiFunction
import app.dodo.dalnetro.HomeRoute
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.MainActivityRunnable
import app.dodo.dalnetro.MainActivityTask
import app.dodo.dalnetro.NetworkChangeCallback
import app.dodo.dalnetro.geo.GeoCache
import app.dodo.dalnetro.geo.GeoDataUtil
import app.dodo.dalnetro.geo.GeoUtils
import app.dodo.dalnetro.home.AvatarResources
import app.dodo.dalnetro.home.SubscriptionItem
import app.dodo.dalnetro.network.NetworkSwitchReceiver
import text.segment.TypefaceHolder
import app.futures.FutureHelper
import app.hooks.Clock
import app.hooks.EventSink
import app.inject.Supplier
import app.layout.BlockManager
import app.layout.ComposeSlot
import app.layout.EntryState
import app.layout.LayoutEvent
import app.layout.PrefsUpdate
import app.network.AskPlan
import app.network.IdleState
import app.network.NetworkChangeEvent
import app.network.NetworkType
import app.network.PhoneNetworkMonitor
import app.network.SwitchToEntry
import app.geo.install.NotificationChannels
import pairing.Pairing
import ping2.PingProbeManager
import ping2.ProbeRequest
import app.probe.ProbeRunnable
import app.profile.ProfileMigrator
import actions2.ProviderOffer
import actions2.RemoteNotificationManager
import actions2.UrlActionTask
import app.rescue.ClearHosts
import app.rescue.HostEntry
import app.rescue.MainActivityRescue
import app.rescue.RescuePresentation
import app.rescue.RescueSyncer
import app.results.ResultCallback
import app.services.IntentConsumer
import app.services.ResultSupplier
import app.storage.FlutterPrefs
import app.subscription.HostNormalizer
import app.subscription.Resolved
import app.subscription.Tagged
import app.subscription.UrlUtils
import app.vpn.VpnConfigStore
import app.vpn.VpnToggle
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.YuvImage
import android.net.Uri
import android.os.Build
import android.os.StrictMode
import android.util.Base64
import android.util.Log
import android.util.LongSparseArray
import androidx.compose.runtime.s0_2
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.zxing.ResultMetadataType
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.WeakHashMap
import java.util.concurrent.Callable
import kotlin.math.max

/**
 * Runs one of several small tasks, chosen by [taskId], on [primary] and [secondary].
 */
public class TaskRunnable2(public val taskId: Int, public val primary: Any?, public val secondary: Any?) : Runnable {
    private companion object {
        // the noted time of the last ask, per monitor
        private val askMarks = WeakHashMap<PhoneNetworkMonitor, Any?>()
    }
    /**
     * taskId decides how primary and secondary are cast. For example, code 2 expects a
     * PhoneNetworkMonitor and a NetworkType. Any code outside 0 to 27 falls to the last branch and
     * is treated as a finished scheduled job.
     */
    public override fun run() {
        when(taskId) {
            0 -> {
                // The migrator's target must be a CaptureState. The frame argument carries both
                // the decoded result and the raw camera image it came from.
                val scanner = primary as ProfileMigrator
                val barcode = secondary as ScanFrame
                val captureState = scanner.target as CaptureState
                val captureActivity = captureState.activity
                var barcodeImagePath: String? = null
                // Only when saveImage is set is the camera frame written to a file. Otherwise
                // barcodeImagePath stays null and the result intent gets no image path extra.
                if(captureState.saveImage) {
                    val dataResult = barcode.sourceData
                    val source = dataResult.image
                    val rotationDegrees = dataResult.rotation
                    val width = source.width
                    val height = source.height
                    val sourceRect = Rect(0, 0, width, height)
                    // The raw frame bytes are wrapped with the frame's own image format. This lets
                    // them be JPEG-encoded directly before being decoded back into a Bitmap that
                    // can be rotated.
                    val img = YuvImage(source.data,
                            dataResult.imageFormat, width, height, null)
                    val os = ByteArrayOutputStream()
                    // The whole frame is compressed at quality 90 into memory. That in-memory JPEG
                    // is the only input for the Bitmap decode that follows.
                    img.compressToJpeg(sourceRect, 90, os)
                    val jpegData = os.toByteArray()
                    val bitmapFactoryOptions = BitmapFactory.Options().apply {
                        // A sample size of 2 halves each side. For example, a 1920x1080 frame
                        // decodes to 960x540, which uses about a quarter of the memory.
                        inSampleSize = 2
                    }
                    var bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.size,
                            bitmapFactoryOptions)
                    // A new bitmap is created only for a nonzero rotation. For example, 90 degrees
                    // turns a 960x540 bitmap into 540x960, while 0 keeps the decoded bitmap as it
                    // is.
                    if(rotationDegrees != 0) {
                        val matrix = Matrix()
                        matrix.postRotate(rotationDegrees.toFloat())
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                bitmap.getWidth(), bitmap.getHeight(), matrix, false)
                    }

                    try {
                        // createTempFile adds a unique part between the prefix and the suffix.
                        // Repeated scans therefore write separate files in the cache directory.
                        val bmpFile = File.createTempFile("barcodeimage", ".jpg", captureActivity.
                                cacheDir)
                        val bmpFos = FileOutputStream(bmpFile)
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bmpFos)
                        bmpFos.close()
                        // The path is recorded only after the JPEG has been written. On an
                        // IOException it stays null, and the scan result is still returned without
                        // an image.
                        barcodeImagePath = bmpFile.absolutePath
                    }

                    catch(ioe: IOException) {
                        Log.w("l",
                                "Unable to create temporary file and store bitmap! $ioe")
                    }

                }

                val intent = Intent("com.google.zxing.client.android.SCAN").addFlags(524288)
                intent.putExtra("SCAN_RESULT", barcode.result.text)
                intent.putExtra("SCAN_RESULT_FORMAT", barcode.result.barcodeFormat.toString())
                val rawBytes = barcode.result.rawBytes
                // Null or empty raw bytes are left out, so the receiver sees this extra only when
                // there is content.
                if(rawBytes != null && rawBytes.size > 0) {
                    intent.putExtra("SCAN_RESULT_BYTES", rawBytes)
                }
                val metadata = barcode.result.resultMetadata
                if(metadata != null) {
                    // containsKey is checked first because toString on a missing entry would store
                    // the text "null" rather than leaving the extra out.
                    if(metadata.containsKey(ResultMetadataType.UPC_EAN_EXTENSION)) {
                        intent.putExtra("SCAN_RESULT_UPC_EAN_EXTENSION", metadata[ResultMetadataType.
                                UPC_EAN_EXTENSION].toString())
                    }

                    // The orientation may arrive as any Number type. It is narrowed to Int, and a
                    // missing value simply adds no extra.
                    val orientation = metadata[ResultMetadataType.ORIENTATION] as Number?
                    if(orientation != null) {
                        intent.putExtra("SCAN_RESULT_ORIENTATION",
                                orientation.toInt())
                    }

                    val ecLevel = metadata[ResultMetadataType.ERROR_CORRECTION_LEVEL] as String?
                    if(ecLevel != null) {
                        intent.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", ecLevel)
                    }

                    // Each byte segment gets its own numbered key starting at 0. For example, two
                    // segments become SCAN_RESULT_BYTE_SEGMENTS_0 and SCAN_RESULT_BYTE_SEGMENTS_1.
                    val byteSegments = metadata[ResultMetadataType.BYTE_SEGMENTS] as Iterable<*>?
                    if(byteSegments != null) {
                        var i = 0
                        for(segment in byteSegments) {
                            intent.putExtra("SCAN_RESULT_BYTE_SEGMENTS_$i", segment as ByteArray)
                            ++i
                        }

                    }

                }

                if(barcodeImagePath != null) {
                    intent.putExtra("SCAN_RESULT_IMAGE_PATH", barcodeImagePath)
                }

                // The result intent is set before closeAndFinish, so it is already in place when
                // the activity finishes.
                captureActivity.setResult(-1, intent)
                captureState.closeAndFinish()
            }

            1 -> {
                // A registered noticeHandler gets the text first. If it returns true, no system
                // notification is posted.
                val text = primary as String
                val ctx = secondary as Context
                val callback = NetworkSwitchReceiver.noticeHandler
                // When no handler is registered, or the handler returns false, the text is shown
                // as a notification.
                if(callback == null || !(callback.handle(text) as Boolean)) {
                    // Notification channels exist only from API 26. A channel is created only when
                    // find returns none. Any failure while creating it is swallowed, and posting
                    // is still attempted.
                    if(Build.VERSION.SDK_INT >= 26) {
                        val mgr = ctx.getSystemService(NotificationManager::class.java)
                        if(mgr != null) {
                            if(NotificationChannels.find(mgr) == null) {
                                runCatching {
                                    NotificationChannels.prepare()
                                    val channel = NotificationChannels.create().apply { NotificationChannels.configure(this) }
                                    mgr.createNotificationChannel(channel)
                                }
                            }

                        }

                    }

                    val launchIntent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
                    // BigTextStyle shows the whole text when the notification is expanded. Auto
                    // cancel removes the notification once it is tapped.
                    val b = NotificationCompat.Builder(ctx, "dodo_app_updates").apply {
                        setSmallIcon(2131165299)
                        setContentTitle("DoDo")
                        setContentText(text)
                        setStyle(NotificationCompat.BigTextStyle().bigText(text))
                        setAutoCancel(true)
                        setPriority(1)
                    }

                    // The notification opens the app only if the package manager returns a launch
                    // intent. Otherwise it has no tap action. UPDATE_CURRENT replaces the extras
                    // of an existing pending intent that has the same request code.
                    if(launchIntent != null) {
                        b.setContentIntent(PendingIntent.getActivity(ctx, 13684967, launchIntent,
                                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                    }

                    val notification = b.build()
                    try {
                        // The tag and id together identify the notification. A later post with the
                        // same pair, including the network question in code 10, replaces this
                        // notice. A SecurityException is treated as notifications being off.
                        NotificationManagerCompat.from(ctx).notify("dodo.network-switch", 13684967, notification)
                    }

                    catch(ignored: SecurityException) {
                        // notifications are off
                    }

                }

            }

            2 -> {
                val monitor = primary as PhoneNetworkMonitor
                val type = secondary as NetworkType
                // The callback fires on the first report, or when the type is a different object
                // from the last one. For example, WIFI, WIFI, MOBILE gives two calls. Code 10
                // clears notified, so the next report fires again even if the type is unchanged.
                if(!monitor.notified || type !== monitor.lastType) {
                    monitor.notified = true
                    monitor.lastType = type
                    (monitor.attachment as ChangeCallback).onChange(type)
                }

            }

            3 -> {
                val holder = primary as OnceProvider
                val supplier = secondary as Supplier
                // provider must still be NONE, so a second call throws.
                if(holder.provider !== OnceProvider.NONE) {
                    throw IllegalStateException("provide() can be called only once.")
                }

                // Under the holder's lock, the waiting handler is taken out, the slot is cleared
                // and the supplier is installed, all in one step.
                val handler = synchronized(holder) {
                    val waiting = holder.pendingHandler
                    holder.pendingHandler = null
                    holder.provider = supplier
                    waiting
                }

                // A waiting handler is handed the supplier outside the lock.
                handler?.handle(supplier)
            }

            4 -> {
                val providerSet = primary as LazyProviderSet
                val supplier = secondary as Supplier
                synchronized(providerSet) {
                    // A null values list means values are not built yet. In that case the supplier
                    // is queued without being called. Once the list exists, the supplier is called
                    // at once and its value is added, under the same lock.
                    if(providerSet.values == null) {
                        providerSet.pending.add(supplier)
                    }

                    else {
                        providerSet.values!!.add(supplier.get())
                    }

                }
            }

            5 -> {
                val threadTask = primary as ThreadTask
                val delegateRunnable = secondary as Runnable
                // The thread priority and StrictMode policy are applied to the current thread
                // before the delegate runs. They are not restored afterwards, so they stay on this
                // thread for any later work.
                android.os.Process.setThreadPriority(threadTask.priority)
                val threadPolicy = threadTask.threadPolicy
                if(threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy)
                }

                delegateRunnable.run()
            }

            6 -> {
                val task = primary as Callable<*>
                val completer = secondary as ProfileMigrator
                try {
                    val value = task.call()
                    val future = completer.target as FutureValue
                    // A null result is stored as NULL_VALUE because null is the "unset" value the
                    // compare-and-set expects. Storing null would leave the future looking
                    // incomplete.
                    val stored = value ?: FutureHelper.NULL_VALUE
                    // Only the first value to be stored wins. If the future already holds
                    // something, the swap fails and complete is not called a second time.
                    if(FutureHelper.ATOMIC.compareAndSetValue(future, null, stored)) {
                        FutureHelper.complete(future)
                    }
                }

                catch(e: Exception) {
                    // Exceptions from call, or from completing the future, are passed to fail.
                    // Errors are not caught here.
                    completer.fail(e)
                }
            }

            7 -> {
                val manager = primary as PingProbeManager
                val probe = secondary as ProbeRequest
                // A request is finished as "cancelled" only if it is the same object still pending
                // under its id. If the id now maps to a different request or to nothing, nothing
                // happens.
                if(manager.pending[probe.id] === probe) {
                    manager.finish(probe.id, "cancelled")
                }

            }

            8 -> {
                val sink = primary as EventSink
                sink.accept(secondary as LayoutEvent)
            }

            9 -> {
                val rescue = primary as MainActivityRescue
                val urls = secondary as List<*>
                val syncer = rescue.source.target as RescueSyncer
                // ClearHosts is submitted first, so the host list is rebuilt only from these urls.
                // If the clear fails, the loop still runs.
                runCatching {
                    syncer.submit(ClearHosts)
                }

                (urls as List<String>).forEach { url ->
                    rescue.resolver.resolve(url)?.let { resolved ->
                        val parsed = UrlUtils.parse(resolved.trim())
                        val host = if(parsed != null && UrlUtils.schemeOf(parsed.scheme) == "https") {
                            HostNormalizer.normalize(parsed.host)

                        }

                        else {
                            null
                        }

                        if(host != null) {
                            // Each host is submitted on its own, so one failing submission does
                            // not stop the rest.
                            runCatching { syncer.submit(HostEntry(host)) }

                        }

                    }
                }

            }

            10 -> {
                val move = primary as SubscriptionMove
                val request = secondary as NetworkChangeEvent
                // pendingTask is cleared first, so this run no longer counts as scheduled, even
                // when stopped makes it do nothing.
                move.pendingTask = null
                if(!move.stopped) {
                    // A null plan gives a null decision, which only schedules the next check.
                    val switchPlan = move.plan()
                    val monitor = move.monitor as PhoneNetworkMonitor
                    val nowMs = ((move.clock as Clock).now() as Number).toLong()
                    val state = monitor.state as MultiFunction
                    val current = request.type
                    val decision = switchPlan?.let { plan ->
                        val notedType = state.type as NetworkType?
                        val notedAt = (state.notedAt as Long?)?.let { noted ->
                            val consideredSince = max(0L, request.settleMs)
                            consideredSince + noted

                        }

                        // the noted type counts only once it has settled
                        val stableType = if(notedType != null && notedAt != null && nowMs >= notedAt) notedType else null
                        // A decision is made only when the settled type is the same object as the
                        // event's type. Any mismatch returns null and the check is rescheduled.
                        if(stableType !== current) {
                            return@let null
                        }

                        val planned = plan.decide(monitor.key as String, current)
                        // notified is reset so that code 2 fires the change callback on the next
                        // report, even for an unchanged type.
                        monitor.notified = false
                        when(planned) {
                            is IdleState -> null

                            is AskPlan -> {
                                // An ask is issued only once per noted time. If the recorded ask
                                // mark already equals notedAt, null is returned. Otherwise notedAt
                                // is recorded and the plan is returned.
                                synchronized(askMarks) {
                                    if(askMarks.containsKey(monitor) && askMarks[monitor] == state.notedAt) null else {
                                        askMarks[monitor] = state.notedAt
                                        planned
                                    }
                                }

                            }

                            is SwitchToEntry -> {
                                // A switch is issued only once per noted time, tracked through
                                // switchMark. It also records current as lastType, so code 2
                                // compares later reports against this type.
                                if(monitor.switchMark == state.notedAt) null else {
                                    monitor.switchMark = state.notedAt
                                    monitor.lastType = current
                                    planned
                                }

                            }

                            else -> throw NoWhenBranchMatchedException()
                        }

                    }

                    // A null decision covers several cases: no plan, an unsettled or different
                    // type, IdleState, or a repeat for the same noted time. All of them just
                    // schedule the next check.
                    if(decision == null) {
                        move.scheduleNext()
                    }

                    else if(switchPlan != null) {
                        // The server being left is sent as the FROM key next to the target entry's
                        // LINK key, so the receiver gets both ends of the switch.
                        val currentKey = move.serverKey as String
                        val appCtx = move.context as Context
                        when(decision) {
                            is IdleState -> {
                            }

                            is AskPlan -> {
                                Log.i("DodoNetworkSwitch",
                                        "network changed to ${current.label()}: asking to change the server")
                                // If textFor returns null for an ask, no notification is posted at
                                // all.
                                val text = switchPlan.textFor(decision, current)
                                val texts = switchPlan.texts
                                if(text != null) {
                                    val linkKey = decision.entry.key
                                    // Two intents are built. The broadcast to
                                    // NetworkSwitchReceiver performs the switch from the
                                    // notification's action button. The activity intent, which
                                    // also carries the question text, opens the app on tap.
                                    val askIntent = Intent(appCtx, NetworkSwitchReceiver::class.java).apply {
                                        action = "app.dodo.dalnetro.action.NETWORK_SWITCH"
                                        putExtra("app.dodo.dalnetro.extra.NETWORK_LINK_KEY", linkKey)
                                        putExtra("app.dodo.dalnetro.extra.NETWORK_FROM_KEY", currentKey)

                                    }

                                    val open = Intent(appCtx, MainActivity::class.java).apply {
                                        action = "app.dodo.dalnetro.action.NETWORK_QUESTION"
                                        // NEW_TASK is required to start an activity from a
                                        // non-activity context. SINGLE_TOP delivers the intent to
                                        // an existing top instance instead of stacking a new one.
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                        putExtra("app.dodo.dalnetro.extra.NETWORK_LINK_KEY", linkKey)
                                        putExtra("app.dodo.dalnetro.extra.NETWORK_FROM_KEY", currentKey)
                                        putExtra("app.dodo.dalnetro.extra.NETWORK_TEXT", text)

                                    }

                                    // The channel check runs here too, so the question can be
                                    // posted even if no earlier notice created the channel.
                                    if(Build.VERSION.SDK_INT >= 26) {
                                        val mgr = appCtx.getSystemService(NotificationManager::class.java)
                                        if(mgr != null) {
                                            if(NotificationChannels.find(mgr) == null) {
                                                runCatching {
                                                    NotificationChannels.prepare()

                                                    val channel = NotificationChannels.create().apply { NotificationChannels.configure(this) }
                                                    mgr.createNotificationChannel(channel)

                                                }
                                            }

                                        }

                                    }

                                    val b = NotificationCompat.Builder(appCtx, "dodo_app_updates").apply {
                                        setSmallIcon(2131165299)
                                        setContentTitle(texts.title)
                                        setContentText(text)
                                        setStyle(NotificationCompat.BigTextStyle().bigText(text))
                                        setAutoCancel(true)
                                        setPriority(1)
                                        // The tap action and the button share a request code. This
                                        // is fine because an activity PendingIntent and a
                                        // broadcast PendingIntent never match each other.
                                        // UPDATE_CURRENT refreshes the extras for each new
                                        // question.
                                        setContentIntent(PendingIntent.getActivity(appCtx, 13684967, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                                        addAction(NotificationCompat.Action(0, texts.actionLabel,
                                                PendingIntent.getBroadcast(appCtx, 13684967, askIntent,
                                                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)))
                                    }

                                    val notification = b.build()
                                    try {
                                        // The same tag and id as code 1 are used, so the newest
                                        // notice or question replaces the previous one.
                                        NotificationManagerCompat.from(appCtx).notify("dodo.network-switch", 13684967, notification)
                                    }

                                    catch(ignored: SecurityException) {
                                        Log.i("DodoNetworkSwitch",
                                                "network question not shown: notifications are off")
                                    }

                                }

                            }

                            is SwitchToEntry -> {
                                // A switch decision acts without asking: it sends the broadcast
                                // directly. Its text is computed here too, even though no
                                // notification is shown.
                                Log.i("DodoNetworkSwitch",
                                        "network changed to ${current.label()}: changing the server")
                                val intent = Intent(appCtx, NetworkSwitchReceiver::class.java).apply {
                                    action = "app.dodo.dalnetro.action.NETWORK_SWITCH"
                                    putExtra("app.dodo.dalnetro.extra.NETWORK_LINK_KEY", decision.entry.key)
                                    putExtra("app.dodo.dalnetro.extra.NETWORK_FROM_KEY", currentKey)
                                    putExtra("app.dodo.dalnetro.extra.NETWORK_TEXT", switchPlan.textFor(decision, current))

                                }

                                // Sending is attempted once. On failure, only the exception's
                                // class name is logged.
                                runCatching { appCtx.sendBroadcast(intent) }
                                        .onFailure {
                                            Log.w("DodoNetworkSwitch",
                                                    "switch not requested: ${it.javaClass.simpleName}")

                                        }

                            }

                            else -> throw NoWhenBranchMatchedException()
                        }

                    }

                }

            }

            11 -> {
                val activity = primary as androidx.activity.q
                val owner = secondary as androidx.activity.J_2
                activity.c.a(androidx.activity.h_2(owner, activity))
            }

            12 -> {
                val capture = primary as androidx.compose.ui.contentcapture.e_2
                ContentCaptureHelper.applyResponses(capture, secondary as LongSparseArray<*>)
            }

            13 -> {
                val item = primary as SubscriptionItem
                val activity2 = secondary as MainActivity
                // The server ids are collected once and used both to stop the VPN and to remove
                // the stored servers.
                val serverIds = item.servers.map { it.id }.toSet()
                runCatching {
                    // Any active VPN for this subscription is stopped before its servers are
                    // removed. The returned value is discarded.
                    VpnToggle.stopIfActive(activity2, item.id, serverIds)

                }

                        .getOrDefault(0L)


                // The geo roots and the related flag are read before anything is removed, so
                // cleanup can still see what existed. If the flag lookup fails, it defaults to
                // false, which skips geo cleanup and order pruning.
                val geoRootsBefore = GeoDataUtil.collectRoots(activity2, item.id)
                val declaredRelated = runCatching { activity2.linkStore().isRelated(item.id) }.getOrDefault(false)
                runCatching {
                    val vpnToggle = VpnToggle
                    val appCtxForService = activity2.applicationContext
                    // removeServers returns a count. The VPN service is refreshed only when that
                    // count is above 0.
                    val wasRunning = VpnConfigStore.removeServers(appCtxForService, item.id,
                            serverIds, true) > 0L
                    if(wasRunning) {
                        vpnToggle.refresh(activity2.applicationContext)
                    }

                }


                if(declaredRelated) {
                    runCatching { GeoDataUtil.cleanup(activity2, item.id, geoRootsBefore) }

                }

                runCatching {
                    val mgr = BlockManager.getInstance(activity2)
                    val selection = activity2.linkStore().activeIds()
                    runCatching {
                        val registry = mgr.registry
                        // The blocked flag and the disabled state are written between beginEdit
                        // and commitEdit, and the state map is changed only under registry.lock.
                        // The inner runCatching lets the two syncs run even if the edit fails.
                        registry.beginEdit()
                        registry.setBlocked(item.id, true)
                        synchronized(registry.lock) {
                            registry.states.put(item.id, EntryState.disabled)
                        }
                        registry.commitEdit()
                    }
                    // Both the blocked and allowed sets are synced against the active ids that
                    // were read before the edit.
                    mgr.syncBlocked(selection, false)
                    mgr.syncAllowed(selection, false)
                }


                runCatching {
                    val urlTask = UrlActionTask(activity2, item.id, 0)
                    // The URL action is handed to the shared executor, so this job does not wait
                    // for it.
                    RemoteNotificationManager.executor.execute(ActionRunner3(urlTask, 3))
                }


                if(declaredRelated) {
                    runCatching {
                        val prefs = FlutterPrefs(activity2, 0)
                        val storedOrder = ServerOrderReader(prefs).read()
                        // The stored order is rewritten only when it contains the id. For example,
                        // [a, b, c] with b removed becomes [a, c].
                        if(item.id in storedOrder) {
                            val reduced = storedOrder - item.id
                            prefs.edit(PrefsUpdate(reduced, 3))

                        }

                    }


                }

                // The result is reported through MainActivityTask with code 1 on the UI thread,
                // passing whether related data was cleaned up.
                activity2.runOnUiThread(MainActivityTask(activity2, declaredRelated, 1))
            }

            14 -> {
                val activity = primary as MainActivity
                val url = secondary as Uri
                val ok = runCatching {
                    // A missing stream or an image that cannot be decoded returns false before
                    // anything is written to preferences.
                    val input = activity.contentResolver.openInputStream(url) ?: return@runCatching false
                    val source = input.use { BitmapFactory.decodeStream(it) } ?: return@runCatching false
                    // The longer side is scaled down to 512. For example, 2048x1024 gives a ratio
                    // of 0.25 and becomes 512x256. Images whose longer side is at most 512 are
                    // kept as they are. coerceAtLeast(1) avoids dividing by zero.
                    val max = max(source.width, source.height).coerceAtLeast(1).toFloat()
                    val ratio = 512.0f / max
                    val bitmap = if(ratio < 1.0f) {
                        Bitmap.createScaledBitmap(source,
                                (source.width * ratio).toInt(),
                                (source.height * ratio).toInt(),
                                true)
                    }

                    else {
                        source
                    }

                    val out = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 88, out)
                    // NO_WRAP produces a single line with no line breaks, so it can be stored as
                    // one string value.
                    val base64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
                    val editor = activity.getSharedPreferences("FlutterSharedPreferences",
                            Context.MODE_PRIVATE).edit()

                    // The keys carry the "flutter." prefix used by entries in the
                    // FlutterSharedPreferences file.
                    val key = "flutter." + "custom_avatar_base64"
                    if(base64 == null) {
                        editor.remove(key)
                    }

                    else {
                        editor.putString(key, base64)
                    }

                    // The selected avatar is switched to custom_photo in the same editor, so both
                    // values are applied together.
                    editor.putString("flutter." + "selected_avatar_id",
                            "custom_photo")
                    editor.apply()
                    // The cached custom_photo entry is evicted under the cache's lock, so it is
                    // not served with the old image.
                    synchronized(AvatarResources.cache) {
                        AvatarResources.cache.remove("custom_photo")
                    }

                    true
                }

                        .getOrDefault(false)


                // Success or failure is reported on the UI thread through MainActivityTask with
                // code 3.
                activity.runOnUiThread(MainActivityTask(activity, ok, 3))
            }

            15 -> {
                val candidates = primary as List<*>
                val activity2 = secondary as MainActivity
                (candidates as Iterable<String>).forEach { candidate ->
                    activity2.addLink(candidate, null, false)
                }

            }

            16 -> {
                val activity = primary as MainActivity
                val offer = secondary as ProviderOffer
                // The offer is published into offerState, replacing any earlier offer.
                activity.offerState.value = offer
            }

            17 -> {
                val activity = primary as MainActivity
                val pairing = secondary as Pairing?
                activity.pairingState.value = pairing
                // The following call runs only when pairing becomes null and the notice flag is
                // not yet set.
                if(pairing == null && !activity.pairingNoticeShown) {
                    androidx.compose.runtime.u.j(activity, "getString(...)", 2131689791)
                }

                // The flag is true exactly while pairing is null and false once a pairing arrives.
                // For example, the sequence null, null, P, null triggers the call on the first and
                // fourth updates.
                activity.pairingNoticeShown = (if(pairing == null) 1 else 0) != 0
            }

            18 -> {
                val activity = primary as MainActivity
                val parsed = secondary as Resolved
                // The lists are refreshed before probing. Probes for the parsed links then run on
                // ioExecutor, not on this thread.
                activity.refreshLists()
                activity.ioExecutor.execute(ProbeRunnable(activity, null,
                        parsed.links, 9))
                if(parsed.showHome) {
                    activity.openHome()
                }

                // After 80 ms, MainActivityRunnable with code 10 is posted on the window's decor
                // view.
                activity.window.decorView.postDelayed(MainActivityRunnable(10,
                        activity), 80L)
            }

            19 -> {
                val activity = primary as MainActivity
                val task = secondary as RescuePresentation
                val assistant = activity.assistant()
                // Nothing happens when the assistant is disabled. Otherwise its state is reset,
                // then the task and preset are set. It is shown or refreshed depending on whether
                // it is visible, and navigation goes to HOME.
                if(assistant.enabled) {
                    assistant.reset()
                    assistant.pending = null
                    assistant.task = task
                    assistant.preset = ContentPreset.PRESET_B
                    if(!assistant.visible) {
                        assistant.show()
                    }

                    else {
                        assistant.refresh()
                    }

                    activity.navigate(HomeRoute.HOME)
                }

            }

            20 -> {
                val activity = primary as MainActivity
                val parsed = secondary as Tagged
                val pendingLinks = activity.pendingLinks
                // The link is removed from pendingLinks before refreshLists runs. It is then
                // probed on its own, wrapped by GeoUtils.wrap.
                pendingLinks.remove(parsed.link)
                activity.refreshLists()
                activity.ioExecutor.execute(ProbeRunnable(activity, null,
                        GeoUtils.wrap(parsed.link), 9))
                if(parsed.showHome) {
                    activity.openHome()
                }

            }

            21 -> {
                val activity = primary as MainActivity
                val callback = secondary as NetworkChangeCallback
                // The callback runs only if the activity is still alive and this exact callback is
                // still the pending one. A callback that has been replaced is ignored.
                if(!activity.isFinishing && !activity.isDestroyed && activity.pendingCallback === callback) {
                    activity.onCallbackDue()
                }

            }

            22 -> {
                val geoCache = primary as GeoCache
                geoCache.refresh(null, secondary as String)
            }

            23 -> {
                val geoCache = primary as GeoCache
                val ctx = secondary as Context
                // If listing the ids fails, the result is an empty list and the loop does nothing.
                val result = runCatching { GeoDataUtil.listIds(ctx) }

                        .getOrDefault(emptyList())


                for(serverId in result) {
                    // running is checked before each id, so stopping the cache ends the loop at
                    // the next id.
                    if(!geoCache.running) {
                        break
                    }

                    // A failed update for one server is ignored, and the loop moves on to the next
                    // server.
                    runCatching { GeoDataUtil.update(ctx, serverId) }


                }

            }

            24 -> {
                val slot = primary as ComposeSlot
                val parent = secondary as androidx.compose.runtime.l0_2
                val index = slot.groupIndex
                (parent as s0_2).i(index)
            }

            25 -> {
                val holder = primary as TypefaceHolder
                holder.onLoaded(secondary as Typeface)
            }

            26 -> {
                val consumer = primary as IntentConsumer
                consumer.accept(secondary as Intent)
            }

            27 -> {
                val supplier = primary as ResultSupplier
                val handler = secondary as ResultCallback
                try {
                    // An exception from compute, or from setResult itself, is passed to setError.
                    handler.setResult(supplier.compute())
                }

                catch(e: Exception) {
                    handler.setError(e)
                }

            }

            else -> {
                val service = primary as JobInfoSchedulerService
                val params = secondary as JobParameters
                // Passing false to jobFinished tells the scheduler that the job does not need to
                // be rescheduled.
                service.jobFinished(params, false)
            }

        }

    }

}
