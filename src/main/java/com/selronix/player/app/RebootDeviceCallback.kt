package com.selronix.player.app

import android.content.Context
import android.os.PowerManager
import android.util.Log
import app.device.DeviceOwnerHelper

/**
 * WHAT: Reboot físico do dispositivo.
 *
 *   Estratégias em ordem:
 *     1) DeviceOwnerHelper.rebootDevice.
 *     2) PowerManager.reboot(null).
 *     3) Se o PowerManager negar por falta de privilégio, "su -c reboot".
 */
class RebootDeviceCallback(private val activity: PlayerActivity) : () -> Unit {

    override fun invoke() {
        Log.i("PlayerActivity", "reboot_device: tentando reboot")

        // 1) DeviceOwnerHelper.rebootDevice
        if (DeviceOwnerHelper.rebootDevice(activity, "comando reboot_device")) {
            return
        }

        // 2) PowerManager; 3) su quando faltar privilégio
        try {
            val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
            // PowerManager.reboot needs the REBOOT permission, and without it a SecurityException
            // is thrown.
            pm.reboot(null)
        } catch (e: SecurityException) {
            Log.w("PlayerActivity", "reboot bloqueado (sem privilegio): ${e.message}")
            try {
                // The su fallback runs only after a SecurityException, and failures of exec are
                // silently ignored.
                Runtime.getRuntime().exec(arrayOf("su", "-c", "reboot"))
            } catch (e1: Exception) {
            }
        } catch (e: Exception) {
            // Any other failure is logged, and no fallback is attempted.
            Log.e("PlayerActivity", "Erro no reboot: ${e.message}")
        }
    }
}
