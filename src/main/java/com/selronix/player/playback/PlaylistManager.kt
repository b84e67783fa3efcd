package com.selronix.player.playback

import android.util.Log

import com.google.gson.Gson
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.persistence.AppDao
import com.selronix.player.sync.api.ManifestResponse
import com.selronix.player.sync.api.MediaItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds the playable list from the stored manifest. Both readers share one parse cache, keyed on
 * the raw JSON string.
 */
class PlaylistManager(
    private val dao: AppDao,
    private val scheduleValidator: ScheduleValidator
) {
    // Cache do agendamento: só re-parseia quando o JSON do manifest muda.
    private var cachedManifestJson: String? = null
    private var cachedManifestResponse: ManifestResponse? = null

    // Log "grade vazia" no maximo 1x a cada 10min
    private var lastEmptyGradeWarnAt: Long = 0L
    private val emptyGradeWarnIntervalMs = 600_000L

    /**
     * Returns every media item regardless of schedule. A missing manifest, null medias or a parse
     * failure all give an empty list.
     */
    suspend fun getAllManifestItems(): List<MediaItem> = withContext(Dispatchers.IO) {
        val manifest = dao.getManifest() ?: return@withContext emptyList()
        try {
            val (response, _) = parseCached(manifest.json)
            response.medias ?: emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "Error getting all manifest items", e)
            emptyList()
        }
    }

    /**
     * The parsed manifest and whether it was parsed now. A cache hit needs the exact same JSON
     * text and a stored result; any change to the string, even whitespace, forces a fresh parse.
     * The pair is read and written under one lock, so a reader never mixes two manifests, and it
     * is written only after parsing succeeds, so a throwing parse leaves the previous pair in place.
     */
    private fun parseCached(json: String): Pair<ManifestResponse, Boolean> = synchronized(this) {
        val cached = cachedManifestResponse
        if (json == cachedManifestJson && cached != null) return@synchronized cached to false
        val parsed: ManifestResponse = Gson().fromJson(json, ManifestResponse::class.java)
        cachedManifestJson = json
        cachedManifestResponse = parsed
        parsed to true
    }

    /**
     * True quando a mídia já venceu na data (da própria mídia ou da playlist).
     */
    fun isFullyExpired(item: MediaItem): Boolean {
        // Either date alone is enough. A null, empty or unparseable date never counts as expired.
        val mediaExpired = scheduleValidator.isDateExpired(item.expires)
        val playlistExpired = scheduleValidator.isDateExpired(item.playlistExpires)
        return mediaExpired || playlistExpired
    }

    /**
     * hasManifest is false only when no manifest row exists. A parse error still reports true,
     * with no items.
     */
    suspend fun loadPlaylist(): PlaylistResult = withContext(Dispatchers.IO) {
        val manifest = dao.getManifest() ?: return@withContext PlaylistResult(
            items = emptyList(),
            isPriorityMode = false,
            hasManifest = false
        )

        try {
            // Só re-parseia o JSON quando o manifest mudou.
            val (response, isNewManifest) = parseCached(manifest.json)
            val allItems = response.medias ?: emptyList()

            // Filter by schedule
            var items = allItems.filter { scheduleValidator.isContentScheduled(it) }

            // Manifest novo: loga, item a item, o agendamento e o resultado do filtro.
            if (isNewManifest) {
                Log.i(
                    TAG,
                    "grade: manifest novo com ${allItems.size} itens"
                )
                for (m in allItems) {
                    Log.i(
                        TAG,
                        "grade item=${m.id} semana=${m.semana} plSemana=${m.playlistSemana} " +
                            "plHora=${m.playlistTimeStart}-${m.playlistTimeEnd} " +
                            "plData=${m.playlistStart}-${m.playlistExpires} => " +
                            if (scheduleValidator.isContentScheduled(m)) "TOCA" else "FILTRADO"
                    )
                }
            }

            // Grade vazia mesmo com mídias no manifest: avisa o servidor no máximo
            // 1x a cada 10min.
            if (allItems.isNotEmpty() && items.isEmpty()) {
                // Fires only when the manifest has media but the schedule removes all of it. An
                // empty manifest gives no warning.
                Log.w(
                    TAG,
                    "⚠️ ${allItems.size} mídias no manifest mas NENHUMA na grade agora (janela de horário ou fuso/relógio)"
                )
                val now = System.currentTimeMillis()
                // Rate-limit só do log remoto.
                if (now - lastEmptyGradeWarnAt >= emptyGradeWarnIntervalMs) {
                    lastEmptyGradeWarnAt = now
                    RemoteLogger.log(
                        type = "warning",
                        tag = "playback",
                        message = "Nenhuma midia na grade (${allItems.size} no manifest) - janela de horario ou fuso/relogio do aparelho"
                    )
                }
            }

            // Priority mode
            val hasPriority = items.any { it.priority == 1 }
            // If any scheduled item has priority 1, every other item is dropped. Priority is
            // checked after schedule filtering, so an off-schedule priority item does not hide the
            // others.
            if (hasPriority) {
                items = items.filter { it.priority == 1 }
            }

            // Sort by position, then playlist
            items = items.sortedWith(compareBy({ it.position }, { it.playlistId }))

            Log.d(TAG, "Playlist loaded: ${items.size} items (priority=$hasPriority)")

            PlaylistResult(items = items, isPriorityMode = hasPriority, hasManifest = true)
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing manifest", e)
            // Keeps hasManifest true so callers can tell a broken manifest from a missing one.
            PlaylistResult(items = emptyList(), isPriorityMode = false, hasManifest = true)
        }
    }

    data class PlaylistResult(
        val items: List<MediaItem>,
        val isPriorityMode: Boolean,
        val hasManifest: Boolean
    )

    companion object {
        private const val TAG = "PlaylistManager"
    }
}
