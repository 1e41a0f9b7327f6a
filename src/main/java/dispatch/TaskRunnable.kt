/*
 * Runs one of fifteen small jobs on whatever thread executes it, selected by the integer kind,
 * with up to three loosely typed slots that each branch casts back to the types it expects. Most
 * branches answer a platform channel call: they do the work, then post the reply through a handler
 * or the activity's UI thread so the answer is delivered there. Kinds 7 and 12 each post a fresh
 * TaskRunnable (kinds 8, 9 or 13) that delivers the reply only if the owning reader or channel has
 * not been disposed. Other kinds refresh an item view, schedule a transport event, load a font
 * provider, run an intent, update a playback queue tracker, time out a request, release an audio
 * track or read and clear a stored flag.
 */
package dispatch

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioTrack
import android.os.Handler
import android.support.v4.media.session.e_2
import android.util.Base64
import app.dodo.dalnetro.MainActivity
import arrays.ByteFill
import audio.AudioReleaser
import callbacks.ScheduleCallback
import calls.ChannelCall
import checks.FlagCallback
import checks.FlagStore
import collect.FrozenList
import collect.ListBuilder
import crypto.KeyDerivation
import encoding.LimbCodec
import errors.ErrorReply
import fontinit.BackgroundFontLoader
import fonts.FontRepoLoader
import fonts.LoadListener
import identity.IdentityChannel
import identity.ProviderSanitizer
import identity.Unhandled
import media.PeriodId
import media.SharedLambda
import messaging.IntentWorker
import model.TimelinePeriod
import org.json.JSONObject
import playback.PeriodQueue
import playback.PlayerEngine
import posting.PostedCall
import posting.RequestTracker
import probe.Probes
import replies.ChannelReply
import scheduling.EventScheduler
import signing.Signer
import store.EventStore
import subscription.SubscriptionError
import subscription.SubscriptionKeys
import subscription.SubscriptionReader
import support.Helpers
import target.ProbeTarget
import tasks.CompletionSource
import timeouts.DeferredTask
import timeouts.PendingRequest
import tracking.QueueTracker
import transport.TransportContext
import transport.TransportEvent
import update.StoreTask
import update.UpdateSupport
import updater.SuccessReply
import updater.UpdaterPlugin
import upload.UploadBackend
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.ThreadPoolExecutor

/** Runs one of several small deferred tasks, picked by [kind]. */
class TaskRunnable(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val kind: Int
) : Runnable {
    /** The kind-1 schedule callback; the other kinds leave it null. */
    private var callback: ScheduleCallback? = null

    /**
     * Scheduler, context and event reach kind 1 through the slots; the callback is kept apart and
     * told of the outcome.
     */
    constructor(
        scheduler: EventScheduler,
        context: TransportContext,
        callback: ScheduleCallback,
        event: TransportEvent
    ) : this(scheduler, context, event, 1) {
        // Kept outside the slots because all three slots already carry the scheduler, context and
        // event for kind 1.
        this.callback = callback
    }

    /**
     * The slots are filled as (reader, code, reply), so kind 9 reads the error code from the
     * second slot and the reply from the third, the reverse of kind 8.
     */
    constructor(subscriptionReader: SubscriptionReader, reply: ChannelReply, code: String) :
        this(subscriptionReader, code, reply, 9)

    /**
     * Any kind not matched below, including negative values and values above 14, falls to the flag
     * branch at the end.
     */
    override fun run() {
        when (kind) {
            // Stores the label on the bound state, caches the source's current item under its
            // position, then redraws the view.
            0 -> {
                val owner = first as ItemLoader
                val label = second as String
                val source = third as ItemSource
                val state = owner.binding.state as ItemState
                val view = state.view
                state.label = label
                val item = source.currentItem()
                // With no current item the cache is left alone and the dirty mark is not set, but
                // the view still refreshes.
                if (item != null) {
                    val cache = view.cache
                    val key = source.position()
                    cache.store.items.put(key, item)
                    view.dirty = true
                }
                view.refresh()
            }
            1 -> {
                val scheduler = first as EventScheduler
                val context = second as TransportContext
                val backendName = context.backendName
                val event = third as TransportEvent
                val logger = EventScheduler.LOGGER
                try {
                    // Both a missing backend and a thrown exception reach the callback as a
                    // non-null error; only a completed critical section reports null.
                    val backend = scheduler.backendRegistry.find(backendName)
                    if (backend == null) {
                        val message = "Transport backend '$backendName' is not registered"
                        logger.warning(message)
                        callback?.onSchedule(IllegalArgumentException(message))
                    } else {
                        // The event is decorated by the backend before it enters the store's
                        // critical section, so the section stores the decorated form.
                        val decorated = (backend as UploadBackend).decorate(event)
                        val guard = scheduler.guard
                        val section = SharedLambda(scheduler, context, decorated, 1)
                        (guard as EventStore).runCriticalSection(section)
                        callback?.onSchedule(null)
                    }
                } catch (exception: Exception) {
                    // A lookup or scheduling failure is logged and handed to the callback.
                    logger.warning("Error scheduling event " + exception.message)
                    callback?.onSchedule(exception)
                }
            }
            2 -> {
                val loader = first as BackgroundFontLoader
                val callback = second as e_2
                val executor = third as ThreadPoolExecutor
                try {
                    // A null font config throws here on purpose so that it takes the same failure
                    // path as any other error in this block.
                    val config = Helpers.createFontConfig(loader.context)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val repoLoader = config.repoLoader as FontRepoLoader
                    // The executor is set under the loader's lock, so the loader reads either the
                    // old executor or this one and never sees the assignment half-done.
                    synchronized(repoLoader.lock) {
                        repoLoader.executor = executor
                    }
                    config.repoLoader.load(LoadListener(callback, executor))
                } catch (throwable: Throwable) {
                    // On failure the callback learns of the error and the executor is shut down,
                    // since no load will use it.
                    callback.g0(throwable)
                    executor.shutdown()
                }
            }
            3 -> {
                val call = first as ChannelCall
                val reply = second as ChannelReply
                val probeTarget = third as ProbeTarget
                try {
                    // The server url is stored before the probe runs, so it stays set even when
                    // the measurement fails.
                    UpdateSupport.serverUrl = call.argument<String>("url")
                    reply.success(Probes.measure(probeTarget.address))
                } catch (exception: Exception) {
                    // Any failure, whether reading the argument or measuring, is still answered as
                    // success with -1 rather than as a channel error.
                    reply.success(-1)
                }
            }
            4 -> {
                val worker = first as IntentWorker
                val intent = second as Intent
                val completion = third as CompletionSource
                try {
                    // The finally block completes the source whether or not the intent handler
                    // throws, so waiters are released either way; an exception still propagates
                    // afterwards.
                    worker.handleIntent(intent)
                } finally {
                    completion.complete(null)
                }
            }
            5 -> {
                val call = first as ChannelCall
                val plugin = second as UpdaterPlugin
                // The work below runs on the current thread, and only the final reply is posted
                // through the plugin's handler.
                val handler = plugin.handler
                val context = plugin.context
                val reply = third as ChannelReply
                try {
                    var response: JSONObject? = null
                    // A method name other than install, rollback or status leaves the response
                    // null, and that null is still posted as the reply.
                    when (call.method) {
                        "install" -> {
                            val arguments = call.arguments as? Map<*, *>
                                ?: throw IllegalStateException("bad_args")
                            val stagingPath = arguments["stagingPath"] as? String
                                ?: throw IllegalStateException("bad_args")
                            val manifestJson = arguments["manifestJson"] as? String
                                ?: throw IllegalStateException("bad_args")
                            // Caps the path at 4096 characters and the manifest at 1048576 (2^20)
                            // characters; a longer input throws, is caught below and becomes an
                            // error reply.
                            require(stagingPath.length <= 4096 && manifestJson.length <= 1048576)
                            val file = File(stagingPath)
                            val manifest = JSONObject(manifestJson)
                            val bundleStore = UpdateSupport.storeFor(context)
                            // Installation runs through the bundle store's execute with the parsed
                            // manifest and the staging file, and its result, cast to JSONObject,
                            // is the reply.
                            response = bundleStore.execute(SharedLambda(bundleStore, manifest, file, 6)) as JSONObject?
                        }
                        "rollback" -> {
                            val bundleStore = UpdateSupport.storeFor(context)
                            response = bundleStore.execute(StoreTask(bundleStore, 3)) as JSONObject?
                        }
                        "status" -> {
                            val bundleStore = UpdateSupport.storeFor(context)
                            response = bundleStore.execute(StoreTask(bundleStore, 2)) as JSONObject?
                        }
                    }
                    // Parsing errors, bad arguments and store failures all skip this line and post
                    // an ErrorReply instead.
                    handler.post(PostedCall(response, reply, plugin))
                } catch (throwable: Throwable) {
                    handler.post(ErrorReply(reply, 1))
                }
            }
            6 -> {
                // The action runs on the current thread, and only its result or its exception is
                // handed to the UI thread.
                val action = first as () -> Any?
                val activity: Activity = second as MainActivity
                val reply = third as ChannelReply
                try {
                    val value = action()
                    activity.runOnUiThread(SuccessReply(reply, value))
                } catch (exception: Exception) {
                    activity.runOnUiThread(PostedCall(5, reply, exception))
                }
            }
            7 -> {
                val subscriptionReader = first as SubscriptionReader
                val handler = subscriptionReader.handler
                val call = second as ChannelCall
                val reply = third as ChannelReply
                try {
                    // Keys are read from the asset once and cached on the reader, so later calls
                    // skip the file and JSON parsing.
                    var keys = subscriptionReader.keys
                    if (keys == null) {
                        val stream = subscriptionReader.context.assets
                            .open("flutter_assets/assets/crypto/subscription-crypto-keys.private.json")
                        val text = BufferedReader(InputStreamReader(stream, Charsets.UTF_8), 8192).use { it.readText() }
                        keys = SubscriptionKeys(JSONObject(text))
                        subscriptionReader.keys = keys
                    }
                    // Any method other than decodeLink is treated as a byte decode; a missing link
                    // becomes an empty string and missing bytes become an empty array.
                    val decoded: Any? = if (call.method == "decodeLink") {
                        keys.decodeLink(call.argument<String>("link") ?: "")
                    } else {
                        keys.decodeBytes(call.argument<ByteArray>("bytes") ?: ByteArray(0))
                    }
                    // Success is handed to kind 8 on the reader's handler rather than answered
                    // here, so the disposal check runs on that thread.
                    handler.post(TaskRunnable(subscriptionReader, reply, decoded, 8))
                } catch (exception: Exception) {
                    // A SubscriptionError keeps its own code, and every other exception, including
                    // a JSON or asset failure, reports the code "decryption".
                    val code = (exception as? SubscriptionError)?.code ?: "decryption"
                    handler.post(TaskRunnable(subscriptionReader, reply, code))
                }
            }
            8 -> {
                val subscriptionReader = first as SubscriptionReader
                val reply = second as ChannelReply
                val value = third
                // A reader disposed before the posted reply runs drops the value silently.
                if (!subscriptionReader.disposed) {
                    reply.success(value)
                }
            }
            9 -> {
                val subscriptionReader = first as SubscriptionReader
                val reply = third as ChannelReply
                val code = second as String
                // As in kind 8, nothing is sent once the reader is disposed.
                if (!subscriptionReader.disposed) {
                    reply.error(code, "Protected subscription could not be read", null)
                }
            }
            10 -> {
                val tracker = first as RequestTracker
                val requestId = second as String
                val request = third as PendingRequest
                // Only time out the request if it is still the pending one for this id.
                if ((tracker.pending as LinkedHashMap<*, *>)[requestId] === request) {
                    // The request is moved to state 2 and failed with "timeout" before the tracker
                    // is flushed, so the flush sees the failure.
                    tracker.setState(requestId, 2)
                    tracker.fail(requestId, "timeout")
                    tracker.flush()
                }
            }
            11 -> {
                val periodQueue = first as PeriodQueue
                val builder = second as ListBuilder
                val readingPeriod = third as PeriodId?
                val hub = periodQueue.analytics
                // The built list is copied into a frozen queue, and its first entry becomes the
                // playing period.
                val periods = builder.build()
                val tracker = hub.queueTracker
                val player = hub.player
                tracker.queue = FrozenList.copyOf(periods)
                if (!periods.isEmpty()) {
                    tracker.playingPeriod = periods[0] as PeriodId
                    // The reading period is only required when the queue is non-empty; a null
                    // reading period with a non-empty list throws here.
                    tracker.readingPeriod = readingPeriod!!
                }
                // The current period is looked up only while none is set, so an existing one
                // survives queue rebuilds.
                if (tracker.currentPeriod == null) {
                    tracker.currentPeriod = QueueTracker.findCurrentPeriod(
                        player,
                        tracker.queue as FrozenList,
                        tracker.playingPeriod as PeriodId?,
                        tracker.period as TimelinePeriod
                    )
                }
                // Timelines are refreshed from the player's current timeline on every rebuild,
                // whether or not the queue is empty.
                tracker.updateTimelines((player as PlayerEngine).currentTimeline())
            }
            12 -> {
                val call = first as ChannelCall
                val channel = second as IdentityChannel
                val reply = third as ChannelReply
                try {
                    // Arguments that are not a map become null, so each method needing an argument
                    // then throws and ends in the error reply.
                    val arguments = call.arguments as? Map<*, *>
                    val result: Any? = when (call.method) {
                        "clearMarker" -> {
                            channel.store.clearMarker()
                            true
                        }
                        "readState" -> channel.store.readState()
                        "readMarker" -> channel.store.readMarker()
                        "writeState" -> {
                            val identityStore = channel.store
                            val state = arguments?.get("state") as? String
                                ?: throw IllegalStateException("args")
                            identityStore.writeState(state)
                            true
                        }
                        "metadata" -> channel.metadata()
                        "identity" -> {
                            // Only a literal true for create asks for a new identity; any other
                            // value, including a missing key, passes false.
                            val identityJson = channel.loadIdentity(arguments?.get("create") == true)
                            if (identityJson != null) {
                                val installationId = "installationId" to identityJson.getString("id")
                                // Flag 11 is URL_SAFE | NO_WRAP | NO_PADDING, the same encoding
                                // used for the public key and the signature below.
                                val seed = Base64.decode(identityJson.getString("seed"), 11)
                                // A seed that does not decode to exactly 32 bytes throws here and
                                // becomes an error reply.
                                require(seed.size == 32)
                                val seedCopy = seed.copyOf(32)
                                val keyPair = synchronized(seedCopy) {
                                    KeyDerivation.fromSeed(seedCopy)
                                }
                                // Encode the public key point into 32 bytes, sign bit in the top bit.
                                val publicKey = ByteArray(32)
                                val limbs = keyPair.limbs as IntArray
                                // The buffer is cleared before packing because the packs write
                                // into it and the sign bit is then ORed into byte 31.
                                ByteFill.clearRange(publicKey, 0, 32)
                                LimbCodec.pack(10, 0, publicKey, limbs)
                                LimbCodec.pack(15, 16, publicKey, limbs)
                                publicKey[31] = ((limbs[0] and 1) shl 7 or publicKey[31].toInt()).toByte()
                                mapOf(installationId, "publicKey" to Base64.encodeToString(publicKey, 11))
                            } else {
                                null
                            }
                        }
                        "sign" -> {
                            // Signing never creates an identity; without a stored one it fails
                            // with "identity".
                            val identityJson = channel.loadIdentity(false)
                                ?: throw IllegalStateException("identity")
                            val message = arguments?.get("message") as? String
                                ?: throw IllegalStateException("args")
                            val bytes = message.toByteArray(Charsets.UTF_8)
                            val seed = Base64.decode(identityJson.getString("seed"), 11)
                            // The message is signed as UTF-8 bytes with the stored seed, and the
                            // signature is returned in the same Base64 form.
                            Base64.encodeToString(Signer.sign(seed, bytes), 11)
                        }
                        "projectProviders" -> {
                            val providers = arguments?.get("providers") as? List<*>
                                ?: throw IllegalStateException("args")
                            // More than 256 providers throws and becomes an error reply rather
                            // than being truncated.
                            require(providers.size <= 256)
                            // Providers grouped by title and support url, at most 32 groups.
                            val grouped = LinkedHashMap<String, MutableMap<String, Any?>>()
                            for (entry in providers) {
                                // Entries that are not maps, have no usable title, have no numeric
                                // count or have a count outside 0 to 10000 are skipped.
                                val provider = entry as? Map<*, *> ?: continue
                                val title = ProviderSanitizer.cleanTitle(provider["profileTitle"] as? String) ?: continue
                                val supportContact = ProviderSanitizer.parseSupportContact(provider["supportUrl"] as? String)
                                val number = provider["savedConfigurationCount"] as? Number ?: continue
                                val count = number.toLong()
                                if (count < 0L || count >= 10001L) continue
                                val supportUrl = supportContact?.get("url") as String? ?: ""
                                // The newline separates title and url in the key, and a missing
                                // support url becomes an empty string, so providers without one
                                // group by title alone.
                                val key = "$title\n$supportUrl"
                                val existing = grouped[key]
                                // Once 32 groups exist, a new key is dropped, but entries matching
                                // an existing group still add to its count.
                                if (existing == null && grouped.size < 32) {
                                    grouped[key] = mutableMapOf(
                                        "title" to title,
                                        "supportContact" to supportContact,
                                        "savedConfigurationCount" to count
                                    )
                                    continue
                                }
                                if (existing != null) {
                                    // Counts sum per group and are capped at 10000; for example,
                                    // counts 6000 and 7000 for one key give min(10000, 13000) =
                                    // 10000.
                                    existing["savedConfigurationCount"] =
                                        minOf(10000L, (existing["savedConfigurationCount"] as Long) + count)
                                }
                            }
                            // Groups come out in first-seen order because a LinkedHashMap keeps
                            // insertion order.
                            grouped.values.toList()
                        }
                        "setMarker" -> {
                            val identityStore = channel.store
                            val acknowledged = arguments?.get("acknowledged") as? Boolean
                                ?: throw IllegalStateException("args")
                            identityStore.setMarker(acknowledged)
                            true
                        }
                        else -> Unhandled.VALUE
                    }
                    // Every handled method, even one returning null, is answered through kind 13
                    // on the channel's handler.
                    channel.handler.post(TaskRunnable(channel, result, reply, 13))
                } catch (throwable: Throwable) {
                    channel.handler.post(PostedCall(8, channel, reply))
                }
            }
            13 -> {
                val channel = first as IdentityChannel
                val value = second
                val reply = third as ChannelReply
                if (!channel.disposed) {
                    // Compared by identity, so only the marker object itself counts as unhandled.
                    if (value === Unhandled.VALUE) {
                        reply.notImplemented()
                    } else {
                        reply.success(value)
                    }
                }
            }
            14 -> {
                val track = first as AudioTrack
                val handler = second as Handler
                val tracker = third as RequestTracker
                try {
                    // The track is flushed before it is released, and the finally block runs even
                    // if either call throws.
                    track.flush()
                    track.release()
                } finally {
                    // The follow-up task is posted only while the handler's looper thread is
                    // alive, since a dead thread would never run it.
                    if (handler.looper.thread.isAlive) {
                        handler.post(DeferredTask(5, tracker))
                    }
                    // The shared release executor is shut down once no releases remain.
                    synchronized(AudioReleaser.lock) {
                        // The counter is decremented under the lock so that concurrent releases
                        // agree on which one reaches zero and shuts the executor down.
                        if (--AudioReleaser.pendingReleases == 0) {
                            val executor = AudioReleaser.releaseExecutor
                            executor!!.shutdown()
                            // Clearing the field after shutdown leaves no reference to the stopped
                            // executor.
                            AudioReleaser.releaseExecutor = null
                        }
                    }
                }
            }
            else -> {
                val context = first as Context
                val name = second as String
                val callback = third as FlagCallback
                // The flag is cleared as soon as it is seen set, so it reports true once and false
                // on later calls until it is set again.
                val isSet = FlagStore.isSet(context, name)
                if (isSet) {
                    FlagStore.clear(context, name)
                }
                callback.onResult(isSet)
            }
        }
    }
}
