/*
 * Runs speed tests against a list of URLs one after another and returns the JSON from the first
 * measureSpeed call that gives a result within 15 seconds. A timeout gives null and moves on to
 * the next URL. Other exceptions are logged and skipped, while cancellation is rethrown.
 */
package com.selronix.player.sync

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

internal suspend fun measureDownloadSpeedTests(): JSONObject {
    // The system property playtv.speed.urls (comma-separated) replaces the public test files.
    val testUrls = System.getProperty("playtv.speed.urls")?.split(",") ?:
        listOf(
            "https://www.cloudflare.com/favicon.ico",
            "https://www.google.com/favicon.ico",
            "https://www.gstatic.com/images/branding/product/1x/gsa_android_64dp.png",
            "https://www.apple.com/favicon.ico",
            "https://www.microsoft.com/favicon.ico",
            "https://www.amazon.com/favicon.ico",
            "https://connect.example/favicon.ico",
        )
    var result: JSONObject? = null

    for (testUrl in testUrls) {
        try {
            result = withTimeoutOrNull(15000) { measureSpeed(testUrl) }
            if (result != null) break
        } catch (e: CancellationException) {
            // The caller's cancellation ends the tests; it is no failed URL.
            throw e
        } catch (e: Exception) {
            Log.w("CommandHandler", "Speed test failed for $testUrl: ${e.javaClass.simpleName} - ${e.message}")
        }
    }

    // This point is reached only when no URL gave a result, so every URL was tried and tested_urls
    // equals their count, for example 7 with the default list.
    return result ?: run {
        Log.e("CommandHandler", "All speed tests failed")
        JSONObject().apply {
            put("success", false)
            put("error", "Could not measure speed - all test URLs failed")
            put("tested_urls", testUrls.size)
        }
    }
}
