/*
 * Pulls this station's manifest from the server and decides how to apply it. It returns a
 * SyncResult whose nextDelayMs tells the caller when to run the next sync. syncManifest lets only
 * one sync run at a time and hands off to doSyncManifest. That method reads the stored token and
 * cached manifest, calls the API, aligns ScreenSync and RemoteFlags, and then takes one of several
 * paths: apply new media (drastic or normal through DownloadManager), confirm and apply an empty
 * manifest, reprocess pending downloads, or handle an auth error with escalating backoff. Failure
 * counters live in the companion object, so every instance shares them, and performLogin must
 * store a token before any sync can reach the network.
 */
package com.selronix.player.sync

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import app.device.AppPreferences
import app.device.LocationFileManager
import app.device.MacAddressProvider
import app.device.RemoteFlags
import app.state.PlaybackState
import app.state.PlaybackStateMachine
import com.google.gson.Gson
import com.selronix.player.download.DownloadManager
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.persistence.AppDao
import com.selronix.player.persistence.ManifestCache
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.LoginRequest
import com.selronix.player.sync.api.ManifestRequest
import com.selronix.player.sync.api.ManifestResponse
import com.selronix.player.sync.api.MediaItem
import com.selronix.player.sync.api.PlayTVApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject
import com.selronix.player.persistence.AppDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

class SyncManager(
    private val context: Context,
    private val downloadManager: DownloadManager
) {
    /**
     * Every SyncManager uses the single API instance held by ApiClient.
     */
    private val api: PlayTVApi = ApiClient.api
    private val prefs = AppPreferences(context)
    /**
     * Gives access to the cached manifest row and the pending and error media counts that drive
     * reprocessing.
     */
    private val dao: AppDao = AppDatabase.getInstance(context)
    private val gson = Gson()

    // Coroutine scope for background operations that should not block sync
    private val backgroundScope = kotlinx.coroutines.CoroutineScope(Dispatchers.IO + kotlinx.coroutines.SupervisorJob())

    // Callbacks
    var onBeforeCleanup: (suspend () -> Unit)? = null
    /**
     * onBeforeCleanup is awaited before files are deleted, and its exceptions are logged and
     * swallowed. onManifestUpdated is called after a non-empty or confirmed-empty manifest has
     * been saved and handed to DownloadManager.
     */
    var onManifestUpdated: (() -> Unit)? = null

    /**
     * Holds an elapsedRealtime value and starts at 0, so the first no-change sync is not held back
     * by the cooldown.
     */
    private var lastCacheProcessTime = 0L
    /**
     * Limits the pending-download reprocessing in the no-change branch to once per 60 seconds.
     */
    private val CACHE_REPROCESS_COOLDOWN_MS = 60_000L

    /**
     * Mapa id -> expires (preferindo o campo do item, com fallback ao da playlist).
     */
    private fun buildExpiryMap(mediaList: List<MediaItem>): Map<String, String> {
        // A LinkedHashMap keeps the order of the media list, and when an id appears twice the
        // later item's expiry overwrites the earlier one.
        val map = LinkedHashMap<String, String>()
        for (item in mediaList) {
            // An item's own expiry wins over its playlist's. For example, an item expiry of null
            // with a playlist expiry of "X" maps the id to "X".
            val expires = item.expires ?: item.playlistExpires
            // Items whose expiry is null or empty are left out of the map entirely.
            if (!expires.isNullOrEmpty()) {
                map[item.id] = expires
            }
        }
        return map
    }

    /**
     * These counters are stored per process rather than per instance, so a new SyncManager carries
     * on the backoff and confirmation progress of the old one.
     */
    companion object {
        /**
         * Only a confirmed station_not_found sets this to true. This class never resets it, and
         * other classes can read it but not write it.
         */
        @Volatile var identityCleared = false
            private set

        /**
         * Selects the step in the generic auth backoff table, and any successful manifest response
         * resets it to 0.
         */
        @Volatile private var authFailures = 0
        /**
         * Counts station_not_found replies since the last successful response, and the purge needs
         * at least three of them.
         */
        @Volatile private var orphanConfirmations = 0
        /**
         * Holds the elapsedRealtime of the first station_not_found in the current streak, used to
         * enforce the 30-minute window.
         */
        @Volatile private var orphanFirstSeenAt = 0L

        /**
         * Counts consecutive empty manifests that arrived with hasChanges set. An empty list is
         * applied only once this count reaches 2.
         */
        @Volatile private var consecutiveEmptyManifestShared = 0
    }

    /**
     * Forwards reads and writes to the shared companion field, so the empty-manifest confirmation
     * survives instance recreation.
     */
    private var consecutiveEmptyManifest: Int
        get() = consecutiveEmptyManifestShared
        set(value) { consecutiveEmptyManifestShared = value }

    // Guard against rapid duplicate sync attempts
    private var lastSyncedVersion: String? = null
    /**
     * Holds the elapsedRealtime of the last successful sync, or 0 when there has been none or
     * after invalidateSyncGuard.
     */
    private var lastSuccessfulSyncTime = 0L
    /**
     * The skip applies only when the cached version equals the version recorded by the last
     * successful sync.
     */
    private val MIN_SYNC_INTERVAL_MS = 30_000L // Minimum 30s between syncs of same version

    // Serializa syncManifest().
    private val syncMutex = kotlinx.coroutines.sync.Mutex()

    /**
     * Backoff usado quando o manifest volta vazio.
     */
    private fun emptyManifestBackoffMs(): Long {
        // 1ª vazio -> 30s (confirmar), 2ª -> 60s, depois dobra até o teto
        val base = 30_000L
        // A count of 1 or less gives an exponent of 0, a count of 2 gives 1, and the exponent
        // stops at 5.
        val exp = (consecutiveEmptyManifest - 1).coerceIn(0, 5)
        // Doubles from 30 seconds: 30s, 60s, 120s, 240s and 480s. The sixth step, 960s, is over
        // the 15-minute cap, so it returns 900000.
        return (base shl exp).coerceAtMost(15 * 60 * 1000L)
    }

    /**
     * Calculates the next synchronization delay (in milliseconds) based on the server response.
     * If the server provides a 'next_change_unix' timestamp, it reschedules for that moment (capped at 30 minutes).
     */
    private fun calculateNextSyncDelay(response: ManifestResponse): Long {
        return when {
            // 1. If the server has a specific upcoming change, sync at that time
            response.nextChangeUnix != null && response.nextChangeUnix!! > 0 -> {
                // The server field is compared in Unix seconds, so the current time is converted
                // from milliseconds to seconds.
                val now = System.currentTimeMillis() / 1000
                val diffSeconds = response.nextChangeUnix!! - now
                if (diffSeconds > 0) {
                    // A change 120 seconds away gives 120000 ms. A change 3600 seconds away gives
                    // 3600000 ms, which is capped to 1800000 ms.
                    val delay = diffSeconds * 1000
                    delay.coerceAtMost(30L * 60 * 1000)
                } else {
                    // A change time that is now or already past still triggers a quick recheck
                    // instead of the 15-minute fallback.
                    30_000L // verificación mínima optimizada
                }
            }

            // 2. Fallback for content without expiration (15 minutes)
            else -> 900_000L
        }
    }

    /**
     * Detects whether an update is drastic (severe).
     */
    private suspend fun detectDrasticUpdate(newMediaList: List<MediaItem>): Boolean {
        // This must run before the new manifest is saved, because it compares against the
        // previously stored one. With no cached row, every update counts as drastic.
        val cachedResult = dao.getManifest() ?: run {
            Log.d("SyncManager", "📊 First run detected -> drastic update")
            return true
        }

        return try {
            // Any failure to parse the cached JSON lands in the catch below, which also treats the
            // update as drastic.
            val oldManifest = gson.fromJson(cachedResult.json, ManifestResponse::class.java)
            val oldMedia = oldManifest.medias ?: emptyList()

            if (oldMedia.isEmpty()) {
                Log.d("SyncManager", "📊 Empty cache -> drastic update")
                return true
            }

            if (newMediaList.isEmpty()) {
                Log.d("SyncManager", "📊 New manifest empty -> drastic update")
                return true
            }

            // Ids are compared as sets, so duplicate ids count only once. oldIds and newIds are
            // non-empty here, so the divisions below never divide by zero.
            val oldIds = oldMedia.map { it.id }.toSet()
            val newIds = newMediaList.map { it.id }.toSet()

            // Calculate change ratio
            val commonIds = oldIds.intersect(newIds)
            val removedIds = oldIds.subtract(newIds)  // Removed
            val addedIds = newIds.subtract(oldIds)     // Added

            // additionRatio is only logged. Only the share of old ids that were removed drives the
            // decision.
            val removalRatio = removedIds.size.toFloat() / oldIds.size
            val additionRatio = addedIds.size.toFloat() / newIds.size
            // Every old id is either common or removed, so this equals removalRatio. For example,
            // 10 old ids with 3 removed gives 0.3, which is not drastic, while 4 removed gives
            // 0.4, which is drastic.
            val changeRatio = 1f - (commonIds.size.toFloat() / oldIds.size)

            Log.d("SyncManager", "📊 Update analysis: removed=${removedIds.size} (${(removalRatio * 100).toInt()}%), " +
                    "added=${addedIds.size} (${(additionRatio * 100).toInt()}%), common=${commonIds.size}")

            when {
                // Total expressive removal (>30% out)
                removalRatio > 0.3f -> {
                    Log.d("SyncManager", "⚡ Drastic update detected (change ratio: ${(changeRatio * 100).toInt()}%)")
                    true
                }
                // Change ratio > 40%
                changeRatio > 0.4f -> {
                    Log.d("SyncManager", "⚡ Drastic update detected (change ratio: ${(changeRatio * 100).toInt()}%)")
                    true
                }
                else -> false
            }
        } catch (e: Exception) {
            Log.e("SyncManager", "Error detecting drastic update", e)
            true
        }
    }

    /**
     * Performs the core synchronization logic. Includes smart caching and background updates.
     */
    private suspend fun doSyncManifest(): SyncResult {
        // With no token, no request is made, and the caller is told to retry in 60 seconds.
        val token = prefs.getToken()

        if (token.isNullOrEmpty()) {
            Log.w("SyncManager", "⚠️ No token available for sync")
            return SyncResult(success = false, nextDelayMs = 60_000L, errorMessage = "No token")
        }

        val cachedManifest = dao.getManifest()

        // Without a cached manifest, the stored version is ignored and null is sent, which also
        // turns off the duplicate-sync guard below.
        val lastVersion = if (cachedManifest == null) {
            null
        } else {
            prefs.getManifestVersion()
        }

        // Guard: skip if last successful sync was too recent with the same version
        val now = SystemClock.elapsedRealtime()
        // A second call within 30 seconds on the same cached version returns success with a
        // 60-second delay and makes no network request.
        if (lastVersion != null && lastVersion == lastSyncedVersion) {
            val elapsedSinceLastSync = now - lastSuccessfulSyncTime
            if (elapsedSinceLastSync < MIN_SYNC_INTERVAL_MS) {
                Log.d("SyncManager", "⏭️ Skipping sync: version unchanged within ${MIN_SYNC_INTERVAL_MS / 1000}s window")
                return SyncResult(success = true, nextDelayMs = 60_000L)
            }
        }

        return try {
            // Update state to SYNCING (avoid overwriting active playback)
            val currentState = PlaybackStateMachine.state.value
            // Syncing is shown only when nothing is currently playing, so an ongoing playback
            // state is not overwritten.
            if (currentState !is PlaybackState.Playing && currentState !is PlaybackState.OfflinePlaying) {
                PlaybackStateMachine.transitionTo(PlaybackState.Syncing)
            }
            Log.d("SyncManager", "🔄 Syncing manifest (last version: ${lastVersion ?: "none"})")

            // The round-trip time measured around this call is passed to ScreenSync along with the
            // server time to align the clock.
            val requestStartMs = SystemClock.elapsedRealtime(); val response = api.getManifest(ManifestRequest(token, lastManifest = lastVersion))
            val rttMs = SystemClock.elapsedRealtime() - requestStartMs

            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!

                // Alinha o relógio deste aparelho ao do servidor. Funciona mesmo
                // com hasChanges == false.
                ScreenSync.onServerTime(body.serverTimeMs, rttMs)
                // Aplica grupo de sincronização (ScreenSync)
                ScreenSync.updateGroup(body.sync)

                // Feature flags remotos
                RemoteFlags.applyRemoteFlags(body.flags)

                // Requisição bem-sucedida zera o contador de falha de auth
                authFailures = 0
                // Any 2xx response with a body ends both the generic auth backoff streak and the
                // station_not_found streak.
                orphanConfirmations = 0

                // A reply with hasChanges set but null medias falls into the no-changes branch
                // below.
                if (body.hasChanges == true && body.medias != null) {
                    val mediaList = body.medias!!
                    if (mediaList.isEmpty()) {
                        // Manifest vazio só é aplicado após 2 ciclos consecutivos;
                        // no 1º mantém o conteúdo atual e o cache.
                        consecutiveEmptyManifest++
                        if (consecutiveEmptyManifest < 2) {
                            // The first empty reply raises the count to 1, and the method returns
                            // failure with a 30-second backoff while keeping the current files and
                            // cache.
                            Log.w("SyncManager", "⚠️ Manifest vazio não confirmado " +
                                    "($consecutiveEmptyManifest/2). Mantendo conteúdo atual e cache.")
                            // Não persiste vazio; o próximo ciclo confirma.
                            return SyncResult(success = false, nextDelayMs = emptyManifestBackoffMs(), errorMessage = "Empty manifest unconfirmed")
                        }

                        // Reached on the second or later consecutive empty reply. The count is not
                        // reset here, so a third empty reply cleans up again with a 120-second
                        // backoff.
                        Log.w("SyncManager", "🗑️ Manifest vazio confirmado em 2 ciclos - limpando downloads")
                        try {
                            // Playback is stopped before files are deleted. A failure here is only
                            // logged, so the cleanup still runs.
                            onBeforeCleanup?.invoke()
                        } catch (e: Exception) {
                            Log.e("SyncManager", "Error stopping playback before empty-manifest cleanup", e)
                        }

                        // The empty manifest is saved first, so the cache and stored version match
                        // what the server sent before the downloads are cleared.
                        saveManifestToDb(body)
                        downloadManager.clearAllDownloads()
                        onManifestUpdated?.invoke()
                        PlaybackStateMachine.transitionTo(PlaybackState.WaitingForContent)
                        // The empty-manifest result uses the backoff delay instead of the delay
                        // from nextChangeUnix.
                        return SyncResult(success = true, nextDelayMs = emptyManifestBackoffMs(), errorMessage = "Empty manifest")
                    } else {
                        // Manifest com conteúdo: zera o contador de manifest vazio.
                        consecutiveEmptyManifest = 0

                        // A non-empty list resets the empty count, so an empty reply later starts
                        // the two-cycle confirmation again.
                        Log.d("SyncManager", "📥 Manifest updated: ${mediaList.size} items")

                    // This runs before saveManifestToDb, so dao.getManifest() still returns the
                    // previous manifest to compare the new list with.
                    val isDrastic = detectDrasticUpdate(mediaList)
                    // Saving also stores manifestVersion in prefs, and the next request sends it
                    // as lastManifest.
                    saveManifestToDb(body)

                    if (isDrastic) {
                        Log.d("SyncManager", "⚡ Drastic update detected. Downloading...")
                        try {
                            onBeforeCleanup?.invoke()
                        } catch (e: Exception) {
                            Log.e("SyncManager", "Error stopping playback before cleanup", e)
                        }
                        val mediaIds = mediaList.map { it.id }
                        // Files whose ids are not in the new list are removed before new downloads
                        // are queued. The expiry map goes along with the ids.
                        downloadManager.cleanupObsoleteFiles(mediaIds, buildExpiryMap(mediaList))
                        downloadManager.processManifest(mediaList, isCompleteManifest = true)
                        // Espera até 3 downloads (timeout de 120s) antes de
                        // notificar onManifestUpdated.
                        val waitCount = minOf(3, mediaList.size)
                        // The method waits for at most three files. A manifest with 2 items waits
                        // for 2. A false return means the 120-second timeout was reached first.
                        val effectiveWaitCount = downloadManager.waitForMinimumDownloads(
                            mediaList,
                            waitCount,
                            timeoutMs = 120_000L
                        )
                        if (effectiveWaitCount) {
                            Log.d("SyncManager", "✅ Got $waitCount/${mediaList.size} files. Starting playback!")
                        } else {
                            Log.w("SyncManager", "⚠️ Timeout waiting for downloads. Starting anyway.")
                        }
                        // Listeners are notified whether the wait succeeded or timed out.
                        onManifestUpdated?.invoke()
                    } else {
                        Log.d("SyncManager", "📝 Normal update. Downloading in background.")
                        // In a normal update, listeners are notified right away and the deletion
                        // of obsolete files is deferred.
                        downloadManager.processManifest(mediaList, isCompleteManifest = true)
                        onManifestUpdated?.invoke()

                        // The cleanup runs on backgroundScope after 5 seconds, so this method
                        // returns before it happens. Its exceptions are caught and logged.
                        backgroundScope.launch {
                            kotlinx.coroutines.delay(5000)
                            try {
                                val mediaIds = mediaList.map { it.id }
                                downloadManager.cleanupObsoleteFiles(mediaIds, buildExpiryMap(mediaList))
                            } catch (e: Exception) {
                                Log.e("SyncManager", "Error in background cleanup", e)
                            }
                        }
                    }

                    Log.d("SyncManager", "✅ Manifest synced: ${body.manifestVersion}, items: ${mediaList.size}")
                    } // close else (mediaList non-empty)
                } else {
                    // Reached when hasChanges is not true or medias is null.
                    Log.d("SyncManager", "ℹ️ No changes in manifest")
                    // A no-change reply breaks an unconfirmed empty streak, so one empty reply
                    // followed by this one does not lead to a cleanup.
                    consecutiveEmptyManifest = 0

                    val now = SystemClock.elapsedRealtime()
                    // Outside the 60-second cooldown, pending or failed downloads are retried.
                    // Inside it, nothing is reprocessed.
                    if (now - lastCacheProcessTime > CACHE_REPROCESS_COOLDOWN_MS) {
                        // Media sent with a no-change reply take priority. Without them, the
                        // cached manifest is used instead.
                        if (body.medias != null && body.medias!!.isNotEmpty()) {
                            val pendingCount = dao.countPendingMedia()
                            val errorCount = dao.countErrorMedia()
                            if (pendingCount > 0 || errorCount > 0) {
                                Log.d("SyncManager", "🔄 Processing pending downloads: $pendingCount pending, $errorCount errors")
                                // Items counted as pending or in error are handed back to
                                // DownloadManager for another attempt.
                                downloadManager.processManifest(body.medias!!, isCompleteManifest = true)
                            } else {
                                Log.d("SyncManager", "✅ All items up to date")
                                // Sinaliza ao DownloadManager que o grid canônico está
                                // confirmado mesmo sem mudanças.
                                downloadManager.reportFullGrid(body.medias!!.map { it.id })
                            }
                        } else {
                            // Reads the list from the cached manifest because this reply carried
                            // no media.
                            reprocessCachedManifestIfNeeded()
                        }
                        // The cooldown restarts even when no work was needed.
                        lastCacheProcessTime = now
                    } else {
                        Log.d("SyncManager", "⏭️ Skipping cache reprocess (cooldown)")
                    }
                }

                // Together with lastSyncedVersion, this feeds the 30-second duplicate guard at the
                // start of the next sync.
                lastSuccessfulSyncTime = SystemClock.elapsedRealtime()
                lastSyncedVersion = body.manifestVersion

                // Runs for every successful response except the early returns for empty manifests.
                updateAppStateAfterSync(body)
                // The next sync is timed from the server's nextChangeUnix, with a 15-minute
                // fallback.
                SyncResult(success = true, nextDelayMs = calculateNextSyncDelay(body))
            } else {
                val code = response.code()
                Log.e("SyncManager", "❌ Manifest sync failed: HTTP $code")

                // Only 401 and 403 go to handleAuthFailure. Every other status is treated as a
                // connectivity problem.
                if (code == 401 || code == 403) {
                    // O backend devolve error_code no corpo (ex.: station_not_found,
                    // station_disabled).
                    val errorCode: String? = try {
                        // A missing error_code field gives "" through optString, and a JSON parse
                        // failure gives null. Both fall through to the generic auth backoff.
                        response.errorBody()?.string()?.let {
                            org.json.JSONObject(it).optString("error_code", "")
                        }
                    } catch (e: Exception) {
                        null
                    }
                    return handleAuthFailure(code, errorCode)
                } else {
                    // Any other HTTP error moves the state to OfflinePlaying and asks for a retry
                    // in 60 seconds.
                    PlaybackStateMachine.transitionTo(PlaybackState.OfflinePlaying)
                    SyncResult(success = false, nextDelayMs = 60_000L, errorMessage = "HTTP $code")
                }
            }
        } catch (e: Exception) {
            Log.e("SyncManager", "❌ Manifest exception: ${e.message}", e)
            // Network and parsing exceptions are treated like non-auth HTTP errors.
            PlaybackStateMachine.transitionTo(PlaybackState.OfflinePlaying)
            SyncResult(success = false, nextDelayMs = 60_000L, errorMessage = e.message)
        }
    }

    /**
     * Backoff (60s -> 5min -> 15min -> 30min) frente a erros de auth.
     *
     * station_not_found: limpa o pareamento após confirmação.
     * station_disabled: re-verifica o acesso, backoff de 5 min.
     */
    private suspend fun handleAuthFailure(httpCode: Int, errorCode: String?): SyncResult {
        Log.w("SyncManager", "Manifest HTTP $httpCode (motivo=${errorCode ?: "?"})")

        if (errorCode == "station_not_found") {
            val nowMs = SystemClock.elapsedRealtime()
            // The first reply of a streak records its time, which starts the 30-minute window.
            if (orphanConfirmations == 0) orphanFirstSeenAt = nowMs
            orphanConfirmations++

            // Purga só após 3 confirmações e 30 min desde a primeira.
            if (orphanConfirmations < 3 ||
                nowMs - orphanFirstSeenAt < 30 * 60 * 1000L
            ) {
                // Example: replies at 0, 15 and 30 minutes reach the third confirmation with 30
                // minutes elapsed, so the third one purges. Earlier replies return a 15-minute
                // retry.
                return SyncResult(success = false, nextDelayMs = 15 * 60 * 1000L,
                    errorMessage = "Station not found ($orphanConfirmations/3)")
            }

            RemoteLogger.log("warning", "auth",
                "Tela excluída no servidor (confirmado) — voltando ao pareamento")
            // The session is cleared and identityCleared is raised so other code can detect the
            // lost pairing. The state becomes Unconfigured.
            prefs.clearSession()
            identityCleared = true
            PlaybackStateMachine.transitionTo(PlaybackState.Unconfigured)
            return SyncResult(success = false, nextDelayMs = 30 * 60 * 1000L, errorMessage = "Station deleted")
        }

        if (errorCode == "station_disabled") {
            try {
                val state = PlaybackStateMachine.state.value
                if (state !is PlaybackState.Blocked) {
                    // A check is made only when not already Blocked. Only an explicit false
                    // blocks, so a null result changes nothing.
                    val allowed = HeartbeatManager(context).checkAccessAllowed()
                    if (allowed == false) {
                        PlaybackStateMachine.transitionTo(
                            PlaybackState.Blocked("Acesso bloqueado pelo servidor")
                        )
                    }
                }
            } catch (e: Exception) {
                // Falha na re-verificação não altera o resultado
            }
            // The result is a 5-minute retry whatever the access check returned or threw.
            return SyncResult(success = false, nextDelayMs = 5 * 60 * 1000L, errorMessage = "Station disabled")
        }

        authFailures++
        val backoff = longArrayOf(60_000, 5 * 60_000, 15 * 60_000, 30 * 60_000)
        // The 1st failure gives 60s, the 2nd 5min, the 3rd 15min, and the 4th and later 30min.
        val nextDelay = backoff[(authFailures - 1).coerceIn(0, backoff.size - 1)]

        val currentState = PlaybackStateMachine.state.value
        // Only Playing is left alone here, so any other state becomes OfflinePlaying.
        if (currentState !is PlaybackState.Playing) {
            PlaybackStateMachine.transitionTo(PlaybackState.OfflinePlaying)
        }
        return SyncResult(success = false, nextDelayMs = nextDelay, errorMessage = "Authentication error")
    }

    /**
     * Retries downloads from the last saved manifest when the server reply carried no media list.
     */
    private suspend fun reprocessCachedManifestIfNeeded() {
        val cached = dao.getManifest() ?: return

        try {
            val manifest = gson.fromJson(cached.json, ManifestResponse::class.java)
            // A cached manifest with no media means nothing to retry or report.
            if (manifest.medias.isNullOrEmpty()) return

            val pendingCount = dao.countPendingMedia()
            val errorCount = dao.countErrorMedia()

            if (pendingCount > 0 || errorCount > 0) {
                Log.d("SyncManager", "🔄 Re-processing cache: ${pendingCount + errorCount} items pending/error")
                // At least one item is pending or in error, so the whole cached list is
                // resubmitted.
                downloadManager.processManifest(manifest.medias!!, isCompleteManifest = true)
            } else {
                // Nada pendente: informa o grid completo ao DownloadManager.
                downloadManager.reportFullGrid(manifest.medias.map { it.id })
                // Nothing is pending, so DownloadManager is told the cached ids are the complete
                // grid.
                Log.d("SyncManager", "✅ All items already downloaded")
            }
        } catch (e: Exception) {
            Log.e("SyncManager", "Failed to parse cached manifest", e)
        }
    }

    /**
     * The manifest row and the version in prefs are written together. doSyncManifest reads both to
     * build the next request and the guard.
     */
    private suspend fun saveManifestToDb(manifest: ManifestResponse) {
        val json = gson.toJson(manifest)
        dao.saveManifest(
            ManifestCache(
                json = json,
                version = manifest.manifestVersion,
                timestamp = System.currentTimeMillis()
            )
        )
        // The next request sends this version as lastManifest.
        prefs.setManifestVersion(manifest.manifestVersion)
    }

    /**
     * Sets the state only when nothing is currently playing.
     */
    private suspend fun updateAppStateAfterSync(response: ManifestResponse) {
        // Não altera o estado se o app já está tocando.
        val currentState = PlaybackStateMachine.state.value
        if (currentState is PlaybackState.Playing ||
            currentState is PlaybackState.OfflinePlaying) {
            return
        }

        when {
            // A non-empty reply list moves the state to Downloading.
            !response.medias.isNullOrEmpty() -> {
                PlaybackStateMachine.transitionTo(PlaybackState.Downloading)
            }
            else -> {
                // Without media in the reply, the state depends on the cache. A missing row,
                // unreadable JSON or an empty list counts as no cache, which gives
                // WaitingForContent.
                val hasCache = try {
                    dao.getManifest()?.json?.let {
                        gson.fromJson(it, ManifestResponse::class.java).medias?.isNotEmpty() == true
                    } ?: false
                } catch (e: Exception) { false }

                if (hasCache) {
                    PlaybackStateMachine.transitionTo(PlaybackState.Downloading)
                } else {
                    PlaybackStateMachine.transitionTo(PlaybackState.WaitingForContent)
                }
            }
        }
    }

    // Login and Manifest methods

    data class LoginResult(
        val success: Boolean,
        // Mensagem de erro quando success == false.
        val message: String? = null
    )

    /**
     * Runs on the IO dispatcher. Every failure path returns LoginResult(false, message) instead of
     * throwing.
     */
    suspend fun performLogin(activationCode: String): LoginResult = withContext(kotlinx.coroutines.Dispatchers.IO) {
        try {
            // The timestamp is the device's local time in the format shown.
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            // The device identifier sent to the server comes from MacAddressProvider.
            val deviceId = MacAddressProvider.getMacAddress(context)

            val request = LoginRequest(
                activationCode = activationCode,
                datetime = timestamp,
                macAddress = deviceId,
                deviceModel = Build.MODEL,
                androidVersion = Build.VERSION.RELEASE
            )

            val response = api.login(request)

            if (response.isSuccessful && response.body() != null) {
                val loginResp = response.body()!!

                // Resposta sem token: o servidor recusou o código.
                if (loginResp.token.isNullOrEmpty()) {
                    // A blank server message becomes null, so the caller gets no message text.
                    val rejectMsg = loginResp.message?.takeIf { it.isNotBlank() }
                    Log.e("SyncManager", "Login recusado pelo servidor: ${rejectMsg ?: "sem mensagem"}")
                    return@withContext LoginResult(false, rejectMsg)
                }

                // This token is what doSyncManifest needs before it will make any request.
                prefs.setToken(loginResp.token)
                loginResp.stationId?.let { prefs.setStationId(it) }

                // Cidade/estado no topo da resposta ou em data
                val city = loginResp.city ?: loginResp.data?.city
                // City and state are read from the top level first, then from the nested data
                // object.
                val state = loginResp.state ?: loginResp.data?.state

                // The location is saved only when both values are present and non-empty.
                if (!city.isNullOrEmpty() && !state.isNullOrEmpty()) {
                    LocationFileManager.saveCityState(context, city, state)
                    LocationFileManager.writeLocationFile(context, city, state)
                }

                LoginResult(true)
            } else {
                // The error body is logged only. The caller gets a generic message with the HTTP
                // code.
                val err = response.errorBody()?.string()
                Log.e("SyncManager", "Login failed: HTTP ${response.code()} ${err ?: ""}")
                LoginResult(false, "Erro de comunicação (HTTP ${response.code()})")
            }
        } catch (e: Exception) {
            Log.e("SyncManager", "Login exception", e)
            // When the exception has no message, its class name is used instead.
            LoginResult(false, "Sem conexão com o servidor: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * PUBLIC: Synchronizes the manifest with the server.
     */
    suspend fun syncManifest(): SyncResult = withContext(Dispatchers.IO) {
        // tryLock does not wait. An overlapping call returns at once with a 30-second retry
        // instead of queuing.
        if (!syncMutex.tryLock()) {
            Log.d("SyncManager", "⏳ Sync already in progress, skipping...")
            return@withContext SyncResult(success = false, nextDelayMs = 30_000L, errorMessage = "Sync already in progress")
        }
        try {
            doSyncManifest()
        } finally {
            // Unlocking in finally frees the lock even when doSyncManifest throws or the coroutine
            // is cancelled.
            syncMutex.unlock()
        }
    }

    /**
     * Invalidate sync guard.
     */
    fun invalidateSyncGuard() {
        // After this, the next sync goes to the network even if the cached version is unchanged
        // and the last sync was recent.
        lastSyncedVersion = null
        lastSuccessfulSyncTime = 0L
    }
}
