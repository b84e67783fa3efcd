/*
 * Decides whether a media item may play right now by checking date windows, weekday lists and a
 * daily time window at both media and playlist level. Every check reads "now" from nowMs and reads
 * dates and clock fields through TimeZoneProvider. A missing or empty field always passes. A date
 * or time that fails to parse is logged and also passes, so bad data does not filter content.
 * isDateExpired checks only expiry and returns false when the value is empty or unparsable.
 */
package com.selronix.player.playback

import android.util.Log

import com.selronix.player.sync.ScreenSync
import com.selronix.player.sync.api.MediaItem

import app.device.TimeZoneProvider

import java.util.Calendar
import java.util.Date

class ScheduleValidator {

    // "Agora": relógio do servidor quando sincronizado; senão, horário do aparelho.
    private fun nowMs(): Long = try {
        // If ScreenSync throws, the device clock is used instead, so scheduling never fails for
        // lack of a server clock.
        if (ScreenSync.hasClockFix()) ScreenSync.serverNowMs() else System.currentTimeMillis()
    } catch (e: Exception) {
        System.currentTimeMillis()
    }

    /** "12:00" / "12:00:00" (ou hora inválida tipo "11:75") -> segundos do dia. */
    private fun parseTimeToSeconds(raw: String): Int? {
        // Only a missing or non-numeric hour gives null; missing or bad minutes and seconds count
        // as 0.
        val parts = raw.trim().split(":")
        val h = parts.getOrNull(0)?.toIntOrNull() ?: return null
        val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
        val s = parts.getOrNull(2)?.toIntOrNull() ?: 0
        // Nothing is range-checked, so "11:75" gives 11*3600 + 75*60 = 44100, which acts as
        // 12:15:00.
        return h * 3600 + m * 60 + s
    }

    /**
     * Date range check
     * start/expires come as "yyyy-MM-dd HH:mm:ss"
     */
    fun checkDateRange(start: String?, expires: String?): Boolean {
        if ((start.isNullOrEmpty()) && (expires.isNullOrEmpty())) return true

        val now = Date(nowMs())
        val sdf = TimeZoneProvider.format("yyyy-MM-dd HH:mm:ss")

        // If the start bound has already returned false, a parse error in expires is never
        // reached; otherwise the exception skips any remaining bound and the method returns true.
        try {
            if (!start.isNullOrEmpty()) {
                val startDate = sdf.parse(start)
                if (startDate != null && now.before(startDate)) return false
            }
            if (!expires.isNullOrEmpty()) {
                val expiresDate = sdf.parse(expires)
                if (expiresDate != null && now.after(expiresDate)) return false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing date range: $start - $expires", e)
        }

        return true
    }

    /**
     * Time range check
     * Supports midnight-spanning ranges (e.g. 15:00 -> 01:00)
     */
    fun checkTimeRange(start: String?, end: String?): Boolean {
        if ((start.isNullOrEmpty()) && (end.isNullOrEmpty())) return true

        val cal = TimeZoneProvider.calendar(nowMs())
        val nowSeconds = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND)

        try {
            val startSeconds = if (!start.isNullOrEmpty()) parseTimeToSeconds(start) else null

            var endSeconds: Int? = null
            if (!end.isNullOrEmpty()) {
                val parsed = parseTimeToSeconds(end)
                if (parsed != null) {
                    // Se endTime não tem segundos, tratar como fim-do-minuto
                    endSeconds = if (end.trim().split(":").size <= 2) parsed + 59 else parsed
                }
            }

            // Spanning midnight
            if (startSeconds != null && endSeconds != null && endSeconds < startSeconds) {
                // With start 15:00 (54000) and end 01:00 (3659), now 23:00 (82800) passes and now
                // 10:00 (36000) fails.
                return (nowSeconds >= startSeconds || nowSeconds <= endSeconds)
            }

            // An unparsable start is null here, so only the end bound applies, and the reverse
            // holds for end.
            if (startSeconds != null && nowSeconds < startSeconds) return false
            if (endSeconds != null && nowSeconds > endSeconds) return false

        } catch (e: Exception) {
            Log.e(TAG, "Error parsing time range: $start - $end", e)
        }

        return true
    }

    /**
     * Week days check
     * days: "1,2,3,4,5" (Calendar DAY_OF_WEEK: 1=Sunday, 7=Saturday)
     */
    fun checkWeekDays(days: String?): Boolean {
        if (days.isNullOrEmpty()) return true

        val todayCal = TimeZoneProvider.calendar(nowMs())
        val todayDow = todayCal.get(Calendar.DAY_OF_WEEK) // 1=Sunday, 7=Saturday

        // Non-numeric entries are dropped; if every entry is dropped, such as "seg,ter", the list
        // is empty and no day passes.
        val allowed = days.split(",").mapNotNull { it.trim().toIntOrNull() }

        return todayDow in allowed
    }

    /**
     * Full schedule check for a media item (media-level + playlist-level)
     */
    fun isContentScheduled(item: MediaItem): Boolean {
        // All five checks run before they are combined, so the debug line can report each result.
        val mediaDate = checkDateRange(item.start, item.expires)
        val playlistDate = checkDateRange(item.playlistStart, item.playlistExpires)
        val mediaWeek = checkWeekDays(item.semana)
        val playlistWeek = checkWeekDays(item.playlistSemana)
        val timeRange = checkTimeRange(item.playlistTimeStart, item.playlistTimeEnd)

        val pass = mediaDate && playlistDate && mediaWeek && playlistWeek && timeRange

        // Diagnóstico: quando uma mídia COM agendamento é filtrada, loga qual critério reprovou
        // (ajuda a achar por que nada toca). Só formata se o nível DEBUG estiver ativo.
        if (!pass && Log.isLoggable(TAG, Log.DEBUG)) {
            // This reads the clock again, so the time it prints can differ slightly from the time
            // the checks used.
            val cal = TimeZoneProvider.calendar(nowMs())
            val dow = cal.get(Calendar.DAY_OF_WEEK)
            val nowHhmm = String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
            Log.d(TAG, "❌ FILTERED item=${item.id} | date=$mediaDate(${item.start}-${item.expires}) " +
                "plDate=$playlistDate(${item.playlistStart}-${item.playlistExpires}) " +
                "week=$mediaWeek(${item.semana},now=$dow) plWeek=$playlistWeek(${item.playlistSemana},now=$dow) " +
                "time=$timeRange(${item.playlistTimeStart}-${item.playlistTimeEnd},now=$nowHhmm) priority=${item.priority}")
        }

        return pass
    }

    fun isDateExpired(expires: String?): Boolean {
        if (expires.isNullOrEmpty()) return false
        val sdf = TimeZoneProvider.format("yyyy-MM-dd HH:mm:ss")
        return try {
            val d = sdf.parse(expires)
            // Expiry is strict: at the exact expiry second the item is not yet expired, matching
            // checkDateRange.
            d != null && Date(nowMs()).after(d)
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing expiry date: $expires", e)
            false
        }
    }

    companion object {
        private const val TAG = "ScheduleValidator"
    }
}
