package app.device

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings

/** Persiste a janela de manutenção nas SharedPreferences "playtv_maintenance".
 *
 *  Expiração: timestamp em elapsedRealtime (monotônico, imune a voltar o
 *  relógio) + boot_id. Reboot real ZERA o elapsedRealtime, então um marcador
 *  de "antes do reboot" não pode ser comparado — no mesmo boot_id usamos o
 *  elapsedRealtime; em boot_id diferente a janela é considerada expirada. */
object MaintenanceWindow {
    /**
     * until_elapsed and boot_id are only meaningful together; one without the other is treated as
     * no window.
     */
    private const val KEY_UNTIL = "until_elapsed"
    private const val KEY_BOOT = "boot_id"

    // Tempo extra liberado depois que o usuário SAI do app pelo botão HOME.
    private const val USER_LEFT_GRACE_MS = 5 * 60_000L
    // Momento (e boot) em que o usuário saiu pelo HOME.
    private const val KEY_USER_LEFT_AT = "user_left_at"
    private const val KEY_USER_LEFT_BOOT = "user_left_boot"

    private fun bootId(context: Context): String {
        return try {
            // Muda a cada reboot real; estável o suficiente para validar só
            // a vida da janela de manutenção.
            val count = Settings.Global.getInt(
                context.contentResolver,
                Settings.Global.BOOT_COUNT,
                -1
            )
            // With BOOT_COUNT the id is "c" plus the counter. Without it, the boot moment in wall
            // time is bucketed into 120000 ms steps, so small clock drift keeps the same id. A
            // wall clock change larger than that, or a boot near a bucket edge, yields a new id
            // and expires the window.
            if (count >= 0) "c$count"
            else "t${(System.currentTimeMillis() - android.os.SystemClock.elapsedRealtime()) / 120000L}"
        } catch (_: Exception) {
            "t${(System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 120000L}"
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(
            "playtv_maintenance",
            Context.MODE_PRIVATE
        )

    /** Grava a janela de `minutes` minutos a partir de agora. */
    fun saveWindow(context: Context, minutes: Int) {
        // minutes * 60_000L is evaluated as Long, so a large minutes value cannot overflow Int;
        // e.g. 10 minutes adds 600000 ms.
        prefs(context).edit()
            .putLong(KEY_UNTIL, SystemClock.elapsedRealtime() + minutes * 60_000L)
            .putString(KEY_BOOT, bootId(context))
            .apply()
    }

    /** Tempo restante: o maior entre a janela do servidor e o cooldown de
     *  "usuário saiu pro HOME há pouco". */
    fun getRemainingMillis(context: Context): Long {
        // Either source can keep this above zero; a cooldown alone is enough for isTimerActive,
        // but not for isBlocked.
        return maxOf(serverRemaining(context), cooldownRemaining(context))
    }

    // true se HOUVER alguma janela ativa (servidor ou cooldown).
    fun isTimerActive(context: Context): Boolean = getRemainingMillis(context) > 0L

    /** Tempo restante só da janela do servidor; limpa a janela se expirou ou houve reboot. */
    fun serverRemaining(context: Context): Long {
        val p = try {
            prefs(context)
        } catch (_: Exception) {
            return 0L
        }
        val until = p.getLong(KEY_UNTIL, 0L)
        if (until <= 0L) return 0L
        // elapsedRealtime restarts at zero on reboot, so a stored until from another boot cannot
        // be compared; the window is dropped instead.
        if (p.getString(KEY_BOOT, null) != bootId(context)) {
            // Only the server window is dropped; the cooldown keeps its own boot check.
            p.edit().remove(KEY_UNTIL).apply() // reboot: expirada
            return 0L
        }
        val remaining = until - SystemClock.elapsedRealtime()
        if (remaining <= 0L) {
            p.edit().remove(KEY_UNTIL).apply()
            return 0L
        }
        return remaining
    }

    /** Marca que o usuário saiu do app: grava o início do cooldown curto. */
    fun markUserLeft(context: Context) {
        try {
            prefs(context).edit()
                .putLong(KEY_USER_LEFT_AT, SystemClock.elapsedRealtime())
                .putString(KEY_USER_LEFT_BOOT, bootId(context))
                .apply()
        } catch (_: Exception) {}
    }

    private fun cooldownRemaining(context: Context): Long {
        val p = try {
            prefs(context)
        } catch (_: Exception) {
            return 0L
        }
        val left = p.getLong(KEY_USER_LEFT_AT, 0L)
        if (left <= 0L) return 0L
        // Unlike serverRemaining, a stale cooldown is not removed here; it just reads as zero
        // until cleared or overwritten.
        if (p.getString(KEY_USER_LEFT_BOOT, null) != bootId(context)) return 0L // reboot zerou
        // Clamped at zero; e.g. left at 1000000 ms and now 1200000 ms leaves 100000 ms of the
        // 300000 ms grace.
        return (left + USER_LEFT_GRACE_MS - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
    }

    /** Zera o cooldown "usuário saiu pro HOME". */
    fun clearUserLeftMark(context: Context) {
        try {
            val p = prefs(context)
            if (p.contains(KEY_USER_LEFT_AT)) {
                // Only the start time is removed; user_left_boot remains but is harmless because
                // cooldownRemaining returns zero without the start.
                p.edit().remove(KEY_USER_LEFT_AT).apply()
            }
        } catch (_: Exception) {}
    }

    /** NÃO encolhe uma janela já ativa: só grava quando a janela do servidor
     *  restante é menor que `minutes` minutos. */
    fun ensureWindow(context: Context, minutes: Int = 5) {
        // serverRemaining may clear an expired window first; a longer active window is kept
        // unchanged.
        if (serverRemaining(context) < minutes * 60_000L) {
            saveWindow(context, minutes)
        }
    }

    /** Remove a janela do servidor e o cooldown. */
    fun clearWindow(context: Context) {
        prefs(context).edit().remove(KEY_UNTIL).remove(KEY_USER_LEFT_AT).apply()
    }

    /** true só durante a janela do servidor; o cooldown de "saiu pelo HOME"
     *  não bloqueia. */
    fun isBlocked(context: Context): Boolean = serverRemaining(context) > 0L
}
