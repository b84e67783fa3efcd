/*
 * Keeps an in-memory record of one playback session and turns it into JSON reports. Callers push
 * events in: startSession resets the session, onMediaStarted sets the current item, updatePosition
 * changes that item in place, and recordPlaybackCompleted, recordSkipped, recordError and
 * recordRecovery feed the counters and two bounded lists. getPlaybackStatus, getPlaybackHistory
 * and getHealthStatus read that shared state back. The two lists are guarded by locking on
 * themselves, while the counters and the current item are plain fields. Only
 * recordPlaybackCompleted and startSession clear the current item, so isPlaying stays true after a
 * skip or an error.
 */
package com.selronix.player.monitoring

import android.os.SystemClock
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reporter de estado de reprodução em tempo real
 *
 * Coleta e fornece informações sobre:
 * - Estado atual de reprodução
 * - Histórico de mídias reproduzidas
 * - Erros de reprodução
 * - Estatísticas de reprodução
 * - Sequência de playlist
 */
class PlaybackReporter {

    companion object {
        private const val TAG = "PlaybackReporter"
        /**
         * MAX_HISTORY_ITEMS and MAX_RECENT_ERRORS cap the two lists; once a list goes over its
         * cap, the oldest entries are dropped first.
         */
        const val MAX_HISTORY_ITEMS = 100
        const val MAX_RECENT_ERRORS = 20
        const val RECENT_HISTORY_COUNT = 5
        const val RECENT_ERRORS_COUNT = 5

        // Status possíveis
        const val HEALTH_HEALTHY = "healthy"
        /**
         * These are the values for the status field of getHealthStatus, which checks critical
         * first, then warning, then unknown, and otherwise picks healthy.
         */
        const val HEALTH_WARNING = "warning"
        const val HEALTH_CRITICAL = "critical"
        const val HEALTH_UNKNOWN = "unknown"
    }

    /** Mídia atualmente sendo reproduzida */
    data class CurrentMediaState(
        val id: String,
        val name: String,
        val type: String,
        var positionMs: Long = 0,
        var durationMs: Long = 0,
        var isBuffering: Boolean = false,
        val source: String = "local",
        val startedAt: Long = System.currentTimeMillis()
    )

    /** Erro de reprodução registrado */
    data class PlaybackError(
        val mediaId: String,
        val mediaName: String,
        val message: String,
        val isFatal: Boolean,
        val timestamp: Long
    )

    /** Item no histórico de reprodução */
    data class PlaybackHistoryItem(
        val index: Int,
        val mediaId: String,
        val mediaName: String,
        val mediaType: String,
        val status: String, // "completed" ou "skipped"
        val skipReason: String? = null,
        val durationMs: Long,
        val timestamp: Long
    )

    // Estado atual
    private var currentMedia: CurrentMediaState? = null
    /**
     * The playlist fields are set only by updatePlaylistInfo and are stored as given, with no
     * range check of the index against the size.
     */
    private var currentPlaylistId: String? = null
    private var currentPlaylistSize: Int = 0
    private var currentPlaylistIndex: Int = 0

    // Histórico e erros
    private val playbackHistory = mutableListOf<PlaybackHistoryItem>()
    /**
     * Holds both real errors and the recovery notes from recordRecovery, so its size counts both
     * in the health check.
     */
    private val recentErrors = mutableListOf<PlaybackError>()

    // Estatísticas de sessão
    private var sessionStartTime: Long = 0
    /**
     * The monotonic start point for the session duration; sessionStartTime is the wall-clock value
     * reported as started_at.
     */
    private var sessionStartElapsed: Long = 0
    /**
     * itemsPlayed and itemsSkipped together give the running index of history items and the
     * denominator of the success rate.
     */
    private var itemsPlayed: Int = 0
    private var itemsSkipped: Int = 0
    /**
     * The sum of the durations passed to recordPlaybackCompleted, not time measured by this class.
     */
    private var totalPlaybackTimeMs: Long = 0

    /**
     * Inicia uma nova sessão de monitoramento
     */
    fun startSession() {
        Log.i(TAG, "Starting new playback session")
        sessionStartTime = System.currentTimeMillis()
        // elapsedRealtime keeps counting through sleep and is not affected by changes to the
        // system clock.
        sessionStartElapsed = SystemClock.elapsedRealtime()
        // Each list is cleared under its own lock, the same lock the readers take before copying
        // it.
        synchronized(playbackHistory) {
            playbackHistory.clear()
        }
        synchronized(recentErrors) {
            recentErrors.clear()
        }
        itemsPlayed = 0
        itemsSkipped = 0
        totalPlaybackTimeMs = 0
        // The playlist fields are not reset here and keep the values from the last
        // updatePlaylistInfo call.
        currentMedia = null
    }

    /**
     * Atualiza informações da playlist atual
     */
    fun updatePlaylistInfo(playlistId: String?, totalItems: Int, currentIndex: Int) {
        currentPlaylistId = playlistId
        currentPlaylistSize = totalItems
        currentPlaylistIndex = currentIndex
    }

    /**
     * Registra o início da reprodução de uma mídia
     */
    fun onMediaStarted(mediaId: String, mediaName: String, mediaType: String, durationMs: Long, source: String = "local") {
        Log.d(TAG, "Media started: $mediaId ($mediaName)")

        // Replaces any previous current item without adding it to history; positionMs starts at 0
        // and isBuffering at false.
        currentMedia = CurrentMediaState(
            id = mediaId,
            name = mediaName,
            type = mediaType,
            durationMs = durationMs,
            source = source,
            startedAt = System.currentTimeMillis()
        )
    }

    /**
     * Atualiza posição de reprodução
     */
    fun updatePosition(positionMs: Long, isBuffering: Boolean = false) {
        // Does nothing when no media is current, for example after a completion or before the
        // first onMediaStarted.
        currentMedia?.apply {
            this.positionMs = positionMs
            this.isBuffering = isBuffering
        }
    }

    /**
     * Registra conclusão da reprodução de uma mídia
     */
    fun recordPlaybackCompleted(mediaId: String, mediaName: String, mediaType: String, durationMs: Long) {
        // The counter goes up before the index is built, so the first item recorded in a session
        // gets index 0.
        itemsPlayed++
        totalPlaybackTimeMs += durationMs

        // Example: after 2 completions and 1 skip, a third completion makes itemsPlayed 3 and the
        // index 3 + 1 - 1 = 3.
        addToHistory(PlaybackHistoryItem(
            index = itemsPlayed + itemsSkipped - 1,
            mediaId = mediaId,
            mediaName = mediaName,
            mediaType = mediaType,
            status = "completed",
            skipReason = null,
            durationMs = durationMs,
            timestamp = System.currentTimeMillis()
        ))

        Log.d(TAG, "Playback completed: $mediaId (${durationMs}ms)")
        // Clearing the current item makes is_playing false until the next onMediaStarted.
        currentMedia = null
    }

    /**
     * Registra um item que foi pulado
     */
    fun recordSkipped(mediaId: String, mediaName: String, mediaType: String, reason: String) {
        // A skip adds nothing to totalPlaybackTimeMs and leaves currentMedia unchanged.
        itemsSkipped++

        addToHistory(PlaybackHistoryItem(
            index = itemsPlayed + itemsSkipped - 1,
            mediaId = mediaId,
            mediaName = mediaName,
            mediaType = mediaType,
            status = "skipped",
            skipReason = reason,
            durationMs = 0,
            timestamp = System.currentTimeMillis()
        ))

        Log.d(TAG, "Playback skipped: $mediaId (reason: $reason)")
    }

    /**
     * Registra um erro de reprodução
     */
    fun recordError(mediaId: String, mediaName: String, message: String, isFatal: Boolean) {
        // Errors do not change the counters, so they reach the health status only through the size
        // of this list.
        val error = PlaybackError(
            mediaId = mediaId,
            mediaName = mediaName,
            message = message,
            isFatal = isFatal,
            timestamp = System.currentTimeMillis()
        )

        synchronized(recentErrors) {
            recentErrors.add(error)
            // Trimming from the front keeps the newest entries; with 20 stored, a 21st add removes
            // the oldest one.
            while (recentErrors.size > MAX_RECENT_ERRORS) {
                recentErrors.removeAt(0)
            }
        }

        Log.w(TAG, "Playback error: $mediaId - $message (fatal: $isFatal)")
    }

    /**
     * Registra uma recuperação bem-sucedida
     */
    fun recordRecovery(mediaId: String, mediaName: String, recoveryType: String) {
        Log.i(TAG, "Recovery successful: $mediaId - type: $recoveryType")

        // Registra a recuperação como entrada não fatal na lista de erros recentes
        val error = PlaybackError(
            mediaId = mediaId,
            mediaName = mediaName,
            message = "Auto-recovery: $recoveryType",
            isFatal = false,
            timestamp = System.currentTimeMillis()
        )

        // Recovery notes share the cap and the lock with recordError, so many recoveries can push
        // real errors out of the list.
        synchronized(recentErrors) {
            recentErrors.add(error)
            while (recentErrors.size > MAX_RECENT_ERRORS) {
                recentErrors.removeAt(0)
            }
        }
    }

    /**
     * Adiciona item ao histórico
     */
    private fun addToHistory(item: PlaybackHistoryItem) {
        // The add and the trim run under one lock, so a reader never copies the list between the
        // two steps.
        synchronized(playbackHistory) {
            playbackHistory.add(item)
            // Drops the oldest entries so the history keeps at most MAX_HISTORY_ITEMS. The index of
            // each item is the session's running total, so it goes on counting once it is full.
            while (playbackHistory.size > MAX_HISTORY_ITEMS) {
                playbackHistory.removeAt(0)
            }
        }
    }

    /**
     * Retorna o status atual de reprodução em formato JSON
     */
    fun getPlaybackStatus(): JSONObject {
        // Each section reads the fields at its own moment, so the current item and the counters
        // are not taken as one snapshot.
        val status = JSONObject()

        // Status geral
        status.put("is_playing", currentMedia != null)

        // Mídia atual
        currentMedia?.let { media ->
            val mediaJson = JSONObject()
            // current_media is left out entirely when nothing is playing, rather than written as
            // null.
            mediaJson.put("id", media.id)
            mediaJson.put("name", media.name)
            mediaJson.put("type", media.type)
            mediaJson.put("position_ms", media.positionMs)
            mediaJson.put("duration_ms", media.durationMs)
            mediaJson.put("is_buffering", media.isBuffering)
            mediaJson.put("source", media.source)
            mediaJson.put("started_at", media.startedAt)
            status.put("current_media", mediaJson)
        }

        // Informações de playlist
        val playlistJson = JSONObject()
        // An unset playlist id is written as an empty string, so the key is always present.
        playlistJson.put("id", currentPlaylistId ?: "")
        playlistJson.put("total_items", currentPlaylistSize)
        playlistJson.put("current_index", currentPlaylistIndex)
        status.put("playlist", playlistJson)

        // Estatísticas de sessão
        val sessionJson = JSONObject()
        sessionJson.put("started_at", sessionStartTime)
        // This is the time since startSession, measured on the monotonic clock.
        sessionJson.put("duration_ms", SystemClock.elapsedRealtime() - sessionStartElapsed)
        sessionJson.put("items_played", itemsPlayed)
        sessionJson.put("items_skipped", itemsSkipped)
        sessionJson.put("total_playback_time_ms", totalPlaybackTimeMs)
        status.put("session", sessionJson)

        // Histórico (últimos 5 itens)
        val historyList = synchronized(playbackHistory) {
            // Copies are taken under each lock and the JSON is built outside it, so writers are
            // not held up while this serializes.
            playbackHistory.toList()
        }
        val recentHistoryList = synchronized(recentErrors) {
            recentErrors.toList()
        }

        val recentHistory = JSONArray()
        // takeLast returns the whole list when it has fewer than five items, and an empty list
        // when it has none.
        for (item in historyList.takeLast(5)) {
            recentHistory.put(historyItemToJson(item))
        }
        status.put("recent_history", recentHistory)

        // Erros recentes (últimos 5)
        val recentErrorsJson = JSONArray()
        // These entries may include recovery notes, which carry is_fatal false.
        for (error in recentHistoryList.takeLast(5)) {
            recentErrorsJson.put(errorToJson(error))
        }
        status.put("recent_errors", recentErrorsJson)

        // Status de saúde
        status.put("health", getHealthStatus())

        return status
    }

    /**
     * Retorna informações da mídia atual
     */
    fun getCurrentMediaInfo(): MediaInfo? {
        // Combines the current item with the playlist fields from updatePlaylistInfo, and returns
        // null when nothing is current.
        return currentMedia?.let { media ->
            MediaInfo(
                id = media.id,
                name = media.name,
                type = media.type,
                playlistIndex = currentPlaylistIndex,
                playlistSize = currentPlaylistSize,
                positionMs = media.positionMs,
                durationMs = media.durationMs,
                isBuffering = media.isBuffering,
                source = media.source,
                startedAt = media.startedAt
            )
        }
    }

    /**
     * Retorna histórico de reprodução em formato JSON
     */
    fun getPlaybackHistory(): JSONObject {
        // Returns every kept item, oldest first; once trimming starts, total_items is the number
        // kept, not the session total.
        val historyList = synchronized(playbackHistory) {
            playbackHistory.toList()
        }

        val history = JSONObject()
        history.put("total_items", historyList.size)

        val itemsArray = JSONArray()
        for (item in historyList) {
            itemsArray.put(historyItemToJson(item))
        }
        history.put("sequence", itemsArray)

        return history
    }

    /**
     * Retorna status de saúde do player
     */
    fun getHealthStatus(): JSONObject {
        // Example: 7 played and 3 skipped give 700 / 10 = 70 by integer division; with no errors
        // that is warning, since 70 < 80, and no low-success issue, since 70 is not below 70.
        val totalItems = itemsPlayed + itemsSkipped
        val successRate = if (totalItems > 0) {
            (itemsPlayed * 100 / totalItems)
        } else {
            // With no items yet, the rate defaults to 100, so it cannot trigger the critical or
            // warning branch by itself.
            100
        }

        // This also counts recovery notes, and it can be at most MAX_RECENT_ERRORS because the
        // record methods trim the list.
        val errorCount = recentErrors.size
        // Order matters: a session with no items but one error is warning, not unknown, because
        // the error check comes first.
        val status = when {
            errorCount > 5 || successRate < 50 -> HEALTH_CRITICAL
            errorCount > 0 || successRate < 80 -> HEALTH_WARNING
            totalItems == 0 -> HEALTH_UNKNOWN
            else -> HEALTH_HEALTHY
        }

        // Identifica problemas
        val issues = mutableListOf<String>()

        // Issues are checked apart from the status; for example, 20 played and 4 skipped give a
        // rate of 83 and, with no errors, a healthy status that still lists this issue.
        if (itemsSkipped > 3) {
            issues.add("Many skipped items")
        }

        if (recentErrors.size > 3) {
            issues.add("Multiple errors")
        }

        if (successRate < 70) {
            issues.add("Low success rate")
        }

        val health = JSONObject()
        health.put("status", status)
        health.put("success_rate", successRate)
        health.put("total_errors", errorCount)
        health.put("issues", JSONArray(issues))

        return health
    }

    /**
     * Converte histórico para JSON
     */
    private fun historyItemToJson(item: PlaybackHistoryItem): JSONObject {
        val json = JSONObject()
        json.put("index", item.index)
        json.put("media_id", item.mediaId)
        json.put("media_name", item.mediaName)
        json.put("media_type", item.mediaType)
        json.put("status", item.status)
        // skip_reason is written only for skipped items; completed items have no such key.
        item.skipReason?.let { json.put("skip_reason", it) }
        json.put("duration_ms", item.durationMs)
        json.put("timestamp", item.timestamp)
        return json
    }

    /**
     * Converte erro para JSON
     */
    private fun errorToJson(error: PlaybackError): JSONObject {
        val json = JSONObject()
        json.put("media_id", error.mediaId)
        json.put("media_name", error.mediaName)
        json.put("message", error.message)
        // The same shape serves both real errors and recovery notes, which differ only in message
        // and fatality.
        json.put("is_fatal", error.isFatal)
        json.put("timestamp", error.timestamp)
        return json
    }

    /**
     * Retorna contagem de itens reproduzidos
     */
    fun getItemsPlayedCount(): Int = itemsPlayed

    /**
     * Retorna contagem de itens pulados
     */
    fun getItemsSkippedCount(): Int = itemsSkipped

    /**
     * Retorna se a reprodução está ativa
     */
    fun isPlaying(): Boolean = currentMedia != null
}
