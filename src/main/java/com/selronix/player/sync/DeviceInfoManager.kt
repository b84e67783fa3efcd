/*
 * Gathers device model, Android and app versions, memory and storage figures, and the MAC address,
 * then either returns them as a map or posts them with the stored token as a DeviceInfoRequest.
 * buildDeviceInfoMap and sendDeviceInfo each compute these values on their own, and only the map
 * carries sdk_version. sendDeviceInfo does nothing without a token and only logs its failures, so
 * callers never see an exception from it.
 */
package com.selronix.player.sync

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.DeviceInfoRequest
import app.device.AppPreferences
import app.device.MacAddressProvider

/**
 * Gerencia envio de informações do dispositivo para a API
 */
class DeviceInfoManager(private val context: Context) {
    private val api = ApiClient.api
    private val prefs = AppPreferences(context)

    /**
     * Returns "unknown" when versionName is null or when looking up this app's own package throws
     * NameNotFoundException.
     */
    private fun getAppVersion(): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName ?: "unknown"
        } catch (e: PackageManager.NameNotFoundException) {
            "unknown"
        }
    }

    fun buildDeviceInfoMap(): Map<String, Any?> {
        val memInfo = Runtime.getRuntime()
        // Integer division truncates to whole megabytes: 268,435,455 bytes becomes 255, not 256.
        val totalMemoryMb = memInfo.totalMemory() / (1024 * 1024)
        // freeMemory is the unused part of the heap this process currently holds, not free device
        // RAM, so it also depends on how far the heap has grown.
        val availableMemoryMb = memInfo.freeMemory() / (1024 * 1024)
        // Storage figures describe the volume that holds the app's filesDir.
        val totalStorage = context.filesDir.totalSpace / (1024 * 1024)
        val availableStorage = context.filesDir.freeSpace / (1024 * 1024)
        return mapOf(
            "device_model" to Build.MODEL,
            "android_version" to Build.VERSION.RELEASE,
            "app_version" to getAppVersion(),
            "sdk_version" to Build.VERSION.SDK_INT,
            "total_memory" to totalMemoryMb,
            "available_memory" to availableMemoryMb,
            "total_storage" to totalStorage,
            "available_storage" to availableStorage,
            "mac_address" to getMacAddress(),
        )
    }

    fun getMacAddress(): String = MacAddressProvider.getMacAddress(context)

    suspend fun sendDeviceInfo(isOnline: Boolean = false) {
        // Without a stored token the method returns before building or sending anything.
        val token = prefs.getToken() ?: return
        try {
            val memInfo = Runtime.getRuntime()
            val totalMemoryMb = memInfo.totalMemory() / (1024 * 1024)
            val availableMemoryMb = memInfo.freeMemory() / (1024 * 1024)
            val totalStorage = context.filesDir.totalSpace / (1024 * 1024)
            val availableStorage = context.filesDir.freeSpace / (1024 * 1024)
            val request =
                DeviceInfoRequest(
                    token = token,
                    initialDeviceInfo = if (isOnline) 1 else 0,
                    updateDeviceInfo = if (isOnline) 0 else 1,
                    deviceModel = Build.MODEL,
                    androidVersion = Build.VERSION.RELEASE,
                    appVersion = getAppVersion(),
                    totalMemory = totalMemoryMb,
                    totalStorage = totalStorage,
                    availableMemory = availableMemoryMb,
                    availableStorage = availableStorage,
                    macAddress = getMacAddress(),
                )
            val response =
                try {
                    // A throw from this call returns right away with only a debug log; the outer
                    // catch handles errors raised anywhere else in the block.
                    api.deviceInfo(request)
                } catch (e: Exception) {
                    Log.d("DeviceInfo", "Dedicated endpoint unavailable, device info will be sent via access.php")
                    return
                }
            if (response.isSuccessful) {
                Log.d("DeviceInfo", "Device info sent successfully")
            } else if (response.code() == 404) {
                Log.d("DeviceInfo", "device_info.php not found (404), device info will be sent via access.php")
            } else {
                Log.w("DeviceInfo", "Failed to send device info: ${response.code()}")
            }
        } catch (e: Exception) {
            Log.e("DeviceInfo", "Exception sending device info", e)
        }
    }
}
