/*
 * Checks whether the app can start itself at boot and pushes the device toward making that
 * possible. canAutoStart passes if any one of default home, overlay permission, leanback feature
 * or device owner holds, and always passes below Android 10. buildDiagnostics captures the same
 * checks as JSON, which is attached to each remote log entry. requestHomeRole and
 * wasOverlayRevoked store their state in the private "playtv_autostart" preferences, so what they
 * return depends on what earlier calls saved. Each probe catches its own exceptions and returns
 * false.
 */
package app.device

import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.selronix.player.monitoring.RemoteLogger
import org.json.JSONObject

object AutoStartHelper {

    /**
     * Indica se o app consegue se auto-iniciar no boot.
     */
    fun canAutoStart(context: Context): Boolean {
        // Evaluated left to right and stops at the first true: below Android 10 nothing else runs,
        // and the device-owner lookup runs only when the three checks before it are all false.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                isDefaultHome(context) ||
                canDrawOverlays(context) ||
                hasLeanback(context) ||
                DeviceOwnerHelper.isDeviceOwner(context)
    }

    /**
     * Detecta se a permissao de sobreposicao, concedida na verificacao anterior,
     * nao esta mais concedida. O estado atual e' guardado para a proxima verificacao.
     */
    fun wasOverlayRevoked(context: Context): Boolean {
        return try {
            val sp = context.getSharedPreferences("playtv_autostart", Context.MODE_PRIVATE)
            // Defaults to false, so on the very first call a missing permission never counts as
            // revoked.
            val previouslyGranted = sp.getBoolean("overlay_granted_before", false)
            val grantedNow = canDrawOverlays(context)

            // Written only on change, so each revocation is reported once: stored true and now
            // false saves false and returns true; the next call sees false/false and returns
            // false.
            if (grantedNow != previouslyGranted) {
                sp.edit().putBoolean("overlay_granted_before", grantedNow).apply()
            }

            if (previouslyGranted && !grantedNow) {
                RemoteLogger.log(
                    "warning",
                    "boot",
                    "Sobreposição foi REVOGADA (a ROM zera a permissão ao reiniciar)",
                    buildDiagnostics(context).toString()
                )
                true
            } else {
                false
            }
        } catch (_: Exception) {
            // Any exception, whether from preferences, the permission check or the remote log,
            // returns false.
            false
        }
    }

    fun canDrawOverlays(context: Context): Boolean {
        return try {
            Settings.canDrawOverlays(context)
        } catch (_: Exception) {
            false
        }
    }

    fun isDefaultHome(context: Context): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            // Without a chosen default, this resolves to the system chooser rather than a
            // launcher, so the package check fails until a home app is picked.
            val resolve = context.packageManager
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            resolve?.activityInfo?.packageName == context.packageName
        } catch (_: Exception) {
            false
        }
    }

    fun hasLeanback(context: Context): Boolean {
        return try {
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Best effort: a logging failure is dropped and never stops the home request that called it.
     */
    private fun logHomeRequest(context: Context, reason: String, via: String) {
        try {
            RemoteLogger.log(
                "info",
                "boot",
                "Pedido para ser a tela inicial ($reason via $via)",
                buildDiagnostics(context).toString()
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Pede para ser o launcher padrao, pelo RoleManager (Android 10+) ou, como
     * alternativa, pelas telas de configuracao de app inicial / apps padrao.
     *
     * So pede com o auto-inicio ativo e no maximo uma vez por [reason].
     *
     * @return true se algum pedido visivel foi disparado.
     */
    fun requestHomeRole(activity: Activity, reason: String): Boolean {
        // These two early returns run before the per-reason flag is read or written, so they never
        // use up the single request allowed for a reason.
        if (!AppPreferences.isAutoStartEnabled(activity)) {
            return false
        }

        if (isDefaultHome(activity)) {
            return false
        }

        val prefs = activity.getSharedPreferences("playtv_autostart", Context.MODE_PRIVATE)
        val flagHome = "home_asked_$reason"
        if (prefs.getBoolean(flagHome, false)) {
            return false
        }
        // Saved before any request is tried, so each reason gets at most one attempt, even if no
        // screen ends up opening.
        prefs.edit().putBoolean(flagHome, true).apply()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val roleManager = activity.getSystemService(RoleManager::class.java)
                // The role dialog is used only when the role exists and isn't held yet; otherwise,
                // or if the service throws, the code falls through to the settings screens.
                if (roleManager != null &&
                    roleManager.isRoleAvailable(RoleManager.ROLE_HOME) &&
                    !roleManager.isRoleHeld(RoleManager.ROLE_HOME)
                ) {
                    val intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME)
                    activity.startActivityForResult(intent, 7301)
                    logHomeRequest(activity, reason, "role")
                    return true
                }
            } catch (e: Exception) {
                Log.w(TAG, "RoleManager indisponivel: ${e.message}")
            }
        }

        // Alternativa: abre as configuracoes de app inicial / apps padrao
        val candidates = listOf(
            Settings.ACTION_HOME_SETTINGS,
            Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS
        )
        // Tried in list order, stopping at the first that starts; a throw, such as when no
        // activity handles the action, moves on to the next.
        for (action in candidates) {
            try {
                activity.startActivityForResult(Intent(action), 7301)
                logHomeRequest(activity, reason, action)
                return true
            } catch (_: Exception) {
                // tenta o proximo
            }
        }
        return false
    }

    /**
     * Abre outro Launcher instalado, preferindo um Launcher de sistema, se houver.
     *
     * @return true se conseguiu abrir outro app.
     */
    fun openOtherLauncher(activity: Activity): Boolean {
        return try {
            val pm = activity.packageManager
            val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            val resolves = pm.queryIntentActivities(homeIntent, 0)

            // Keeps only home activities that can be started by explicit class name: not this app,
            // not the settings package, exported, and requiring no permission.
            val candidates = resolves.filter { r ->
                val pkg = r.activityInfo.packageName
                pkg != activity.packageName &&
                        pkg != "com.android.settings" &&
                        r.activityInfo.permission == null &&
                        r.activityInfo.exported
            }.sortedByDescending { it.activityInfo.applicationInfo.flags and
                    // A descending sort on a Boolean puts true first, so system launchers come
                    // first, and the stable sort keeps query order within each group: [third-party
                    // A, system B, third-party C] becomes [B, A, C].
                    android.content.pm.ApplicationInfo.FLAG_SYSTEM != 0 }

            val pick = candidates.firstOrNull() ?: return false
            val openIntent = Intent(homeIntent).apply {
                setClassName(pick.activityInfo.packageName, pick.activityInfo.name)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(openIntent)
            true
        } catch (e: Exception) {
            Log.w(TAG, "openOtherLauncher falhou: ${e.message}")
            false
        }
    }

    /**
     * Every value is queried again at call time; auto_start_enabled is reported but is not part of
     * guaranteed, which is the result of canAutoStart.
     */
    fun buildDiagnostics(context: Context): JSONObject {
        return JSONObject().apply {
            put("default_home", isDefaultHome(context))
            put("overlay", canDrawOverlays(context))
            put("leanback", hasLeanback(context))
            put("device_owner", try {
                DeviceOwnerHelper.isDeviceOwner(context)
            } catch (_: Exception) {
                false
            })
            put("auto_start_enabled", AppPreferences.isAutoStartEnabled(context))
            put("guaranteed", canAutoStart(context))
        }
    }

    private const val TAG = "AutoStartHelper"
}
