/*
 * Handles a set-brightness command. It reads a percentage from brightness_percent, or else from
 * brightness, and applies it through ScreenBrightness when the handler's context is an Activity.
 * Every reply has success and a timestamp, and failures also carry a CommandHandler error code and
 * a Portuguese message.
 */
package com.selronix.player.sync

import android.app.Activity
import app.device.ScreenBrightness
import org.json.JSONObject

internal suspend fun CommandHandler.setScreenBrightnessResult(params: JSONObject?): JSONObject {
    val percent =
        when {
            params == null -> -1
            // brightness_percent wins when both keys are present, and a value that is not an
            // integer becomes -1.
            params.has("brightness_percent") -> params.optInt("brightness_percent", -1)
            params.has("brightness") -> params.optInt("brightness", -1)
            else -> -1
        }
    // Both 0 and 100 are accepted, while 101 or a missing key ends with ERROR_INVALID_PARAMS.
    if (percent < 0 || percent > 100) {
        return JSONObject().apply {
            put("success", false)
            put("code", CommandHandler.ERROR_INVALID_PARAMS)
            put("message", "Informe brightness_percent ou brightness entre 0 e 100")
            put("timestamp", System.currentTimeMillis())
        }
    }
    val activity = context as? Activity
    return if (activity != null) {
        ScreenBrightness.setBrightness(activity, percent)
        JSONObject().apply {
            put("success", true)
            put("brightness_percent", percent)
            put("mode", "manual")
            put("timestamp", System.currentTimeMillis())
        }
    } else {
        JSONObject().apply {
            put("success", false)
            put("code", CommandHandler.ERROR_NOT_AVAILABLE)
            put("message", "Contexto não é Activity; brilho não aplicado")
            put("timestamp", System.currentTimeMillis())
        }
    }
}
