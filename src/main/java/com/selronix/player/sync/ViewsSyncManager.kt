package com.selronix.player.sync

import android.content.Context
import android.util.Log
import com.selronix.player.persistence.AppDao
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.PlayTVApi
import com.selronix.player.sync.api.SyncViewsRequest
import com.selronix.player.sync.api.ViewData
import com.selronix.player.persistence.AppDatabase
import app.device.AppPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns its own IO scope; scheduled jobs are never cancelled here.
 */
class ViewsSyncManager(private val context: Context) {

    private val dao: AppDao = AppDatabase.getDao(context)
    private val api: PlayTVApi = ApiClient.api
    private val prefs = AppPreferences(context)
    private val scope = CoroutineScope(Dispatchers.IO)
    private var syncJob: Job? = null
    private val BATCH_DELAY = 600000L // 10 minutos

    /**
     * Remove records older than 10 days from the local database
     */
    suspend fun cleanOldRecords() {
        try {
            val calendar = java.util.Calendar.getInstance()
            // The cutoff is formatted as "yyyy-MM-dd HH:mm:ss" text, so deleteOldViews gets a
            // string to compare with the stored dates.
            calendar.add(java.util.Calendar.DAY_OF_YEAR, -10)
            val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
            val tenDaysAgo = dateFormat.format(calendar.time)
            
            val deletedCount = dao.deleteOldViews(tenDaysAgo)
            if (deletedCount > 0) {
                Log.d("ViewsSync", "Cleaned $deletedCount views older than 10 days")
            }
        } catch (e: Exception) {
            Log.e("ViewsSync", "Error cleaning old views", e)
        }
    }

    /**
     * Agenda uma sincronização para execução após 10 minutos.
     * Se já houver uma agendada, nada é feito (será executada com todas as atualizações pendentes).
     */
    fun scheduleSync() {
        // While a job is still waiting or running, further calls are ignored, so views from a
        // burst are sent in one run.
        if (syncJob?.isActive == true) {
            return // Já agendado
        }

        syncJob = scope.launch {
            delay(BATCH_DELAY)
            syncViews()
        }
    }

    /**
     * Tenta sincronizar as visualizações pendentes em lotes de 100.
     */
    suspend fun syncViews() {
        // Without a stored token nothing is sent and pending views stay in the database.
        val currentUserToken = prefs.getToken() ?: return
        
        // 0. Limitar o número de visualizações pendentes no banco local
        try {
            val count = dao.countPendingViews()
            // Caps the pending backlog at 1000 rows by dropping the oldest extra ones; with 1250
            // pending, 250 are removed before the batch is read.
            if (count > 1000) {
                val toRemove = count - 1000
                val deletedCount = dao.deleteOldestPendingViews(toRemove)
                Log.w("ViewsSync", "Cleaned up $deletedCount excess pending views")
            }
        } catch (e: Exception) {
            Log.e("ViewsSync", "Error cleaning excess views", e)
        }

        // 1. Buscar pendentes fora da thread principal
        val pendingViews = withContext(Dispatchers.IO) {
            dao.getUnsyncedViews(100) // Busca 100 por vez
        }
        
        if (pendingViews.isEmpty()) return

        try {
            // 2. Mapear para o formato da API
            val viewsData = pendingViews.map { entry ->
                ViewData(
                    mediaId = entry.mediaId,
                    viewDatetime = entry.viewDateTime,
                    mediaDuration = entry.durationMs
                )
            }

            // 3. Enviar para a API
            Log.d("ViewsSync", "Syncing ${viewsData.size} views...")
            val response = api.syncViews(
                SyncViewsRequest(
                    token = currentUserToken,
                    views = viewsData
                )
            )

            // A batch counts as delivered when the HTTP call succeeds and the body reports status
            // "success" or a synced count above zero; a null body fails both tests.
            if (response.isSuccessful && (response.body()?.status == "success" || (response.body()?.syncedCount ?: 0) > 0)) {
                // 4. Se sucesso, atualiza o flag 'synced' localmente fora da thread principal
                val ids = pendingViews.map { it.id }
                // The three calls run in order: mark, delete synced rows, then prune rows older
                // than ten days; a failure in any of them is caught by the outer catch.
                withContext(Dispatchers.IO) {
                    dao.markViewsAsSynced(ids)
                    
                    // 5. Deleta os registros sincronizados do banco local
                    val deletedCount = dao.deleteSyncedViews()
                    Log.d("ViewsSync", "Synced ${ids.size} views. Deleted $deletedCount synced records.")
                    
                    // Limpeza de registros antigos também após sincronização bem-sucedida
                    cleanOldRecords()
                }
                
                // Se tinha muitos, continua sincronizando
                if (pendingViews.size == 100) {
                    // A full batch of 100 means more rows may be waiting, so the next batch is
                    // sent at once; a smaller batch ends the chain.
                    syncViews()
                }
            } else {
                Log.w("ViewsSync", "Failed to sync views: ${response.code()} - ${response.body()?.message}")
            }
        } catch (e: Exception) {
            Log.e("ViewsSync", "Exception syncing views", e)
        }
    }
}
