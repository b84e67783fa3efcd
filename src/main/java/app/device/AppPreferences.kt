/*
 * Keeps the device's identity values (auth token and station id) in three stores: an encrypted
 * SharedPreferences file, a plain SharedPreferences mirror, and a Room key/value table reached
 * through AppDao. Reads try the encrypted store first, then the mirror, then Room. A value found
 * in Room is moved into the encrypted store and its Room row is deleted. Writes go to the mirror
 * and the encrypted store, then delete the Room row. Manifest version, formato and arbitrary keys
 * live only in Room, while UI and update flags live in the plain "app_prefs" file, which the
 * companion functions also read without an instance.
 */
package app.device

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.selronix.player.persistence.AppDao
import com.selronix.player.persistence.AppDatabase
import com.selronix.player.persistence.AppPrefs

class AppPreferences(private val context: Context) {

    private val dao: AppDao = AppDatabase.getInstance(context)

    /**
     * Built lazily on first use. If the keystore or file creation throws, it falls back to a plain
     * file with the same name, so the same keys are then read and written unencrypted.
     */
    private val securePrefs: SharedPreferences by lazy {
        try {
            val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

            EncryptedSharedPreferences.create(
                "playtv_secure_prefs",
                masterKeyAlias,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            Log.e("PreferencesManager", "Failed to create EncryptedSharedPreferences, falling back to standard", e)
            context.getSharedPreferences("playtv_secure_prefs", Context.MODE_PRIVATE)
        }
    }

    // Plain SharedPreferences mirror of the identity keys (auth_token, station_id),
    // read when the encrypted store has no value.
    private val identPrefs: SharedPreferences by lazy {
        context.getSharedPreferences("playtv_ident", Context.MODE_PRIVATE)
    }

    /**
     * Writes only to the identPrefs mirror; a null value removes the key, and any exception is
     * swallowed so a mirror failure never reaches the caller.
     */
    private fun writeSecurePref(key: String, value: String?) {
        try {
            identPrefs.edit().apply {
                if (value == null) remove(key) else putString(key, value)
            }.apply()
        } catch (_: Exception) { }
    }

    suspend fun getToken(): String? {
        // A read failure is treated the same as a missing value, so the lookup falls through to
        // the mirror.
        val primary = try {
            securePrefs.getString("auth_token", null)
        } catch (_: Exception) { null }
        if (primary != null) {
            // Backfills the mirror, so a later read that gets null from securePrefs still finds
            // the token in identPrefs.
            if (identPrefs.getString("auth_token", null) == null) {
                writeSecurePref("auth_token", primary)
            }
            return primary
        }
        // EncryptedSharedPreferences empty — try plain mirror before giving up.
        identPrefs.getString("auth_token", null)?.let { return it }
        // One-shot migration from Room storage.
        val roomValue = dao.getPref("auth_token")
        if (roomValue != null) {
            securePrefs.edit().putString("auth_token", roomValue).apply()
            dao.deletePref("auth_token")
        }
        return roomValue
    }

    suspend fun setToken(token: String) {
        // Order is mirror, then encrypted store (errors ignored), then the Room row is dropped, so
        // an older Room value cannot come back through the migration path in getToken.
        writeSecurePref("auth_token", token)
        try {
            securePrefs.edit().putString("auth_token", token).apply()
        } catch (_: Exception) { }
        dao.deletePref("auth_token")
    }

    suspend fun getStationId(): String? {
        val primary = try {
            securePrefs.getString("station_id", null)
        } catch (_: Exception) { null }
        if (primary != null) {
            // Mirror into the plain store if it is missing there.
            if (identPrefs.getString("station_id", null) == null) {
                writeSecurePref("station_id", primary)
            }
            // Every path that returns a non-null id pushes it to StationSync, whichever store
            // answered; a null result does not call it.
            StationSync.updateStationId(primary)
            return primary
        }
        val mirror = identPrefs.getString("station_id", null)
        if (mirror != null) {
            StationSync.updateStationId(mirror)
            return mirror
        }
        val roomValue = dao.getPref("station_id")
        if (roomValue != null) {
            StationSync.updateStationId(roomValue)
            securePrefs.edit().putString("station_id", roomValue).apply()
            dao.deletePref("station_id")
        }
        return roomValue
    }

    suspend fun setStationId(stationId: String) {
        // StationSync is updated first, so it holds the new id even though the store writes below
        // swallow their errors.
        StationSync.updateStationId(stationId)
        writeSecurePref("station_id", stationId)
        try {
            securePrefs.edit().putString("station_id", stationId).apply()
        } catch (_: Exception) { }
        dao.deletePref("station_id")
    }

    suspend fun getManifestVersion(): String? {
        return dao.getPref("manifest_version")
    }

    suspend fun setManifestVersion(version: String) {
        dao.setPref(AppPrefs("manifest_version", version))
    }

    suspend fun getFormato(): String? {
        // Returns the raw stored value; no default is applied.
        return dao.getPref("formato")
    }

    suspend fun setFormato(formato: String) {
        dao.setPref(AppPrefs("formato", formato))
    }

    suspend fun clearSession() {
        // Wipe each store in its own try block.
        try {
            securePrefs.edit().remove("auth_token").remove("station_id").apply()
        } catch (_: Exception) { }
        try {
            // Clears the whole ident file, not only the two identity keys.
            identPrefs.edit().clear().apply()
        } catch (_: Exception) { }
        try {
            // If one deletion throws, the deletions after it in this block are skipped. Formato
            // and other Room keys are left in place.
            dao.deletePref("auth_token")
            dao.deletePref("station_id")
            dao.deletePref("manifest_version")
        } catch (_: Exception) { }
    }

    // Auto-start preference (plain SharedPreferences)
    fun isAutoStartEnabled(): Boolean {
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // Defaults to true when the key was never written.
        return prefs.getBoolean("auto_start_enabled", true)
    }

    fun setAutoStartEnabled(enabled: Boolean) {
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("auto_start_enabled", enabled).apply()
    }

    // Flag que indica se a permissão de overlay já foi tratada
    fun isOverlayPermissionHandled(): Boolean {
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        return prefs.getBoolean("overlay_permission_handled", false)
    }

    fun setOverlayPermissionHandled(handled: Boolean) {
        // Uses commit(), which writes synchronously, so the flag is on disk when this returns; the
        // other setters use the asynchronous apply().
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("overlay_permission_handled", handled).commit()
    }

    /**
     * Player reuse flag for video→video transitions (default true).
     */
    fun isPlayerReuseV2v(): Boolean {
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        return prefs.getBoolean("player_reuse_v2v", true)
    }

    fun setPlayerReuseV2v(reuse: Boolean) {
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("player_reuse_v2v", reuse).apply()
    }

    /**
     * Exposes the same "app_prefs" file used by the flags here and by ScreenBrightness.
     */
    fun getAppPrefs(): SharedPreferences =
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    suspend fun getPrefOrDefault(key: String, default: String): String {
        return dao.getPref(key) ?: default
    }

    suspend fun setPref(key: String, value: String) {
        dao.setPref(AppPrefs(key, value))
    }

    companion object {

        /**
         * Default duration of the install-state flag.
         */
        private const val DEFAULT_INSTALL_STATE_WINDOW_MS = 10L * 60 * 1000L

        private const val UPDATE_INSTALLING_UNTIL_KEY = "update_installing_until"

        /**
         * Marks that an APK install is in progress until now + [durationMs].
         * Repeated calls just extend the window.
         */
        fun markUpdateInstalling(context: Context, durationMs: Long = DEFAULT_INSTALL_STATE_WINDOW_MS) {
            // Stores an absolute deadline. For example, with the default at now = 1,000,000 the
            // value is 1,600,000. A repeated call replaces the deadline, so the window counts from
            // the latest call.
            context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .edit()
                .putLong(UPDATE_INSTALLING_UNTIL_KEY, System.currentTimeMillis() + durationMs)
                .apply()
        }

        fun clearUpdateInstalling(context: Context) {
            context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .edit()
                .remove(UPDATE_INSTALLING_UNTIL_KEY)
                .apply()
        }

        /**
         * Same key and default as the instance method, for callers that only have a Context.
         */
        fun isAutoStartEnabled(context: Context): Boolean {
            val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            return prefs.getBoolean("auto_start_enabled", true)
        }

        fun isUpdateInstalling(context: Context): Boolean {
            val until = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .getLong(UPDATE_INSTALLING_UNTIL_KEY, 0L)
            // A missing key reads as 0, giving false. The flag turns false by itself once the
            // deadline passes, without clearUpdateInstalling.
            return System.currentTimeMillis() < until
        }
    }
}
