/*
 * Asks DevicePolicyManager whether this app is the device owner and, if so, reboots the device
 * through it. Both methods return false instead of throwing when the service is missing, ownership
 * is absent or a call fails.
 */
package app.device

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.util.Log
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.receiver.PlayTVDeviceAdminReceiver

object DeviceOwnerHelper {
    fun isDeviceOwner(context: Context): Boolean {
        return try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE)
                // A missing service, or one that is not a DevicePolicyManager, yields false rather
                // than a crash.
                as? DevicePolicyManager ?: return false
            dpm.isDeviceOwnerApp(context.packageName)
        } catch (e: Exception) {
            Log.w("DeviceOwnerHelper", "isDeviceOwner falhou: ${e.message}")
            false
        }
    }

    fun rebootDevice(context: Context, reason: String): Boolean {
        // DevicePolicyManager.reboot exists only from API 24, so older versions return false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false
        return try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE)
                as? DevicePolicyManager ?: return false
            if (!dpm.isDeviceOwnerApp(context.packageName)) return false

            val admin = ComponentName(context, PlayTVDeviceAdminReceiver::class.java)
            // Logging failures are swallowed so they cannot stop the reboot.
            try { RemoteLogger.log("warning", "device_owner", "REBOOT do aparelho via Device Owner: $reason") } catch (_: Exception) {}

            dpm.reboot(admin)
            true
        } catch (e: Exception) {
            Log.w("DeviceOwnerHelper", "Reboot via Device Owner falhou: ${e.message}")
            false
        }
    }
}
