package app.device

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class BrightnessScheduler(private val appContext: Context) {
    private var scheduleJob: Job? = null
    private var entries: List<ScheduleEntry> = emptyList()
    /**
     * -1 is outside 0..100, so the next applyCurrentEntry always applies whatever entry matches.
     */
    private var appliedPercent: Int = -1

    private data class ScheduleEntry(
        val hour: Int,
        val minute: Int,
        val brightnessPercent: Int
    ) {
        val minuteOfDay: Int get() = hour * 60 + minute
    }

    /**
     * Aplica a faixa de brilho correta para o horario atual.
     * Encontra a faixa mais recente que ja comecou hoje.
     * Se nenhuma comecou ainda, usa a ultima do schedule (cross-midnight).
     */
    fun applyCurrentEntry(activity: Activity) {
        if (entries.isEmpty()) return
        val now = Calendar.getInstance()
        val currentMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)

        val sorted = entries.sortedBy { it.minuteOfDay }
        // When no entry has started yet today, the latest entry wins because it is still in effect
        // from last night; e.g. entries at 07:00 and 22:00 at 03:15 give the 22:00 value.
        val matched = sorted.lastOrNull { it.minuteOfDay <= currentMinutes }
            ?: sorted.last()

        // Skips reapplying the same percent each minute so the change only runs when the
        // matched value actually differs.
        if (matched.brightnessPercent != appliedPercent) {
            val timeLabel = String.format("(faixa %02d:%02d, agora %02d:%02d)", matched.hour, matched.minute, currentMinutes / 60, currentMinutes % 60)
            Log.i("BrightnessScheduler", "Schedule: aplicando ${matched.brightnessPercent}% $timeLabel")
            ScreenBrightness.applyBrightness(activity, matched.brightnessPercent, persist = false)
            appliedPercent = matched.brightnessPercent
        }
    }

    /**
     * Limpa o schedule: cancela loop, remove dados persistidos.
     */
    fun clearSchedule() {
        cancelRefreshLoop()
        entries = emptyList()
        appliedPercent = -1
        appContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .edit()
            .remove("brightness_schedule_json")
            .putBoolean("brightness_schedule_active", false)
            .apply()
        Log.i("BrightnessScheduler", "Schedule limpo")
    }

    fun hasSchedule(): Boolean = entries.isNotEmpty()

    /**
     * Carrega schedule salvo no SharedPreferences.
     */
    fun loadSchedule() {
        val prefs = appContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // The active flag is checked first so a stored JSON left behind while inactive is ignored.
        if (!prefs.getBoolean("brightness_schedule_active", false)) {
            entries = emptyList()
            return
        }
        val json = prefs.getString("brightness_schedule_json", null)
        if (json.isNullOrEmpty()) {
            entries = emptyList()
            return
        }
        try {
            entries = parseSchedule(JSONArray(json))
            if (entries.isNotEmpty()) {
                Log.i("BrightnessScheduler", "Schedule carregado: ${entries.size} faixas")
            }
        } catch (e: Exception) {
            Log.e("BrightnessScheduler", "Erro ao carregar schedule", e)
            entries = emptyList()
        }
    }

    /**
     * Parseia as faixas do schedule (horario no formato "HH:MM"), ordenadas por minuto do dia.
     */
    private fun parseSchedule(scheduleArray: JSONArray): List<ScheduleEntry> {
        val list = mutableListOf<ScheduleEntry>()
        for (i in 0 until scheduleArray.length()) {
            val obj = scheduleArray.optJSONObject(i) ?: continue
            val startTime = obj.optString("start_time", "")
            val percent = obj.optInt("brightness_percent", -1)
            // Entries with a missing or out-of-range percent are dropped; the -1 default
            // guarantees a missing value fails this check.
            if (percent !in 0..100) continue

            val parts = startTime.split(":")
            if (parts.size != 2) continue
            val hour = parts[0].toIntOrNull() ?: continue
            val minute = parts[1].toIntOrNull() ?: continue
            // Rejects times such as "24:00" or "7:60"; one bad entry is skipped without discarding
            // the rest.
            if (hour !in 0..23 || minute !in 0..59) continue

            list.add(ScheduleEntry(hour, minute, percent))
        }
        return list.sortedBy { it.minuteOfDay }
    }

    /**
     * Salva o JSON do schedule no SharedPreferences.
     */
    fun saveSchedule(scheduleArray: JSONArray) {
        appContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString("brightness_schedule_json", scheduleArray.toString())
            .putBoolean("brightness_schedule_active", scheduleArray.length() > 0)
            .apply()
    }

    /**
     * Atualiza schedule em runtime.
     * Se array vazio, desativa o schedule e cancela o loop.
     */
    fun updateSchedule(scope: CoroutineScope, activity: Activity, scheduleArray: JSONArray) {
        entries = parseSchedule(scheduleArray)
        // The raw array is stored, including entries parseSchedule dropped, and the active flag
        // follows the raw length, not the parsed count.
        saveSchedule(scheduleArray)

        if (entries.isEmpty()) {
            cancelRefreshLoop()
            Log.i("BrightnessScheduler", "Schedule vazio recebido — desativado")
        } else {
            Log.i("BrightnessScheduler", "Schedule atualizado: ${entries.size} faixas")
            // Reset so the current entry is applied even if its percent equals the one already
            // shown.
            appliedPercent = -1
            applyCurrentEntry(activity)
            startRefreshLoop(scope, activity)
        }
    }

    /**
     * Restaura schedule do SharedPreferences e inicia loop de refresh.
     * Se nao houver schedule salvo, nao faz nada.
     */
    fun restoreSchedule(scope: CoroutineScope, activity: Activity) {
        loadSchedule()
        // With nothing loaded no loop is started and brightness is not touched.
        if (entries.isEmpty()) return
        // The current entry is applied now, not at the loop's first tick a minute later.
        applyCurrentEntry(activity)
        startRefreshLoop(scope, activity)
    }

    /**
     * Loop que verifica a cada 60s se a faixa mudou.
     */
    private fun startRefreshLoop(scope: CoroutineScope, activity: Activity) {
        // Only one loop may run at a time; a previous job is cancelled before a new one replaces
        // it.
        scheduleJob?.cancel()
        scheduleJob = scope.launch {
            while (true) {
                delay(60_000) // verificar a cada minuto
                // Ends the loop once clearSchedule or an empty update has emptied the entries,
                // even if the job was not cancelled.
                if (entries.isEmpty()) break
                applyCurrentEntry(activity)
            }
        }
    }

    fun cancelRefreshLoop() {
        scheduleJob?.cancel()
        scheduleJob = null
    }

    /**
     * Serializa entries de volta para JSONArray.
     */
    fun toJson(): JSONArray {
        val array = JSONArray()
        for (entry in entries) {
            val obj = JSONObject()
            // Produces "HH:MM" with zero padding, e.g. 7 and 5 give "07:05", matching what
            // parseSchedule accepts.
            val timeStr = String.format("%02d:%02d", entry.hour, entry.minute)
            obj.put("start_time", timeStr)
            obj.put("brightness_percent", entry.brightnessPercent)
            array.put(obj)
        }
        return array
    }
}
