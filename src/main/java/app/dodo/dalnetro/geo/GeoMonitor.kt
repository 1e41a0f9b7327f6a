/*
 * Resolves provider geo data for a subscription scope, so that only one attempt runs at a time and
 * callers with the same scope key share its result. Callers for another scope get that scope's
 * stored last-known-good data instead. resolve serves stored data while it is under a day old;
 * otherwise it downloads into a staging directory, commits it, and on any failure falls back to
 * last known good. attemptCounter, read under lock, works as a generation number: reset bumps it
 * and cancels the running attempt, and ensureActive then aborts the stale work between steps.
 * Results go into an insertion-ordered cache capped at 32 entries.
 */
package app.dodo.dalnetro.geo

import dev.cydenor.flutter_v2ray_client.v2ray.utils.DodoProviderGeoDataStore
import app.diagnostics.PendingEntry
import app.geo.install.GeoStoreInitializer
import app.subscription.SubscriptionProfiles
import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

class GeoMonitor(private val geoStore: GeoStoreInitializer) {

    private val provider = GeoDataProvider()
    private val probeScheduler = ProbeScheduler.instance
    private val clock: () -> Long = { System.currentTimeMillis() }

    // Guards inFlight, attemptCounter and resultCache.
    private val lock = Any()
    /**
     * The attempt created by fetchOrAwait; a request for a different scope does not join it while
     * it is set.
     */
    private var inFlight: GeoInFlightRequest? = null
    /**
     * A request stays current only while its attempt equals this value, so incrementing it in
     * reset invalidates every earlier request at once.
     */
    private var attemptCounter = 0
    /**
     * Keyed by release; insertion order decides which entry is evicted first.
     */
    private val resultCache: LinkedHashMap<String, GeoDataSet> = LinkedHashMap()

    /**
     * Called between steps so a superseded, cancelled or timed-out attempt stops before it caches
     * or returns anything more.
     */
    fun ensureActive(request: GeoInFlightRequest) {
        if (!isCurrent(request)) {
            throw ProviderGeoException("provider_geo_cancelled")
        }
    }

    fun isCurrent(request: GeoInFlightRequest): Boolean {
        val current = synchronized(lock) { request.attempt == attemptCounter }
        if (!current || request.cancelled) return false
        // Milliseconds since the request started; 900_000 ms gives a 15-minute budget, so a
        // request started 901 seconds ago is no longer current.
        val elapsed = (System.nanoTime() - request.startedAtNanos) / 1_000_000L
        return elapsed < 900_000L
    }

    fun resolve(
        request: GeoInFlightRequest,
        subscriptionId: String,
        rawUrl: String?,
        keyId: String?,
        verificationKey: String?,
        urls: List<String>,
        forceRefresh: Boolean,
        cancellationRequestedAt: Long?
    ): GeoDataSet {
        val acquiredAt = System.nanoTime()
        // No progress entry is registered when forceRefresh is set.
        val probeId: Long? = if (forceRefresh) {
            null
        } else {
            // The id and entry are created under the scheduler lock; a blank URL is stored as
            // null, and the revision is bumped only after the lock is released.
            val id = synchronized(probeScheduler.lock) {
                val id = probeScheduler.nextId++
                val safeUrl = rawUrl?.takeIf { it.isNotBlank() }
                probeScheduler.pendingProbes[id] = PendingProbe(
                    probeScheduler.clock(), subscriptionId, safeUrl
                )
                id
            }
            probeScheduler.bumpRevision()
            id
        }

        var status: MutableMap<String, Any?>? = null
        var stagingDir: String? = null
        // Stays FAILED unless a path below sets it; the finally block reports whatever value it
        // holds at exit.
        var finalState = GeoUpdateState.FAILED

        try {
            try {
                // A failure here leaves status null, which skips the stored-data branch and goes
                // straight to a download.
                status = geoStore.getProviderStatus(request.name)
            } catch (_: Exception) {
            }

            try {
                ensureActive(request)
                if (status != null) {
                    // Only Long or Int are accepted; anything else gives age -1, and that is never
                    // served as fresh.
                    val lastSuccessAt = when (val value = status["lastSuccessAt"]) {
                        is Long -> value
                        is Int -> value.toLong()
                        else -> null
                    }
                    val age = if (lastSuccessAt != null) clock() - lastSuccessAt else -1L
                    // An update is requested when the stored update time is older than the requested one.
                    val updateRequested = if (cancellationRequestedAt == null || forceRefresh) {
                        false
                    } else {
                        // The marker is read only if it is a file of at most 32 bytes; if it is
                        // missing or unparsable it counts as Long.MAX_VALUE, so no update is
                        // requested.
                        val lastUpdated = runCatching {
                            val marker = geoStore.lastUpdatedFile(request.name)
                            if (marker.isFile && marker.length() <= 32L) {
                                marker.readText(Charsets.UTF_8).trim().toLongOrNull()
                            } else {
                                null
                            }
                        }.getOrNull()
                        (lastUpdated ?: Long.MAX_VALUE) < cancellationRequestedAt
                    }
                    // Stored data is served while it is under a day old and no update was requested.
                    if (forceRefresh || (!updateRequested && age >= 0L && age < 86_400_000L)) {
                        // For example, with a last success 2 hours ago, age is 7_200_000 <
                        // 86_400_000 and the data is served as "fresh". With forceRefresh the
                        // stored data is labelled "cached" whatever its age.
                        val cached = GeoDataUtil.parseProviderManifest(
                            request.name, status, urls, if (forceRefresh) "cached" else "fresh"
                        )
                        cache(cached)
                        ensureActive(request)
                        finalState = GeoUpdateState.READY
                        return cached
                    }
                }

                if (forceRefresh) {
                    // The outer catch turns this into a last-known-good lookup.
                    throw ProviderGeoException("provider_geo_unavailable")
                }

                val staging = geoStore.prepareStaging(
                    request.name, keyId.isNullOrEmpty(), verificationKey.isNullOrEmpty()
                )["stagingPath"] as? String
                stagingDir = staging
                // stagingDir is assigned before this check, so the finally block discards even a
                // rejected path. A valid path must be absolute and at most 4096 characters long.
                if (staging == null || !staging.startsWith("/") || staging.length > 4096) {
                    throw ProviderGeoException("provider_geo_storage")
                }

                ensureActive(request)
                val downloadResult = try {
                    val elapsed = (System.nanoTime() - acquiredAt) / 1_000_000L
                    // Whatever remains of the 900_000 ms budget, measured from acquiredAt; for
                    // example, 120_000 ms already spent leaves 780_000.
                    val remaining = 900_000L - elapsed

                    val sanitizedStatus = status?.let { GeoDataUtil.sanitizeGenerationStatus(it) } ?: emptyMap()
                    val partialPath = runCatching {
                        File(geoStore.providerDir(request.name), "partial").path
                    }.getOrNull()

                    // The fetch gets ensureActive as a callback so it can abort mid-download, and
                    // gets probeScheduler::update to report progress.
                    provider.fetch(
                        PendingEntry(
                            staging, request.name, keyId, verificationKey,
                            urls, remaining, sanitizedStatus, partialPath, probeScheduler::update
                        ),
                        { ensureActive(request) }
                    )
                } catch (e: Exception) {
                    // A retryable error or a superseded attempt is marked WAITING_NETWORK instead
                    // of FAILED. In every case the error becomes provider_geo_download for the
                    // outer catch.
                    if (RangeResponses.isRetryable(e) || !isCurrent(request)) {
                        finalState = GeoUpdateState.WAITING_NETWORK
                    }
                    throw ProviderGeoException("provider_geo_download")
                }

                ensureActive(request)
                val builder = StringBuilder()
                // The download result is encoded as a JSON string and committed as the provider
                // manifest.
                SubscriptionProfiles.encodeValue(builder, downloadResult)
                val manifestJson = builder.toString()
                val saved = geoStore.commitStaging(request.name, staging, manifestJson)
                ensureActive(request)
                val result = GeoDataUtil.parseProviderManifest(request.name, saved, urls, "updated")
                cache(result)

                if (cancellationRequestedAt != null) {
                    // The marker is written to a temporary file and then renamed over the marker,
                    // so a reader never sees a partial value. If the rename fails, the temporary
                    // file is deleted. Any error here is ignored and the result is still returned.
                    runCatching {
                        val dir = geoStore.lastUpdatedFile(request.name)
                        val parent = dir.parentFile!!
                        if (parent.isDirectory) {
                            val tmpFile = File(dir.parentFile, "provider-last-updated.tmp")
                            tmpFile.writeText(cancellationRequestedAt.toString())
                            if (!tmpFile.renameTo(dir)) {
                                tmpFile.delete()
                            }
                        }
                    }
                }

                ensureActive(request)
                finalState = GeoUpdateState.UPDATED
                return result
            } catch (e: Exception) {
                // Fall back to the last known good data.
                if (!isCurrent(request)) {
                    finalState = GeoUpdateState.WAITING_NETWORK
                }
                // A stale attempt throws here instead of returning data. If the stored status or
                // its parsing fails, that exception leaves resolve.
                ensureActive(request)
                val result = GeoDataUtil.parseProviderManifest(
                    request.name, geoStore.getProviderStatus(request.name), urls, "last_known_good"
                )
                cache(result)
                ensureActive(request)
                return result
            }
        } finally {
            // Runs on every exit, including after a successful commit; errors during the discard
            // are ignored.
            if (stagingDir != null) {
                try {
                    geoStore.discardStaging(request.name, stagingDir)
                } catch (_: Throwable) {
                }
            }

            if (probeId != null) {
                // Registered probes are always closed with the final state, including on
                // cancellation and on exceptions.
                probeScheduler.onProbeFinished(probeId, finalState)
            }
        }
    }

    fun cache(result: GeoDataSet) {
        synchronized(lock) {
            // Removing before inserting moves an existing release to the newest position. With 33
            // entries, the oldest inserted one is evicted.
            resultCache.remove(result.release)
            resultCache[result.release] = result

            while (resultCache.size > 32) {
                val iterator = resultCache.keys.iterator()
                resultCache.remove(iterator.next())
            }
        }
    }

    fun reset() {
        // Bumps the generation and flags the running attempt under the lock, then waits for its
        // task outside the lock and ignores its outcome before clearing the cache and the
        // scheduler state.
        val pending: GeoInFlightRequest? = synchronized(lock) {
            attemptCounter++
            inFlight?.also { it.cancelled = true }
        }
        if (pending != null) {
            runCatching { pending.task.get() }
        }
        synchronized(lock) {
            resultCache.clear()
        }
        synchronized(probeScheduler.lock) {
            probeScheduler.lastHosts.clear()
            probeScheduler.pendingResult = null
        }
        probeScheduler.bumpRevision()
        try {
            // Errors from the platform store reset are rethrown after conversion by
            // AppUiHelpers.toGeoException.
            DodoProviderGeoDataStore.reset(geoStore.appContext)
        } catch (e: Throwable) {
            throw AppUiHelpers.toGeoException(e)
        }
    }

    fun loadPersisted(releaseId: String): Map<String, Any> {
        // Only 64-character lowercase hex ids reach providerDir; anything else, or any load error,
        // yields an empty map.
        val valid = GENERATION_ID_PATTERN.matches(releaseId)
        if (!valid) {
            return emptyMap()
        }
        val saved: Map<String, Any> = runCatching {
            GeoFileStore.loadSavedFiles(geoStore.providerDir(releaseId))
        }.getOrElse { emptyMap() }
        return saved
    }

    companion object {
        val GENERATION_ID_PATTERN = Regex("^[a-f0-9]{64}$")
        val util: GeoDataUtil = GeoDataUtil()

        @Volatile
        var current: GeoMonitor? = null

        fun fetchOrAwait(
            geoManager: GeoMonitor,
            subscriptionId: String,
            rawUrl: String?,
            keyId: String?,
            urls: List<String>,
            forceRefresh: Boolean = false,
            cancellationRequestedAt: Long?,
            isCancellationHandled: Boolean = false,
            cancellationHint: String?,
            cancelCheck: () -> Boolean = { false }
        ): GeoDataSet? {
            val cancelled = isCancellationHandled

            // Inputs that give no scope key return null without starting or joining an attempt.
            val scopeKey = GeoDataUtil.computeScopeKey(subscriptionId, rawUrl, keyId)
                ?: return null

            // Profiles are rejected above 256 URLs or above 16_777_216 bytes of combined UTF-8 URL
            // text.
            if (urls.size > 256) {
                throw ProviderGeoException("provider_geo_invalid_profile")
            }
            var totalBytes = 0L
            for (item in urls) {
                totalBytes += SubscriptionProfiles.toUtf8Bytes(item).size.toLong()
            }
            if (totalBytes > 16_777_216L) {
                throw ProviderGeoException("provider_geo_invalid_profile")
            }

            while (true) {
                var isLeader = false
                // Under the lock the caller either becomes the leader with a new attempt, joins an
                // attempt for the same scope, or gets null when another scope is running.
                val result: GeoInFlightRequest? = synchronized(geoManager.lock) {
                    val existing = geoManager.inFlight
                    if (existing == null) {
                        val attempt = GeoInFlightRequest(scopeKey, geoManager.attemptCounter)
                        val task = GeoResolveTaskFactory(
                            geoManager, attempt, subscriptionId, cancellationHint,
                            rawUrl, keyId, urls, forceRefresh, cancellationRequestedAt
                        )
                        // The task is created but not started; the leader runs it on its own
                        // thread, and joiners block in get until it finishes.
                        val future = FutureTask(task)
                        attempt.task = future
                        geoManager.inFlight = attempt
                        isLeader = true
                        attempt
                    } else if (existing.name != scopeKey) {
                        // Another scope is in flight; it is not joined.
                        null
                    } else {
                        existing
                    }
                }

                val running = result
                if (running == null) {
                    val fallbackResult: GeoDataSet
                    try {
                        // Serve this scope's last known good data while another scope is in flight.
                        val remoteConfig = geoManager.geoStore.getProviderStatus(scopeKey)
                        fallbackResult = GeoDataUtil.parseProviderManifest(
                            scopeKey, remoteConfig, urls, "last_known_good"
                        )
                        geoManager.cache(fallbackResult)
                    } catch (e: Exception) {
                        // Without isCancellationHandled, or with forceRefresh, the fallback error
                        // is rethrown. Otherwise the caller polls every 250 ms until no attempt is
                        // in flight, checking cancelCheck each time, and then starts over.
                        if (!cancelled || forceRefresh) throw e
                        // Wait for the running attempt to finish, then start over.
                        while (synchronized(geoManager.lock) { geoManager.inFlight != null }) {
                            if (cancelCheck()) {
                                throw ProviderGeoException("provider_geo_cancelled")
                            }
                            Thread.sleep(250L)
                        }
                        continue
                    }
                    return fallbackResult
                }

                if (isLeader) {
                    try {
                        running.task.run()
                    } finally {
                        synchronized(geoManager.lock) {
                            if (geoManager.inFlight === running) geoManager.inFlight = null
                        }
                    }
                }
                val geoData = try {
                    running.task.get() as GeoDataSet?
                } catch (e: ExecutionException) {
                    // The task's own exception is rethrown in place of the ExecutionException
                    // wrapper.
                    throw e.cause ?: e
                }
                if (!isLeader && geoData != null) {
                    // Only callers that joined another caller's attempt load geo profiles from the
                    // shared result here.
                    SettingsComposables.loadGeoProfiles(urls, geoData.geosite, geoData.geoip)
                }
                return geoData
            }
        }
    }
}
