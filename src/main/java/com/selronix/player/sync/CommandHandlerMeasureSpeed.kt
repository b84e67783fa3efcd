/*
 * Downloads a test URL to its end and turns the byte count and elapsed time into kilobits and
 * megabits per second. Connection and read errors go to the caller, while a transfer under 10 ms
 * or 100 bytes returns null.
 */
package com.selronix.player.sync

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Mede velocidade de download baixando bytes de uma URL de teste.
 */
internal fun measureSpeed(testUrl: String): JSONObject? {
    val clientConn = URL(testUrl).openConnection()
    clientConn.connectTimeout = 8_000
    clientConn.readTimeout = 12_000
    clientConn.setRequestProperty("User-Agent", "PlayTV-SpeedTest/1.0")
    clientConn.setRequestProperty("Accept", "*/*")
    clientConn.useCaches = false

    // The clock starts before inputStream opens the connection, so connect and first-response time
    // count in elapsedMs.
    val startTime = System.currentTimeMillis()
    val inputStream = clientConn.inputStream
    var totalBytes = 0L
    val buffer = ByteArray(16384)

    // A read timeout or a dropped network still closes the stream and the connection.
    val elapsedMs = try {
        while (true) {
            val bytesRead = inputStream.read(buffer)
            if (bytesRead == -1) break
            totalBytes += bytesRead
        }
        System.currentTimeMillis() - startTime
    } finally {
        inputStream.close()
        (clientConn as? HttpURLConnection)?.disconnect()
    }

    if (elapsedMs < 10 || totalBytes < 100) {
        Log.w("CommandHandler", "Speed test invalid result: $testUrl - $totalBytes bytes em ${elapsedMs}ms")
        return null
    }

    // For example, 1,250,000 bytes in 2,000 ms gives 1,250,000*8*1000/2000 = 5,000,000 bit/s,
    // which is 5000.0 kbps and then 5.0 Mbps. The Long division truncates before the conversion to
    // Double.
    val speedKbps = (totalBytes * 8 * 1000 / elapsedMs) / 1000.0
    val speedMbps = speedKbps / 1000.0

    Log.d("CommandHandler", "Speed test OK: $testUrl - $totalBytes bytes em ${elapsedMs}ms = ${"%.2f".format(speedMbps)} Mbps")

    return JSONObject().apply {
        put("bytes_downloaded", totalBytes)
        put("time_ms", elapsedMs)
        put("speed_kbps", Math.round(speedKbps * 100.0) / 100.0)
        put("speed_mbps", Math.round(speedMbps * 1000.0) / 1000.0)
        put("success", true)
        put("test_url", testUrl)
    }
}
