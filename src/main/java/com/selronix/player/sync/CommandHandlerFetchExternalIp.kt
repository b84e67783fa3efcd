package com.selronix.player.sync

import java.net.URL
import java.net.HttpURLConnection

/** Tenta obter o IP externo/público do device (via API pública). */
internal fun fetchExternalIp(service: String): String? {
    val url = URL(service)
    val conn = url.openConnection() as HttpURLConnection
    conn.connectTimeout = 3000
    conn.readTimeout = 3000
    conn.requestMethod = "GET"

    // Any connection or read failure throws to the caller, after the reader and the connection
    // are closed.
    val ip = try {
        conn.inputStream.bufferedReader().use { it.readText() }.trim()
    } finally {
        conn.disconnect()
    }

    // Validate IP format
    if (ip.matches(Regex("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$"))) {
        return ip
    }
    return null
}
