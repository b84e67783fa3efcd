package app.device

import android.content.Context
import android.net.wifi.WifiManager
import android.provider.Settings
import android.util.Log
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

/**
 * Resolve o MAC da box.
 *
 * Ordem de tentativa:
 *  1. NetworkInterface "wlan0"
 *  2. NetworkInterface "eth0"
 *  3. NetworkInterface.getNetworkInterfaces() — percorre TODAS as interfaces
 *  4. WifiManager.getConnectionInfo().getMacAddress() via ApplicationContext
 *  5. Settings.Secure.ANDROID_ID, prefixado com "android_id:"
 *  Sem nenhum resultado, devolve "02:00:00:00:00:00".
 */
internal object MacAddressProvider {

    /**
     * Returns the first value that passes its source's own check, so an earlier source always
     * wins. Never returns null or an empty string; the last resort is the fixed
     * "02:00:00:00:00:00".
     */
    fun getMacAddress(context: Context): String {
        // 1. interface wlan0 (o valor fixo "02:00:00:00:00:00" não identifica a box)
        val wlan0 = getMacForInterface("wlan0")
        if (wlan0 != null && wlan0 != "02:00:00:00:00:00") return wlan0

        // 2. interface eth0
        val eth0 = getMacForInterface("eth0")
        if (eth0 != null && eth0 != "02:00:00:00:00:00") return eth0

        // 3. NetworkInterface — qualquer interface com MAC válido
        getMacFromInterfaces()?.let { return it }

        // 4. WifiManager
        getWifiMacAddress(context)?.let { return it }

        // 5. ANDROID_ID — ignora o valor fixo conhecido "9774d56d682e549c".
        try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            null
        }?.let { aid ->
            if (aid.isNotBlank() && !aid.lowercase() .equals("9774d56d682e549c")) {
                // The prefix keeps an ANDROID_ID value apart from a real colon-separated MAC in
                // anything that stores or compares it.
                return "android_id:" + aid
            }
        }

        return "02:00:00:00:00:00"
    }

    private fun formatMac(mac: ByteArray?): String? {
        // Only 6-byte addresses are accepted; a null or differently sized array yields null so the
        // caller moves to the next source.
        if (mac == null || mac.size != 6) return null
        val sb = StringBuilder(17)
        for (i in mac.indices) {
            if (i > 0) sb.append(':')
            // "%02X" gives two uppercase hex digits per byte, so the result is always 17
            // characters, e.g. 00:1A:2B:3C:4D:5E.
            sb.append(String.format("%02X", mac[i]))
        }
        val v = sb.toString()
        // All-zero counts as no address, which is why the later check for it in
        // getMacFromInterfaces never matches.
        return if (v == "00:00:00:00:00:00") null else v
    }

    /**
     * Lê o MAC de uma interface nomeada via NetworkInterface.getHardwareAddress().
     */
    private fun getMacForInterface(name: String): String? {
        return try {
            val iface = NetworkInterface.getByName(name) ?: return null
            formatMac(iface.getHardwareAddress())
        } catch (e: Exception) {
            Log.w("MacAddressProvider", "Erro lendo MAC de ${name}: ${e.message}")
            null
        }
    }

    /**
     * Percorre TODAS as interfaces de rede procurando qualquer uma com MAC válido.
     */
    private fun getMacFromInterfaces(): String? {
        return try {
            val ifaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (iface in ifaces) {
                val mac = formatMac(iface.getHardwareAddress())
                // "02:00:00:00:00:00" is skipped here so the loop keeps looking at other
                // interfaces instead of stopping on it.
                if (mac != null && mac != "02:00:00:00:00:00" && mac != "00:00:00:00:00:00") {
                    return mac
                }
            }
            null
        } catch (e: Exception) {
            Log.w("MacAddressProvider", "Erro enumerando interfaces: ${e.message}")
            null
        }
    }

    /** Lê o MAC via WifiManager do ApplicationContext. */
    private fun getWifiMacAddress(context: Context): String? {
        return try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return null
            // Uppercased to match formatMac's output before comparing with "02:00:00:00:00:00".
            val mac = wifiManager.connectionInfo?.macAddress
                ?.uppercase()
                ?.trim()
            if (mac.isNullOrEmpty() || mac == "02:00:00:00:00:00") null else mac
        } catch (e: Exception) {
            Log.w("MacAddressProvider", "Erro lendo MAC via WifiManager: ${e.message}")
            null
        }
    }
}
