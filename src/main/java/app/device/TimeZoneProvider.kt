package app.device

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * The time zone the schedule and reports run in: the one the server's flags give (RemoteFlags),
 * else the device's own.
 */
object TimeZoneProvider {
    @Volatile
    private var zone: TimeZone? = null

    /** An id the platform does not know is ignored, keeping the zone in use. */
    fun applyTimezone(id: String) {
        // Checked against the platform list because TimeZone.getTimeZone returns GMT for an id it
        // does not know.
        if (id in TimeZone.getAvailableIDs()) zone = TimeZone.getTimeZone(id)
    }

    fun timeZone(): TimeZone = zone ?: TimeZone.getDefault()

    /**
     * A new formatter on each call, since a SimpleDateFormat must not be shared across threads.
     */
    fun format(pattern: String): SimpleDateFormat =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = timeZone() }

    /**
     * Uses the zone in force at call time, so a later applyTimezone does not change calendars
     * already made.
     */
    fun calendar(ms: Long): Calendar = Calendar.getInstance(timeZone()).apply { timeInMillis = ms }
}
