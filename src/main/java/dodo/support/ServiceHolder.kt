/*
 * Stores two untyped references, primary and secondary, chosen by an integer kind that the
 * constructor fixes, and each method casts them to the types its role needs. Kind 1 instances are
 * polynomials over a ModulusField, with coefficients stored highest degree first; add, subtract,
 * multiply and evaluateAt build new instances through the trimming constructor. Kind 3 walks a
 * BitGrid to measure colour runs and search for an alignment mark, and kind 0 keeps a column of
 * row entries. Kinds 28 and 29 hold a cross-process file lock and a persisted installation record,
 * and other kinds cover cached preferences, notifications, text boundaries, layout-node queues and
 * save/restore callbacks. Calling a method on an instance of the wrong kind fails with
 * ClassCastException at the first slot cast.
 */
package dodo.support

import actions.ActionRunner3
import actions.GeoDataManager
import actions.NonceGuard
import actions.NotificationFilter
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.util.Log
import android.view.View
import androidx.collection.I_2
import androidx.collection.J_2
import androidx.collection.O_2
import androidx.compose.foundation.lazy.layout.M_2
import androidx.compose.material3.z_2
import androidx.compose.runtime.k0
import androidx.compose.runtime.saveable.p_2
import androidx.compose.runtime.v0_2
import androidx.compose.ui.graphics.A_2
import androidx.compose.ui.graphics.G_2
import androidx.compose.ui.input.pointer.x_2
import androidx.compose.ui.layout.o0_2
import androidx.compose.ui.layout.p0_2
import androidx.compose.ui.node.F_2
import androidx.compose.ui.node.L_2
import androidx.compose.ui.node.P0_2
import androidx.compose.ui.node.i_2
import androidx.compose.ui.node.q
import androidx.compose.ui.node.t
import androidx.compose.ui.platform.A0_2
import androidx.compose.ui.platform.W_2
import androidx.compose.ui.s
import app.dodo.dalnetro.geo.UiUtils
import app.json.CoreSession
import app.json.NamedThreadFactory
import app.json.ValueStore
import app.layout.ActionAdapter
import app.storage.FlutterPrefs
import app.storage.PrefsEditor
import app.subscription.SubscriptionProfiles
import app.vpn.NorroFenState2
import app.layout.DataParsers
import app.xray.config.KeptLinkInfo
import app.layout.SelectableComparator
import app.xray.config.SettingsWriter
import appcore.AppContextHolder
import callbacks.Callback0
import callbacks.Callback1
import callbacks.Callback2
import cloudmsg.MessagingClient
import cloudmsg.MessagingConnection
import cloudmsg.MessagingServiceProxy
import cloudmsg.ReplyBinder
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import counters.CountHolder
import detector.AlignmentFinder
import detector.AlignmentMark
import detector.ScanPoint
import grid.BitGrid
import installation.InstallationRecord
import kotlin.collections.m_2
import modulus.ModulusField
import notify.NotificationBuilder
import notify.NotificationPoster
import parcels.MessagingRequest
import ping2.MappingFunction
import remote.SequenceProvider
import scanner.ScanCallback
import scanning.NotFoundError
import scanning.PointCallback
import selection.ServerSelection
import seq.FilteredList
import seq.SequenceUtils
import sorting.OrderedSequence
import tasks.ResultSource
import text.segment.BoundaryFinder
import text.segment.BoundaryIterator
import wrappers.PackageWrappers
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.lang.ref.Reference
import java.lang.ref.ReferenceQueue
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.security.SecureRandom
import java.util.Base64
import java.util.Formatter
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject

/**
 * The implemented interfaces share one instance, so which overrides work depends on the kind. The
 * boundary methods need a CharSequence in primary and a BoundaryIterator in secondary, a and f
 * need the callbacks, b and g need an M_2 in primary, and c needs the float and int buffers of
 * kind 26.
 */
class ServiceHolder : SequenceProvider, BoundaryFinder, p0_2, p_2<Any?, Any>, A0_2 {

    /**
     * Selects which role this instance plays. Each constructor fixes the value
     * and decides what [primary] and [secondary] hold.
     */
    val kind: Int

    /**
     * First stored reference; its type depends on [kind].
     */
    var primary: Any?

    /**
     * Second stored reference; its type depends on [kind].
     */
    var secondary: Any?

    constructor(kind: Int, primary: Any?, secondary: Any?) {
        // Every other constructor either delegates here or sets the same three fields, so kind is
        // fixed once and never changes; only primary and secondary can be reassigned later.
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
    }

    /**
     * Sets only the kind; both references stay null.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
        this.primary = null
        this.secondary = null
    }

    /**
     * **kind 1** — polynomial over [modulus].
     *
     * Leading zero coefficients are stripped; an all-zero array becomes the
     * single coefficient 0.
     */
    constructor(modulus: ModulusField, coefficients: IntArray) {
        kind = 1
        // An empty array is rejected because isZero reads index 0 and getDegree would return -1,
        // so every polynomial has at least one coefficient.
        if (coefficients.isEmpty()) {
            throw IllegalArgumentException()
        }
        this.primary = modulus
        val length = coefficients.size
        var i = 1
        // Trimming runs only when there are two or more coefficients and the first is 0. For [0,
        // 0, 3, 5], i stops at 2 and the result is [3, 5]. For [0, 0, 0], i reaches 3, which
        // equals the length, so the result is [0].
        if (length > 1 && coefficients[0] == 0) {
            while (i < length && coefficients[i] == 0) {
                i++
            }
            if (i == length) {
                this.secondary = intArrayOf(0)
            } else {
                // Copying from index i makes the highest non-zero coefficient the first element,
                // and isZero, getDegree and getCoefficient all rely on that.
                val trimmed = IntArray(length - i)
                System.arraycopy(coefficients, i, trimmed, 0, trimmed.size)
                this.secondary = trimmed
            }
        } else {
            // The caller's array is stored without a copy, so the polynomial shares it with the
            // caller and changes made to it later show through here.
            this.secondary = coefficients
        }
    }

    /**
     * **kind 23** — keeps the [chain] node and holds [root] in a state object
     * read back by [getLayoutNode].
     */
    constructor(chain: L_2, root: androidx.compose.ui.layout.L_2) : this(23, null, null) {
        this.primary = chain
        // The root is read back through the state object's value on each getLayoutNode call, not
        // kept as a plain field.
        this.secondary = androidx.compose.runtime.b_2.q(root)
    }

    /**
     * **kind 12** — keeps the JSON object and the first list; the second list is not stored.
     */
    constructor(service: JSONObject, intent: ArrayList<*>, parameters: ArrayList<*>) : this(12, service, intent)

    /**
     * **kind 0** — column of entries for the rows of [keystore].
     *
     * Keeps a copy of [keystore] and an empty slot for every row from its first
     * to its last row.
     */
    constructor(keystore: ModulusField2) : this(
        0,
        ModulusField2(keystore),
        arrayOfNulls<ServiceServerMemory>(keystore.lastRow - keystore.firstRow + 1)
    )

    /**
     * **kind 4** — keeps the barcode view and its callback.
     */
    constructor(inputBytes: DecoratedBarcodeView, acknowledgmentHandle: ScanCallback) : this(4, acknowledgmentHandle, inputBytes)

    /**
     * **kind 3** — line measurements on the bit grid [acknowledgmentHandle].
     */
    constructor(acknowledgmentHandle: BitGrid) : this(3, acknowledgmentHandle, null)

    /**
     * **kind 29** — persisted installation store of [context].
     * The installation file is resolved lazily into [primary].
     */
    constructor(context: AppContextHolder) : this(29, null, context)

    /**
     * **kind 26** — matrix buffer [pollIntervalMs] plus a two-element location buffer.
     */
    constructor(pollIntervalMs: FloatArray) : this(26, pollIntervalMs, IntArray(2))

    /**
     * Creates the containers that the given [kind] needs; any kind not listed
     * gets a single-thread scheduler and a main-thread handler.
     */
    constructor(kind: Int) : this(kind, null, null) {
        // The containers are created here so that callers of this constructor get fresh, empty
        // state per instance, and no two holders share a queue, counter or map.
        when (kind) {
            // Kind 8 starts with a cleared AtomicBoolean and an empty list.
            8 -> { primary = AtomicBoolean(false); secondary = ArrayList<Any?>() }
            // Kind 16 starts with two separate counters, both at 0.
            16 -> { primary = CountHolder(0); secondary = CountHolder(0) }
            19 -> { primary = O_2<Any?, Any?>(); secondary = O_2<Any?, Any?>() }
            22 -> { primary = x_2(1); secondary = x_2(1) }
            // The vector starts with a 16-slot backing array.
            25 -> { primary = androidx.compose.runtime.collection.e_2<L_2>(arrayOfNulls<L_2>(16)) }
            27 -> {
                primary = androidx.compose.runtime.collection.e_2<Reference<*>>(arrayOfNulls<Reference<*>>(16))
                secondary = ReferenceQueue<Any>()
            }
            else -> {
                // Every kind not listed above falls here, and notifyListener later posts to the
                // main-thread handler stored in secondary.
                primary = Executors.newSingleThreadScheduledExecutor(NamedThreadFactory(3))
                secondary = Handler(Looper.getMainLooper())
            }
        }
    }

    /**
     * **kind 15** — keeps [prefs] and the application context.
     */
    constructor(context: Context, prefs: FlutterPrefs) : this(15, prefs, context.applicationContext)

    /**
     * **kind 6** — keeps [holder] and the list; the JSON object is not stored.
     */
    constructor(holder: CoreSession, json: JSONObject?, secondary: ArrayList<*>) : this(6, holder, secondary)

    /**
     * **kind 17** — keeps [google_play_services_service] and a fresh per-key counter map.
     */
    constructor(google_play_services_service: M_2) : this(17, google_play_services_service, I_2<Any?>())

    /**
     * Maps a row ([rawPosition]) to an index of the entry array by subtracting
     * the first row of the range held in [primary].
     */
    fun toArrayIndex(rawPosition: Int): Int {
        // The entry array is sized lastRow - firstRow + 1, so rows inside the range map to 0
        // through size - 1. For example, with firstRow 10, row 13 gives index 3. A row outside the
        // range gives an index that the array access rejects.
        return rawPosition - (primary as ModulusField2).firstRow
    }

    /**
     * Persists [record] as JSON.
     *
     * Writes to a temporary file first, then renames it to the installation
     * file. JSON and I/O errors are ignored.
     */
    fun saveInstallation(record: InstallationRecord) {
        try {
            // The key names written here are the same ones readInstallation reads back, so
            // renaming one breaks loading of stored records.
            val json = JSONObject()
            json.put("Fid", record.fid)
            // The status is stored as the integer from z_2.b, and readInstallation turns it back
            // by indexing z_2.c(5).
            json.put("Status", z_2.b(record.status))
            json.put("AuthToken", record.authToken)
            json.put("RefreshToken", record.refreshToken)
            json.put("TokenCreationEpochInSecs", record.tokenCreationEpochInSecs)
            json.put("ExpiresInSecs", record.expiresInSecs)
            json.put("FisError", record.fisError)
            val holder = secondary as AppContextHolder
            // ensureActive is called before appContext is used, here and in getInstallationFile.
            holder.ensureActive()
            // The temporary file is created in the files directory, so the rename below moves it
            // into place as one step instead of rewriting the installation file in place.
            val tmpFile = File.createTempFile("PersistedInstallation", "tmp", holder.appContext.filesDir)
            // The stream is closed before the rename so that all written bytes are in the file
            // when it takes the installation file's name.
            try {
                FileOutputStream(tmpFile).use { fos ->
                    fos.write(json.toString().toByteArray(charset("UTF-8")))
                }
            } catch (e: IOException) {
                tmpFile.delete()
                throw e
            }
            // getInstallationFile may resolve or migrate the target on first use. The IOException
            // thrown on a failed rename is caught below, so a failed save ends silently.
            if (!tmpFile.renameTo(getInstallationFile())) {
                throw IOException("unable to rename the tmpfile to PersistedInstallation")
            }
        } catch (e: JSONException) {
        } catch (e: IOException) {
        }
    }

    /**
     * Returns false only when the node sets of both queues are empty.
     */
    fun hasPendingItems(): Boolean {
        val secondaryQueue = secondary as x_2
        val primaryQueue = primary as x_2
        // The negated AND means a single non-empty node set is enough to report pending work.
        return !((secondaryQueue.f as P0_2).isEmpty() && (primaryQueue.f as P0_2).isEmpty())
    }

    /**
     * True when the leading coefficient is 0, which only the zero polynomial has.
     */
    fun isZero(): Boolean {
        // This works only because the constructor strips leading zeros, so just an all-zero input
        // keeps 0 as its first coefficient.
        return (secondary as IntArray)[0] == 0
    }

    /**
     * Multiplies every coefficient by [scalar] in the modulus field.
     * 0 gives the field's zero polynomial, 1 gives this polynomial.
     */
    fun multiplyByScalar(scalar: Int): ServiceHolder {
        val sec = secondary as IntArray
        val mod = primary as ModulusField
        // The field's shared zero polynomial is returned instead of a new array.
        if (scalar == 0) return mod.zero
        // The same instance is returned, not a copy, so callers get back the very object they
        // called.
        if (scalar == 1) return this
        // Each coefficient is multiplied in the field, and the new instance goes through the
        // constructor again, which strips any leading zeros.
        val list = IntArray(sec.size) { i ->
            mod.multiply(sec[i], scalar)
        }
        return ServiceHolder(mod, list)
    }

    /**
     * Multiplies this polynomial by [ppb].
     */
    fun multiply(ppb: ServiceHolder): ServiceHolder {
        val mod1 = primary as ModulusField
        val mod2 = ppb.primary as ModulusField
        // Operands are combined only when their ModulusField objects are equal. add and subtract
        // use the same check and message.
        if (mod1 != mod2) throw IllegalArgumentException("ModulusPolys do not have same ModulusGF field")

        // Either factor being zero short-cuts to the shared zero polynomial, so the loop below
        // never runs on a [0] array.
        if (isZero() || ppb.isZero()) return mod1.zero

        val thisSec = secondary as IntArray
        val thisLen = thisSec.size
        val ppbSec = ppb.secondary as IntArray
        // Factors with m and n coefficients give m + n - 1 coefficients. For example, degree 2
        // times degree 1 is 3 + 2 - 1 = 4 coefficients, which is degree 3.
        val list = IntArray(thisLen + ppbSec.size - 1)
        for (i in 0 until thisLen) {
            val coeff = thisSec[i]
            for (j in ppbSec.indices) {
                // Both arrays are stored highest first, so the term at position i times the term
                // at position j lands at i + j from the top. Partial products are added into that
                // slot with the field's add.
                list[i + j] = mod1.add(list[i + j], mod1.multiply(coeff, ppbSec[j]))
            }
        }
        return ServiceHolder(mod1, list)
    }

    /**
     * Reads the cached ping value from the SharedPreferences in [primary],
     * falling back to the store in [secondary] and copying it over when found.
     */
    fun getCachedPing(): String? {
        val cache = secondary as FlutterPrefs
        val prefs = primary as SharedPreferences
        // The SharedPreferences value is read first and wins over the fallback store when both are
        // set.
        val mem = prefs.getString("dodo.android.ping.cache.v1", null)
        // When the preference already has a value and the fallback store still has an entry, the
        // store is edited through MappingFunction(3) before the preference value is returned.
        if (mem != null) {
            val file = cache.read("dodo.android.ping.cache.v1")
            if (file != null) cache.edit(MappingFunction(3))
            return mem
        }
        val file = cache.read("dodo.android.ping.cache.v1") ?: return null
        // commit runs synchronously and returns whether the write succeeded. Only then is the
        // fallback store edited through MappingFunction(4), so a failed commit leaves the stored
        // value in place for the next call, and the value is returned either way.
        if (prefs.edit().putString("dodo.android.ping.cache.v1", file).commit()) cache.edit(MappingFunction(4))
        return file
    }

    /**
     * Reads the installation file into an [InstallationRecord].
     *
     * A missing or unreadable file, or invalid JSON, is read as an empty object.
     */
    fun readInstallation(): InstallationRecord {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(16384)
        // Both I/O and JSON failures give an empty object, so a missing file reads the same as a
        // file with no keys.
        val json = try {
            FileInputStream(getInstallationFile()).use { fis ->
                var n: Int
                // read returns -1 at end of file, and any other count is appended from the 16 KiB
                // chunk before the next read.
                while (fis.read(chunk, 0, chunk.size).also { n = it } >= 0) {
                    buffer.write(chunk, 0, n)
                }
            }
            JSONObject(buffer.toString())
        } catch (e: IOException) {
            JSONObject()
        } catch (e: JSONException) {
            JSONObject()
        }
        // Status defaults to index 0 when the key is absent, and the value is looked up in the
        // table that z_2.c(5) returns.
        val status = z_2.c(5)[json.optInt("Status", 0)]
        // A decoded value of 0 is rejected with NullPointerException. This propagates to the
        // caller, because only IOException and JSONException are caught above.
        if (status == 0) {
            throw NullPointerException("Null registrationStatus")
        }
        // Missing string keys become null and missing times become 0.
        return InstallationRecord(
            json.optString("Fid", null),
            status,
            json.optString("AuthToken", null),
            json.optString("RefreshToken", null),
            json.optLong("ExpiresInSecs", 0L),
            json.optLong("TokenCreationEpochInSecs", 0L),
            json.optString("FisError", null)
        )
    }

    /**
     * Releases the file lock in [secondary] and closes the channel in [primary];
     * errors are logged and ignored.
     */
    fun releaseLock() {
        // The lock is released while its channel is still open, because releasing a FileLock after
        // its channel is closed throws ClosedChannelException.
        try {
            (secondary as FileLock).release()
            (primary as FileChannel).close()
        } catch (e: IOException) {
            // The IOException is logged and not rethrown, so callers always return normally from
            // releaseLock.
            Log.e("CrossProcessLock", "encountered error while releasing, ignoring", e)
        }
    }

    /**
     * Stores [link] for [subscriptionId] in the provider-service memory map,
     * or removes the entry when [link] is null. Writes only when the entry changes.
     */
    @Throws(JSONException::class)
    fun putSubscription(subscriptionId: String, link: KeptLinkInfo?) {
        // The read, change and write happen under DataParsers.LOCK, which getMemoryMap also takes,
        // so two updates in this process cannot lose each other's entries.
        synchronized(DataParsers.LOCK) {
            val existing = DataParsers.parseKeptLinks(
                (primary as ValueStore).read("dodo.provider-service.memory.v1") as String?
            )
            // The comparison uses KeptLinkInfo equality. Passing null for an absent id, or a link
            // equal to the stored one, leaves the stored text untouched.
            if (existing[subscriptionId] != link) {
                if (link == null) {
                    existing.remove(subscriptionId)
                } else {
                    existing[subscriptionId] = link
                }
                (secondary as SettingsWriter).write(
                    "dodo.provider-service.memory.v1",
                    DataParsers.serializeKeptLinks(existing)
                )
            }
        }
    }

    /**
     * Returns the provider-service memory map.
     */
    fun getMemoryMap(): LinkedHashMap<*, *> {
        // Takes the same lock as putSubscription, so a read never overlaps a write made through
        // this class.
        synchronized(DataParsers.LOCK) {
            val store = primary as ValueStore
            val json = store.read("dodo.provider-service.memory.v1") as String?
            return DataParsers.parseKeptLinks(json)
        }
    }

    /**
     * Shows a remote push notification that opens the app's launch activity
     * with the provider command, the allowed extras from [map], the message id
     * and the offer nonce.
     *
     * The offer nonce is created once (32 random bytes, URL-safe Base64) and
     * reused. The notification id is an FNV-1a hash of "remote:" plus the id.
     */
    fun showNotification(messageId: String, title: String, body: String, map: HashMap<String, String>) {
        val activity = secondary as Context
        val ctx = primary as GeoDataManager
        // The message id is sanitized first. If nothing is left, no notification is shown and
        // nothing is written.
        val id = SubscriptionProfiles.sanitize(messageId)
        if (id.length == 0) return
        // prepare runs before canNotify, so the permission check sees whatever state prepare sets
        // up.
        ctx.prepare()
        if (!ctx.canNotify()) return

        // Without a launch intent, the message is handed to notifyWithoutIntent and none of the
        // extras, nonce or pending intent below are built.
        val launchIntent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
        if (launchIntent == null) {
            ctx.notifyWithoutIntent(messageId, title, body)
            return
        }
        launchIntent.action = "app.dodo.dalnetro.PROVIDER_COMMAND"
        @Suppress("UNCHECKED_CAST")
        for (key in ActionRunner3.extraKeys as List<String>) {
            map[key]?.let { launchIntent.putExtra(key, it) }
        }
        // The sanitized id is stored, not the raw messageId.
        launchIntent.putExtra("google.message_id", id)
        val prefs = FlutterPrefs(activity, 0)
        // Locking on NonceGuard.INSTANCE stops two notifications built at the same time from each
        // creating and storing a different nonce.
        val nonce = synchronized(NonceGuard.INSTANCE) {
            var stored = prefs.read("dodo.provider-push.offer-nonce.v1")
            // 32 bytes in URL-safe Base64 without padding is always 43 characters (256 bits / 6
            // bits per character rounds up to 43). A stored value of any other length is treated
            // as absent and replaced.
            if (stored != null && stored.length != 43) {
                stored = null
            }
            if (stored == null) {
                val bytes = ByteArray(32)
                SecureRandom().nextBytes(bytes)
                stored = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
                val editor = prefs.preferences.edit()
                PrefsEditor(editor).put("dodo.provider-push.offer-nonce.v1", stored)
                // apply writes in the background, but the new value is returned at once and placed
                // in this intent.
                editor.apply()
            }
            stored
        }
        launchIntent.putExtra("app.dodo.dalnetro.offer-nonce", nonce)

        val key = "remote:$id"
        // Hashing uses 32-bit FNV-1a: each character is XORed in, then multiplied, then masked to
        // 32 bits. Long arithmetic keeps the product exact, because a 32-bit value times the
        // multiplier stays below 2^56.
        var hash = 2166136261L
        for (ch in key) {
            hash = (hash xor ch.code.toLong()) * 16777619L and 0xffffffffL
        }
        // Clearing bit 31 makes the id non-negative. The same message id always gives the same
        // notification id and pending-intent request code, so a repeated message replaces the
        // earlier one.
        val notificationId = (hash and 0x7fffffffL).toInt()
        // FLAG_UPDATE_CURRENT puts this intent's extras into an existing pending intent with the
        // same request code, and FLAG_IMMUTABLE stops receivers from changing it.
        val pendingIntent = PendingIntent.getActivity(
            activity,
            notificationId,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationBuilder(activity, "dodo_remote_push")
        builder.notification.icon = 2131165299
        // A title that sanitizes to empty falls back to a fixed app name.
        val sanitizedTitle = SubscriptionProfiles.sanitize(title).ifEmpty { "DoDo APP" }
        // Title and text both go through limitLength after sanitizing.
        builder.title = NotificationBuilder.limitLength(sanitizedTitle)
        builder.text = NotificationBuilder.limitLength(SubscriptionProfiles.sanitize(body))
        // Auto-cancel removes the notification once the user taps it.
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true)
        builder.priority = Notification.PRIORITY_HIGH
        builder.extraFlag = true
        builder.setDefaults(1)
        builder.category = "msg"
        builder.contentIntent = pendingIntent
        try {
            // The tag combines a fixed prefix with the id, and together with notificationId it
            // decides which posted notification is replaced. A SecurityException from posting is
            // dropped.
            NotificationPoster(activity).post("dodo-inbox:$id", notificationId, builder.build())
        } catch (e: SecurityException) {
        }
    }

    /**
     * Walks the line from ([fromX], [fromY]) to ([toX], [toY]) over the bit grid
     * in [primary] and returns the length of the first set/unset/set run,
     * or NaN if the line does not pass through all three.
     */
    fun measureLineSpan(
        fromX: Int,
        fromY: Int,
        toX: Int,
        toY: Int
    ): Float {
        val image = primary as BitGrid
        var startX = fromX
        var startY = fromY
        var endX = toX
        var endY = toY

        // For steep lines the axes are swapped, so the loop always steps one pixel along the
        // longer axis and touches every column of the line.
        val steep: Boolean = Math.abs(toY - fromY) > Math.abs(toX - fromX)
        if (steep) {
            startX = fromY; startY = fromX
            endX = toY; endY = toX
        }

        val dx = Math.abs(endX - startX)
        val dy = Math.abs(endY - startY)
        // This is Bresenham's line walk. The error starts at -dx/2 so the minor axis steps at the
        // half-way points, and it grows by dy per column and drops by dx on each minor step.
        var error = -dx / 2
        val signX = if (startX < endX) 1 else -1
        val signY = if (startY < endY) 1 else -1
        // The limit is one past the end point so the end pixel is visited too.
        val limitX = endX + signX

        var y = startY
        var state = 0
        var x = startX
        while (x != limitX) {
            val ptX = if (steep) y else x
            val ptY = if (steep) x else y
            // state counts colour changes. In state 0 the first unset pixel moves to 1, in state 1
            // the first set pixel moves to 2, and in state 2 the next unset pixel ends the walk.
            // The line must start on a set run for the span to mean set/unset/set.
            if ((state == 1) == image.isSet(ptX, ptY)) {
                if (state == 2) {
                    // The distance is taken in possibly swapped coordinates, which gives the same
                    // Euclidean distance because both points are swapped alike.
                    return UiUtils.distance(x, y, startX, startY)
                }
                state++
            }
            error += dy
            if (error > 0) {
                // The walk stops once the minor axis would step past the end row.
                if (y == endY) break
                y += signY
                error -= dx
            }
            x += signX
        }
        // Reaching the line end while still in the second set run counts the end point as the
        // boundary.
        if (state == 2) {
            return UiUtils.distance(limitX, endY, startX, startY)
        }
        // NaN means the line did not cross the runs. Callers treat NaN as a missing measurement,
        // not as zero.
        return Float.NaN
    }

    /**
     * Measures the run from ([fromX], [fromY]) towards ([toX], [toY]) and the
     * run in the opposite direction, the latter clipped to the grid bounds,
     * and adds them, counting the shared start pixel once.
     */
    fun measureEdgeDistance(
        fromX: Int,
        fromY: Int,
        toX: Int,
        toY: Int
    ): Float {
        val image = primary as BitGrid
        val primaryDir = measureLineSpan(fromX, fromY, toX, toY)
        // The mirror point lies the same distance on the other side of the start. For fromX 10 and
        // toX 30 it is -10.
        var projX = fromX - (toX - fromX)
        var otherY = 0

        val scaleX: Float
        if (projX < 0) {
            // The opposite vector is shortened so its x stays inside the grid. In the example, 10
            // / (10 - (-10)) = 0.5 and projX becomes 0.
            scaleX = fromX.toFloat() / (fromX - projX)
            projX = 0
        } else if (projX >= image.width) {
            scaleX = (image.width - 1 - fromX).toFloat() / (projX - fromX)
            projX = image.width - 1
        } else {
            scaleX = 1.0f
        }

        // y is scaled by the same factor as x, so the shortened mirror line keeps its direction.
        // With fromY 20 and toY 40, projY = 20 - 20 * 0.5 = 10.
        val projY = (fromY.toFloat() - (toY - fromY) * scaleX).toInt()
        val scaleY: Float
        // When projY leaves the grid, x is scaled once more by scaleY and y is clamped to the edge
        // row. A negative projY leaves otherY at 0.
        if (projY < 0) {
            scaleY = fromY.toFloat() / (fromY - projY)
        } else if (projY >= image.height) {
            scaleY = (image.height - 1 - fromY).toFloat() / (projY - fromY)
            otherY = image.height - 1
        } else {
            otherY = projY
            scaleY = 1.0f
        }

        // Continuing the example, scaleY is 1, so the end x is (0 - 10) * 1 + 10 = 0 and the
        // second walk runs from (10, 20) to (0, 10).
        val secondaryDir = measureLineSpan(
            fromX, fromY,
            ((projX - fromX) * scaleY + fromX).toInt(),
            otherY
        )

        // Both walks start on the same pixel, so one is taken off. A NaN from either walk makes
        // the sum NaN.
        return primaryDir + secondaryDir - 1.0f
    }

    /**
     * Subtracts [ppb] from this polynomial by adding its negation modulo 929.
     */
    fun subtract(ppb: ServiceHolder): ServiceHolder {
        val mod1 = primary as ModulusField
        val mod2 = ppb.primary as ModulusField
        if (mod1 != mod2) throw IllegalArgumentException("ModulusPolys do not have same ModulusGF field")

        // A zero subtrahend returns this instance unchanged.
        if (ppb.isZero()) return this

        val mod3 = ppb.primary as ModulusField
        // Despite its name, this array holds ppb's coefficients, which are negated below.
        val thisSec = ppb.secondary as IntArray
        val list = IntArray(thisSec.size)
        for (i in 0 until thisSec.size) {
            list[i] = thisSec[i]
            // Negation maps each value c to (929 - c) % 929. For example, 5 becomes 924, and 0
            // becomes 929 % 929 = 0, so zeros stay zero.
            list[i] = (929 - list[i]) % 929
        }
        // The negated copy goes through the constructor, so leading zeros are stripped before it
        // is added.
        val lp = ServiceHolder(mod3, list)
        return add(lp)
    }

    /**
     * Multiplies into [out] the transforms that map [view] into window
     * coordinates, starting from the root: scroll offsets, positions in the
     * parent (or in the window for the root) and the view's own matrix.
     */
    fun transformToWindow(view: View, out: FloatArray) {
        val matrix = primary as FloatArray

        val parent = view.parent
        if (parent is View) {
            // Ancestors are handled first, so their transforms are already multiplied into out
            // before this view's scroll and position are applied.
            transformToWindow(parent, out)
            val sx = -view.scrollX.toFloat()
            val sy = -view.scrollY.toFloat()
            G_2.d(matrix)
            G_2.f(matrix, sx, sy)
            W_2.n(out, matrix)
            val ox = view.left.toFloat()
            val oy = view.top.toFloat()
            G_2.d(matrix)
            G_2.f(matrix, ox, oy)
            W_2.n(out, matrix)
        } else {
            // Only the view without a View parent reads its window location, and it reuses the
            // two-element int buffer in secondary instead of allocating one.
            val loc = secondary as IntArray
            view.getLocationInWindow(loc)
            val sx = -view.scrollX.toFloat()
            val sy = -view.scrollY.toFloat()
            G_2.d(matrix)
            G_2.f(matrix, sx, sy)
            W_2.n(out, matrix)
            val ox = loc[0].toFloat()
            val oy = loc[1].toFloat()
            G_2.d(matrix)
            G_2.f(matrix, ox, oy)
            W_2.n(out, matrix)
        }

        // Apply view's internal transform matrix if present
        val viewTransform: Matrix = view.matrix
        // The view's own matrix is multiplied in last, and only when it is not the identity.
        if (!viewTransform.isIdentity) {
            A_2.y(viewTransform, matrix)
            W_2.n(out, matrix)
        }
    }

    /**
     * Removes the value stored for [key]. A removed value must be an empty
     * object list; anything else throws [ClassCastException].
     */
    fun validateMultiValue(key: k0) {
        @Suppress("UNCHECKED_CAST")
        val map = secondary as O_2<Any?, Any?>
        val field = map.g(key)
        if (field != null) {
            if (field !is J_2<*>) {
                throw ClassCastException()
            }
            val entry = field as androidx.collection.W_2<*>
            if (entry.b > 0) {
                throw ClassCastException()
            }
        }
    }

    /**
     * Stores the cached ping value in the SharedPreferences in [primary],
     * or removes it when [value] is null.
     */
    fun setCachedPing(value: String?) {
        // Unlike the commit in getCachedPing, this write goes through apply and does not report
        // whether it succeeded.
        val prefs = primary as SharedPreferences
        val editor = prefs.edit()
        if (value == null) {
            editor.remove("dodo.android.ping.cache.v1")
        } else {
            editor.putString("dodo.android.ping.cache.v1", value)
        }
        editor.apply()
    }

    /**
     * Saves [value] through the callback held in [primary].
     */
    override fun a(scope: androidx.compose.runtime.saveable.d_2, value: Any?): Any? {
        // Save is done through the callback in primary and restore through the one in secondary,
        // so both must be set for a kind used as a saver.
        return (primary as Callback2).invoke(scope, value)
    }

    /**
     * Sends a registration request over the cloud messaging service binder.
     *
     * The request in [secondary] gets the app's version code (0 if the package
     * is not found); replies go to a binder bound to the client in [primary]
     * and the result source [b_3].
     */
    override fun accept(b_2: Any?, b_3: Any?) {
        val service: MessagingClient = primary as MessagingClient
        val listener: ResultSource = b_3 as ResultSource
        val ic: com.google.android.gms.common.internal.a_2 = b_2 as MessagingConnection

        val manager = ReplyBinder(service, listener)
        val context: Context = service.context
        // If the package lookup throws NameNotFoundException, the version stays 0 and the request
        // is still sent.
        var versionCode = 0
        try {
            val wrapper = PackageWrappers.of(context)
            val packageName = context.packageName
            // The version code is read through the package wrapper's context, not through
            // service.context directly.
            versionCode = wrapper.context.packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
        }
        val callback: MessagingRequest = secondary as MessagingRequest
        callback.appVersion = versionCode
        val grpcClient: MessagingServiceProxy = ic.i() as MessagingServiceProxy

        val callOptions = com.google.android.gms.common.api.h_2(-1, -1, 0, true)
        val scanSettings = com.google.android.gms.common.api.g(callOptions, false)
        scanSettings.g = false
        val settingsFlag = scanSettings.g
        val finalSettings = com.google.android.gms.common.api.g(scanSettings.c, true)
        finalSettings.g = settingsFlag

        // The parcel follows the AIDL layout: the interface token, then the reply binder, then for
        // each parcelable a 1 marking it non-null followed by its contents.
        val request = Parcel.obtain()
        request.writeInterfaceToken("com.google.android.gms.cloudmessaging.internal.ICloudMessagingService")
        request.writeStrongBinder(manager)
        request.writeInt(1)
        callback.writeToParcel(request, 0)
        request.writeInt(1)
        finalSettings.writeToParcel(request, 0)
        val response = Parcel.obtain()
        try {
            // Flags 0 make this a blocking two-way call. readException rethrows any exception that
            // the remote side wrote into the reply.
            grpcClient.remote.transact(1, request, response, 0)
            response.readException()
        } finally {
            // Both parcels are recycled in finally, so they go back to the pool even when transact
            // or readException throws.
            request.recycle()
            response.recycle()
        }
    }

    /**
     * Counts the slots per key (keyed through [primary]); once a key has been
     * counted seven times, further slots with that key are removed from [slots].
     */
    override fun b(slots: o0_2) {
        @Suppress("UNCHECKED_CAST")
        val map = secondary as I_2<Any?>
        map.a()
        val excess = ArrayList<Any?>()
        for (element in slots) {
            val key = (primary as M_2).b(element)
            val index = map.d(key)
            val count = if (index >= 0) map.c[index] else 0
            // Counts run 1 to 7 per key. With eight slots sharing one key, the first seven are
            // counted and the eighth is removed.
            if (count == 7) {
                excess.add(element)
                continue
            }
            map.h(count + 1, key)
        }
        for (element in excess) {
            slots.remove(element)
        }
    }

    /**
     * Resets the matrix, then maps [view] through the full parent chain
     * into the window coordinate system.
     */
    override fun c(view: View, outMatrix: FloatArray) {
        G_2.d(outMatrix)
        transformToWindow(view, outMatrix)
    }

    /**
     * Returns the nearest boundary before [i] that is followed by a
     * non-whitespace character, or -1 if there is none.
     */
    override fun previousStartBoundary2(i: Int): Int {
        // preceding moves left one boundary at a time. Boundaries whose next character is
        // whitespace are skipped, so the result always starts a non-blank run.
        var previous = i
        while (true) {
            previous = (secondary as BoundaryIterator).preceding(previous)
            if (previous == -1) return -1
            // Indexing at previous is safe because preceding never returns the text length.
            if (!Character.isWhitespace((primary as CharSequence)[previous])) {
                return previous
            }
        }
    }

    /**
     * Returns the nearest boundary after [i] that is preceded by a
     * non-whitespace character, or -1 if there is none.
     */
    override fun nextEndBoundary2(i: Int): Int {
        var next = i
        while (true) {
            next = (secondary as BoundaryIterator).following(next)
            if (next == -1) return -1
            // Checking the character before the boundary makes the result end a non-blank run. For
            // "ab cd", with boundaries reported at 2, 3 and 5, starting from 0 returns 2.
            if (!Character.isWhitespace((primary as CharSequence)[next - 1])) {
                return next
            }
        }
    }

    /**
     * Restores [value] through the callback held in [secondary].
     */
    override fun f(value: Any): Any? {
        return (secondary as Callback1).invoke(value)
    }

    /**
     * Two items are compatible when [primary] gives them equal keys.
     */
    override fun g(first: Any?, second: Any?): Boolean {
        val service = primary as M_2
        // Equality of the keys from M_2.b decides compatibility, so two distinct items with the
        // same key count as compatible.
        return service.b(first) == service.b(second)
    }

    /**
     * Returns the nearest boundary after [i] that is followed by a
     * non-whitespace character, or -1 if there is none before the end of the text.
     */
    override fun nextStartBoundary2(i: Int): Int {
        var next = i
        val text = primary as CharSequence
        while (true) {
            next = (secondary as BoundaryIterator).following(next)
            // A boundary at the text length has no character after it, so it ends the search
            // instead of indexing past the end. For "ab cd" from 0, boundary 2 is whitespace and 3
            // is returned.
            if (next == -1 || next == text.length) return -1
            if (!Character.isWhitespace(text[next])) {
                return next
            }
        }
    }

    /**
     * Returns the nearest boundary before [i] that is preceded by a
     * non-whitespace character, or -1 if there is none after the start of the text.
     */
    override fun previousEndBoundary2(i: Int): Int {
        var previous = i
        while (true) {
            previous = (secondary as BoundaryIterator).preceding(previous)
            // A boundary at 0 has no character before it, so it ends the search instead of reading
            // index -1.
            if (previous == -1 || previous == 0) return -1
            if (!Character.isWhitespace((primary as CharSequence)[previous - 1])) {
                return previous
            }
        }
    }

    /**
     * Adds another polynomial [ppb] to this one.
     *
     * The leading coefficients of the longer polynomial are copied; the rest
     * are summed in the modulus field.
     */
    fun add(ppb: ServiceHolder): ServiceHolder {
        val mod1 = primary as ModulusField
        val mod2 = ppb.primary as ModulusField
        if (mod1 != mod2) throw IllegalArgumentException("ModulusPolys do not have same ModulusGF field")
        // A zero operand returns the other instance itself, not a copy.
        if (isZero()) return ppb
        if (ppb.isZero()) return this

        var result: IntArray
        var summand: IntArray
        val thisSec = secondary as IntArray
        val ppbSec = ppb.secondary as IntArray
        // The longer array is the base. With equal lengths, ppb's array is the base.
        if (thisSec.size > ppbSec.size) {
            result = thisSec
            summand = ppbSec
        } else {
            result = ppbSec
            summand = thisSec
        }
        val out = IntArray(result.size)
        // Arrays are highest first, so constant terms line up at the end. For lengths 5 and 3, the
        // offset is 2: out[0] and out[1] are copied, and out[2..4] are summand[0..2] added to
        // result[2..4].
        val offset = result.size - summand.size
        System.arraycopy(result, 0, out, 0, offset)
        for (i in offset until result.size) {
            out[i] = mod1.add(summand[i - offset], result[i])
        }
        // If the leading sums cancel to 0, the constructor strips them, so the degree can drop.
        return ServiceHolder(mod1, out)
    }

    /**
     * Adds [node] to both queues when [always] is set; otherwise adds it to the
     * queue in [secondary] only if the queue in [primary] does not hold it.
     */
    fun updateMembership(node: L_2, always: Boolean) {
        val dispatcher = secondary as x_2
        val childrenDispatcher = primary as x_2
        if (always) {
            childrenDispatcher.m(node)
            dispatcher.m(node)
        } else if (!(childrenDispatcher.f as P0_2).contains(node)) {
            dispatcher.m(node)
        }
    }

    /**
     * Measures the module size along the line between [from] and [to] in both
     * directions and averages the results; a NaN side is left out.
     */
    fun calculateDistance(
        from: ScanPoint,
        to: ScanPoint
    ): Float {
        // Coordinates are truncated toward zero when converted to ints.
        val fromX = from.x.toInt()
        val fromY = from.y.toInt()
        val toX = to.x.toInt()
        val toY = to.y.toInt()

        val dodo3D = measureEdgeDistance(fromX, fromY, toX, toY)
        // The second measurement walks from to back towards from, so both ends of the line
        // contribute.
        val transition3D = measureEdgeDistance(to.x.toInt(), toY, from.x.toInt(), fromY)

        // Each result is divided by 7 to give a per-module size, and with both valid the sum over
        // 14 is their mean divided by 7. For example, 70 and 84 give 154 / 14 = 11. If both are
        // NaN, NaN is returned.
        if (dodo3D.isNaN()) return transition3D / 7.0f
        if (transition3D.isNaN()) return dodo3D / 7.0f
        return (dodo3D + transition3D) / 14.0f
    }

    /**
     * Replaces the last server selection in FlutterSharedPreferences only if the
     * stored link equals [expectedLink] and the stored subscription id is empty
     * or equals [expectedSubscriptionId] (all compared trimmed).
     *
     * A blank [newLink] clears the selection. Returns whether the change was
     * committed; a mismatch returns false.
     */
    fun compareAndSetSelection(
        expectedLink: String?,
        expectedSubscriptionId: String?,
        newLink: String?,
        newSubscriptionId: String?
    ): Boolean {
        val context = secondary as Context
        val appCtx = context.applicationContext
        // The preferences are opened from the application context, so the same instance is used
        // whichever Context was stored.
        val prefs = appCtx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // The check and the write both happen under NorroFenState2.LOCK, so another caller
        // holding that lock cannot change the selection between them.
        synchronized(NorroFenState2.LOCK) {
            val currentLink = prefs.getString("flutter.last_server_link", null)?.trim() ?: ""
            val currentSub =
                prefs.getString("flutter.last_server_subscription_id", null)?.trim() ?: ""
            val normExpLink = expectedLink?.trim() ?: ""
            val normExpSub = expectedSubscriptionId?.trim() ?: ""

            // Null and blank expectations both normalize to "". For example, a stored link "a"
            // with no subscription matches any expected subscription, while a stored "s1" against
            // an expected "s2" is rejected.
            if (currentLink != normExpLink || (currentSub.isNotEmpty() && currentSub != normExpSub)) {
                // Only the presence of the stored values is logged, not their contents.
                Log.i(
                    "DoDoVpnIntent",
                    "selection_cas_rejected reason=selection_mismatch currentLinkPresent=${currentLink.isNotEmpty()} currentSubscriptionPresent=${currentSub.isNotEmpty()}"
                )
                return false
            }

            val editor = prefs.edit()
            // A null or blank new link removes both keys and resets the dependent selection state.
            if (newLink == null || newLink.isBlank()) {
                editor
                    .remove("flutter.last_server_link")
                    .remove("flutter.last_server_subscription_id")
                NorroFenState2.resetSelection(editor)
            } else {
                editor.putString("flutter.last_server_link", newLink)
                if (newSubscriptionId != null && !newSubscriptionId.isBlank()) {
                    editor.putString("flutter.last_server_subscription_id", newSubscriptionId)
                } else {
                    editor.remove("flutter.last_server_subscription_id")
                }
                // prefs still returns the old values here, because the editor has not been
                // committed yet. The dependent state is reset only when it does not already match
                // the new link and subscription.
                if (!NorroFenState2.matchesSelection(prefs, newLink, newSubscriptionId.orEmpty())) {
                    NorroFenState2.resetSelection(editor)
                }
            }

            // commit writes synchronously and runs while the lock is still held, so the returned
            // flag reflects this write.
            val committed = editor.commit()
            val cleared = newLink == null || newLink.isBlank()
            Log.i("DoDoVpnIntent", "selection_cas clear=$cleared committed=$committed")
            return committed
        }
    }

    /**
     * Returns the last server link and subscription id from the store in [primary].
     */
    fun getLastServerSelection(): ServerSelection {
        val prefs = primary as FlutterPrefs
        val link = prefs.read("last_server_link")
        val subscriptionId = prefs.read("last_server_subscription_id")
        return ServerSelection(link, subscriptionId)
    }

    /**
     * Posts [listener] to the handler in [secondary].
     */
    fun notifyListener(listener: Callback0) {
        (secondary as Handler).post(ActionAdapter(listener, 1))
    }

    /**
     * Returns at most 100 mapped entries built from the active status-bar
     * notifications that pass the filter, or an empty list on any error.
     */
    fun getActiveNotificationList(): List<*> {
        val activity = secondary as Context
        try {
            val applicationContext = activity.applicationContext
            val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notifications = m_2.M(manager.activeNotifications)
            val filter = NotificationFilter(applicationContext, 1)
            // Notifications are filtered, ordered with SelectableComparator, capped at 100 and
            // then mapped, so the cap applies after ordering.
            val filtered = FilteredList(notifications, true, filter)
            val order = SelectableComparator(1)
            return SequenceUtils.toList(
                SequenceUtils.map(
                    SequenceUtils.take(OrderedSequence(3, filtered, order), 100),
                    MappingFunction(5)
                )
            )
        } catch (ignored: Exception) {
            return emptyList<Any>()
        }
    }

    /**
     * Evaluates the polynomial at [i].
     *
     * 0 gives the constant term, 1 the sum of all coefficients; other values
     * use Horner's method.
     */
    fun evaluateAt(i: Int): Int {
        val mod = primary as ModulusField
        val sec = secondary as IntArray
        if (i == 0) {
            // The value at x = 0 is the last stored element, the constant term.
            return getCoefficient(0)
        }
        if (i == 1) {
            // At x = 1 every power is 1, so the value is the field sum of all coefficients.
            var result = 0
            for (coeff in sec) {
                result = mod.add(result, coeff)
            }
            return result
        }
        // Horner's method starts from the highest coefficient. For [2, 3, 4] at x = 5: 2, then 2 *
        // 5 + 3 = 13, then 13 * 5 + 4 = 69, with every step done in the field.
        var result = sec[0]
        for (j in 1 until sec.size) {
            result = mod.add(mod.multiply(i, result), sec[j])
        }
        return result
    }

    override fun toString(): String {
        when (kind) {
            0 -> {
                // Kind 0 prints one line per slot: the slot index, then the row and value, or
                // blanks for an empty slot.
                val retVal = Formatter()
                retVal.use { f ->
                    @Suppress("UNCHECKED_CAST")
                    val macKeyStore = secondary as Array<ServiceServerMemory?>
                    for (i in macKeyStore.indices) {
                        val serverMacKeyStore = macKeyStore[i]
                        if (serverMacKeyStore == null) {
                            f.format("%3d:    |   %n", i)
                        } else {
                            f.format(
                                "%3d: %3d|%3d%n", i, serverMacKeyStore.row, serverMacKeyStore.value
                            )
                        }
                    }
                    // The text is returned inside use, and the formatter is closed after its
                    // contents have been read.
                    return f.toString()
                }
            }
            1 -> {
                // Kind 1 prints the polynomial from the highest degree down. For [3, 0, 1, 5] the
                // result is "3x^3 + x + 5": the zero term is skipped and the coefficient 1 is left
                // out before x.
                val result = StringBuilder(8 * getDegree())
                for (degree in getDegree() downTo 0) {
                    var coefficient = getCoefficient(degree)
                    if (coefficient != 0) {
                        if (coefficient < 0) {
                            result.append(" - ")
                            coefficient = -coefficient
                        } else {
                            if (result.isNotEmpty()) {
                                result.append(" + ")
                            }
                        }
                        // A coefficient of 1 is printed only for the constant term.
                        if (degree == 0 || coefficient != 1) {
                            result.append(coefficient)
                        }
                        if (degree != 0) {
                            if (degree == 1) {
                                result.append('x')
                            } else {
                                result.append("x^")
                                result.append(degree)
                            }
                        }
                    }
                }
                return result.toString()
            }
            else -> {return super.toString()}
        }
    }

    /**
     * Searches the area around ([centerX], [centerY]), extending
     * [allowance] * [moduleSize] to each side, for an alignment mark.
     *
     * Rows are scanned outward from the middle row, counting set/unset/set runs;
     * each complete run is offered to the finder. If no row yields a confirmed
     * mark, the first candidate is returned.
     *
     * @throws NotFoundError if the area is too small or nothing was found.
     */
    @Throws(NotFoundError::class)
    fun findFinderPattern(
        moduleSize: Float,
        centerX: Int,
        centerY: Int,
        allowance: Float
    ): AlignmentMark {
        val stateCount = IntArray(3)
        val image = primary as BitGrid

        // The search area reaches allowance * moduleSize pixels on each side of the centre and is
        // clipped to the grid. For example, moduleSize 4 and allowance 5 give 20 pixels; centre x
        // 10 gives pollX 0 and a width of min(width - 1, 30) - 0.
        val poll = (allowance * moduleSize).toInt()
        val pollX = Math.max(0, centerX - poll)
        val scanX = Math.min(image.width - 1, centerX + poll) - pollX
        // Areas narrower or shorter than three modules are rejected before any row is scanned.
        if (scanX.toFloat() < 3 * moduleSize) {
            throw NotFoundError.shared
        }
        val pollY = Math.max(0, centerY - poll)
        val scanY = Math.min(image.height - 1, centerY + poll) - pollY
        if (scanY.toFloat() < 3 * moduleSize) {
            throw NotFoundError.shared
        }
        val grid = primary as BitGrid
        // The PointCallback in secondary may be null, and the finder receives it as given.
        val finder = AlignmentFinder(grid, pollX, pollY, scanX, scanY, moduleSize, secondary as PointCallback?)
        val width = finder.width
        val startX = finder.startX
        val endX = width + startX
        val height = finder.height
        val middleY = height / 2 + finder.startY

        for (step in 0 until height) {
            // Rows are visited outward from the middle: offsets 0, -1, +1, -2, +2 and so on, so
            // rows near the expected centre are tried first.
            val offset = if ((step and 1) == 0) (step + 1) / 2 else -((step + 1) / 2)
            val row = middleY + offset
            stateCount[0] = 0
            stateCount[1] = 0
            stateCount[2] = 0
            var j = startX
            var k = 0
            // Leading unset pixels are skipped, so counting begins on a set pixel and
            // stateCount[0] stays 0 for the first candidate in each row.
            while (j < endX && !grid.isSet(j, row)) {
                j++
            }
            while (j < endX) {
                if (grid.isSet(j, row)) {
                    // k is the run being counted: 0 and 2 are unset runs and 1 is the set run. A
                    // set pixel in run 1 lengthens it.
                    if (k == 1) {
                        stateCount[1]++
                    } else if (k == 2) {
                        // A set pixel after the trailing unset run completes an unset/set/unset
                        // triple, which is checked against the expected ratios before tryCenter is
                        // asked to confirm it.
                        if (finder.matchesRatios(stateCount)) {
                            val found = finder.tryCenter(row, j, stateCount)
                            if (found != null) {
                                return found
                            }
                        }
                        // The trailing unset run becomes the leading run of the next triple, and
                        // the current set pixel starts the new set run with a count of 1.
                        stateCount[0] = stateCount[2]
                        stateCount[1] = 1
                        stateCount[2] = 0
                        k = 1
                    } else {
                        k++
                        stateCount[k]++
                    }
                } else {
                    // An unset pixel ends the set run and moves to the trailing unset run. In
                    // other states it lengthens the current unset run.
                    if (k == 1) {
                        k++
                    }
                    stateCount[k]++
                }
                j++
            }
            // A triple that reaches the right edge of the area is checked once more, with endX as
            // its end column.
            if (finder.matchesRatios(stateCount)) {
                val found = finder.tryCenter(row, endX, stateCount)
                if (found != null) {
                    return found
                }
            }
        }

        // The first candidate is used only when no row gave a confirmed mark. With no candidates
        // at all, NotFoundError is thrown.
        val candidates = finder.candidates
        if (candidates.isEmpty()) {
            throw NotFoundError.shared
        }
        return candidates.get(0) as AlignmentMark
    }

    /**
     * Returns the entry for [row], or else the nearest non-null entry up to
     * 4 slots away, checking the lower slot before the upper one at each distance.
     */
    fun findNearestEntry(row: Int): ServiceServerMemory? {
        @Suppress("UNCHECKED_CAST")
        val misses = secondary as Array<ServiceServerMemory?>
        // row must lie within the held row range, otherwise this array access throws before any
        // neighbour is checked.
        var entry = misses[toArrayIndex(row)]
        if (entry != null) {
            return entry
        }
        // For index 10, slots are checked in the order 9, 11, 8, 12, 7, 13, 6, 14. The first
        // non-null slot wins, and if all are empty the result is null.
        for (i in 1 until 5) {
            val lower = toArrayIndex(row) - i
            if (lower >= 0 && misses[lower] != null) {
                entry = misses[lower]
                break
            }
            val upper = toArrayIndex(row) + i
            if (upper < misses.size && misses[upper] != null) {
                entry = misses[upper]
                break
            }
        }
        return entry
    }

    fun getCoefficient(degree: Int): Int {
        val coefficients = secondary as IntArray
        // Coefficients are stored highest first, so degree 0 is the last element. For [3, 0, 1,
        // 5], degree 0 gives 5 and degree 3 gives 3. A degree above getDegree gives a negative
        // index.
        return coefficients[coefficients.size - 1 - degree]
    }

    /**
     * Resolves the installation file in the no-backup directory, moving an
     * older copy from the files directory there when one exists.
     */
    fun getInstallationFile(): File {
        // Once resolved, the file is returned without taking the lock, and only the first
        // resolution runs inside synchronized.
        primary?.let { return it as File }
        synchronized(this) {
            if (primary == null) {
                // The file name includes persistenceKey, so each key gets its own installation
                // file.
                val installationFileName = ("PersistedInstallation."
                        + (secondary as AppContextHolder).persistenceKey()
                        + ".json")
                val context = (secondary as AppContextHolder)
                context.ensureActive()
                var installationFile = File(
                    context.appContext.noBackupFilesDir,
                    installationFileName
                )
                // primary is set to the no-backup path before any migration, so later calls return
                // that path whatever happens below.
                primary = installationFile
                if (!installationFile.exists()) {
                    val context = (secondary as AppContextHolder)
                    context.ensureActive()
                    installationFile = File(
                        context.appContext.filesDir,
                        installationFileName
                    )
                    if (installationFile.exists() && !installationFile.renameTo(primary as File)) {
                        Log.e(
                            "PersistedInstallation",
                            "Unable to move the file from back up to non back up directory",
                            IOException(
                                "Unable to move the file from back up to non back up directory"
                            )
                        )
                        // When the move fails, this call returns the files-directory copy, but
                        // primary already holds the no-backup path, which later calls return.
                        return installationFile
                    }
                }
            }
            return primary as File
        }
    }

    fun getDegree(): Int {
        // The zero polynomial [0] has degree 0, not -1.
        return (secondary as IntArray).size - 1
    }

    fun getLayoutNode(): androidx.compose.ui.layout.L_2 {
        // The current value of the state object is read on each call, so a new root stored there
        // is seen at once.
        return (secondary as v0_2<*>).value as androidx.compose.ui.layout.L_2
    }

    companion object {
        /**
         * For an idle, attached layout node, notifies every node in its chain
         * whose kind set has bit 0x100, then clears the node's flag and recurses
         * into its children.
         */
        @JvmStatic
        fun propagateNodeChanges(layoutNode: L_2) {
            val state = layoutNode.K.d
            // The chain is processed only for an idle, attached node that fails all three negated
            // checks. The flag reset and the visit of the children below run for every node either
            // way.
            if (state == F_2.Idle && !layoutNode.q() && !layoutNode.r() && !layoutNode.T && layoutNode.I()) {
                var node: s? = layoutNode.J.e
                // The head's h mask is tested once before walking the chain, and the walk below
                // ends early when a later node's h lacks 0x100.
                if ((node!!.h and 0x100) != 0) {
                    while (node != null) {
                        if ((node.g_2 and 0x100) != 0) {
                            var current: s? = node
                            // The stack is created only when a node has more than one matching
                            // child, so a single-child descent needs no allocation.
                            var stack: androidx.compose.runtime.collection.e_2<s>? = null
                            while (current != null) {
                                if (current is t) {
                                    current.m0(i_2.v(current, 256))
                                } else if ((current.g_2 and 0x100) != 0 && current is q) {
                                    var child: s? = current.t_2
                                    var count = 0
                                    // With exactly one matching child, the walk moves straight to
                                    // it. With more, the current node and every match are pushed,
                                    // and the loop continues from whatever is taken from the
                                    // stack.
                                    while (child != null) {
                                        if ((child.g_2 and 0x100) != 0) {
                                            count++
                                            if (count == 1) {
                                                current = child
                                            } else {
                                                if (stack == null) {
                                                    stack = androidx.compose.runtime.collection.e_2<s>(arrayOfNulls<s>(16))
                                                }
                                                if (current != null) {
                                                    stack.b(current)
                                                    current = null
                                                }
                                                stack.b(child)
                                            }
                                        }
                                        child = child.j
                                    }
                                    if (count == 1) {
                                        continue
                                    }
                                }
                                current = i_2.f(stack)
                            }
                        }
                        if ((node.h and 0x100) == 0) {
                            break
                        }
                        node = node.j
                    }
                }
            }
            // The flag is cleared on every visited node, including those that were skipped above.
            layoutNode.S = false
            val children = layoutNode.z()
            val content = children.c
            val size = children.g
            // Every child is visited recursively, so the whole subtree is handled in one call and
            // the recursion depth equals the tree's depth.
            for (i in 0 until size) {
                propagateNodeChanges(content[i] as L_2)
            }
        }

        /**
         * Opens "generatefid.lock" in the app's files directory and takes an
         * exclusive lock on it.
         *
         * Returns a holder of the channel and lock, or null after logging when
         * an I/O error, an [Error] or an [OverlappingFileLockException] occurs.
         */
        @JvmStatic
        fun acquireFileLock(context: Context): ServiceHolder? {
            var channel: FileChannel? = null
            var lock: FileLock? = null
            try {
                val file = File(context.filesDir, "generatefid.lock")
                // "rw" mode creates the lock file if it is missing.
                val opened = RandomAccessFile(file, "rw").channel
                channel = opened
                // lock blocks until this process holds an exclusive lock on the whole file.
                lock = opened.lock()
                // Kind 28 keeps the channel in primary and the lock in secondary, which is the
                // layout releaseLock expects.
                return ServiceHolder(28, channel, lock)
            } catch (e: Throwable) {
                // Only I/O failures, Errors and an overlapping lock already held in this JVM are
                // absorbed. Any other throwable propagates.
                if (e !is IOException && e !is Error && e !is OverlappingFileLockException) {
                    throw e
                }
                Log.e("CrossProcessLock", "encountered error while creating and acquiring the lock, ignoring", e)
                // Whatever was acquired before the failure is released or closed quietly, so a
                // failed attempt keeps neither the lock nor an open channel.
                lock?.let { try { it.release() } catch (ignored: IOException) {} }
                channel?.let { try { it.close() } catch (ignored: IOException) {} }
            }
            return null
        }

    }
}
