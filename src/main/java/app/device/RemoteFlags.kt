/*
 * Holds process-wide runtime switches (TLS enforcement, telemetry interval, surface mode) and
 * forwards the timezone to TimeZoneProvider. loadFlags restores saved values from "playtv_flags"
 * and records the application context. applyRemoteFlags applies server AppFlags and persists their
 * non-null fields, which works only after loadFlags has set the context. Both paths go through
 * applyFlags, where a null field keeps the current value.
 */
package app.device

import android.content.Context
import android.util.Log
import com.selronix.player.sync.api.AppFlags

object RemoteFlags {

    /**
     * Volatile so other threads see the latest value; only applyFlags changes it.
     */
    @Volatile var enforceTls: Boolean = false
        private set

    @Volatile var telemetryIntervalMs: Long = 240_000L
        private set

    @Volatile var surfaceMode: String = "texture"
        private set

    private var appContext: Context? = null

    fun loadFlags(context: Context) {
        appContext = context.applicationContext
        try {
            val p = context.getSharedPreferences("playtv_flags", Context.MODE_PRIVATE)
            // A stored 0 or a missing interval becomes null, which leaves the current interval in
            // place (the 240 s default at startup).
            applyFlags(
                p.getString("tls_mode", null),
                p.getInt("telemetry_interval_s", 0).takeIf { it > 0 },
                p.getString("surface_mode", null),
                p.getString("timezone", null)
            )
        } catch (e: Exception) {
            Log.w("RemoteFlags", "init: ${e.message}")
        }
    }

    fun applyRemoteFlags(flags: AppFlags?) {
        if (flags == null) return
        applyFlags(flags.tlsMode, flags.telemetryIntervalS, flags.surfaceMode, flags.timezone)
        try {
            // Before loadFlags, appContext is null and nothing is persisted; the flags are then
            // only applied in memory.
            appContext?.getSharedPreferences("playtv_flags", Context.MODE_PRIVATE)
                ?.edit()?.apply {
                    flags.tlsMode?.let { putString("tls_mode", it) }
                    flags.telemetryIntervalS?.let { putInt("telemetry_interval_s", it) }
                    flags.surfaceMode?.let { putString("surface_mode", it) }
                    flags.timezone?.let { putString("timezone", it) }
                    apply()
                }
        } catch (e: Exception) {
            Log.w("RemoteFlags", "update: ${e.message}")
        }
    }

    private fun applyFlags(tlsMode: String?, telemetryIntervalS: Int?, surfaceMode: String?, timezone: String?) {
        // Any value other than "enforce" (any letter case) turns enforcement off.
        tlsMode?.let { enforceTls = it.equals("enforce", ignoreCase = true) }
        // Clamped to 60..290 seconds, e.g. 30 becomes 60,000 ms and 600 becomes 290,000 ms.
        telemetryIntervalS?.let { telemetryIntervalMs = (it.coerceIn(60, 290)).toLong() * 1000L }
        // Values other than the two accepted modes are ignored, and the previous mode stays.
        surfaceMode?.let { if (it == "surface" || it == "texture") this@RemoteFlags.surfaceMode = it }
        timezone?.let { TimeZoneProvider.applyTimezone(it) }
    }
}
