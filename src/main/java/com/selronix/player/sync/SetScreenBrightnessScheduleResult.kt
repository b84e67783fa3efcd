/*
 * Handles a brightness-schedule command by passing the schedule array and the Activity to the
 * handler's brightnessScheduler with a new MainScope, then returning the scheduler's entries as
 * JSON. A schedule that is missing or not an array gives ERROR_INVALID_PARAMS. A context that is
 * not an Activity, or a null scheduler, gives ERROR_NOT_AVAILABLE.
 */
package com.selronix.player.sync

import android.app.Activity
import kotlinx.coroutines.MainScope
import org.json.JSONObject

internal suspend fun CommandHandler.setScreenBrightnessScheduleResult(params: JSONObject?): JSONObject {
    val scheduleArray = params?.optJSONArray("schedule")
    if (scheduleArray == null) {
        return JSONObject().apply {
            put("success", false)
            put("code", CommandHandler.ERROR_INVALID_PARAMS)
            put("message", "Informe 'schedule' como array de { start_time, brightness_percent }")
            put("timestamp", System.currentTimeMillis())
        }
    }
    val activity = context as? Activity
    // The local copy lets the null check and the later calls use one value, so the non-null smart
    // cast holds.
    val scheduler = brightnessScheduler
    return if (activity != null && scheduler != null) {
        scheduler.updateSchedule(MainScope(), activity, scheduleArray)
        JSONObject().apply {
            put("success", true)
            put("entries", scheduler.toJson())
            put("mode", "schedule")
            put("timestamp", System.currentTimeMillis())
        }
    } else {
        JSONObject().apply {
            put("success", false)
            put("code", CommandHandler.ERROR_NOT_AVAILABLE)
            put("message", "BrightnessScheduler não disponível")
            put("timestamp", System.currentTimeMillis())
        }
    }
}
