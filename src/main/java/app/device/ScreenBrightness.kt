/*
 * Dims the app by laying a DimOverlayView over the activity's content view instead of changing the
 * window brightness. The chosen percentage is saved in "app_prefs", and restoreBrightness
 * reapplies it. setBrightness is the manual path: it calls clearSchedule on the registered
 * scheduler, then applies and saves the value. applyBrightness with persist = false applies a
 * value without overwriting the saved one.
 */
package app.device

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

object ScreenBrightness {
    /**
     * Set through setActiveTask; only setBrightness uses it.
     */
    private var activeTask: BrightnessScheduler? = null

    fun setBrightness(activity: Activity, percent: Int) {
        activeTask?.clearSchedule()
        applyBrightness(activity, percent, persist = true)
    }

    fun applyBrightness(activity: Activity, percent: Int, persist: Boolean) {
        val clamped = percent.coerceIn(0, 100)

        // The preference write happens on the caller's thread, before the view work is posted to
        // the UI thread.
        if (persist) {
            activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .edit().putInt("screen_brightness_percent", clamped).apply()
        }

        activity.runOnUiThread {
            try {
                val wp = activity.window.attributes
                // The window brightness is reset to the system value every time, so the overlay
                // alone sets the visible level.
                wp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                activity.window.attributes = wp
                applyDimOverlay(activity, clamped)
                Log.i("ScreenBrightness", "Brilho do app (overlay): ${clamped}%")
            } catch (e: Exception) {
                Log.e("ScreenBrightness", "Falha ao aplicar brilho", e)
            }
        }
    }

    private fun applyDimOverlay(activity: Activity, percent: Int) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val OVERLAY_TAG = "playtv_brightness_dim_overlay"
        // Found by tag. A view with that tag that is not a DimOverlayView is treated as absent.
        val existing = content.findViewWithTag<View>(OVERLAY_TAG) as? DimOverlayView

        if (percent >= 100) {
            // Remove overlay completely when brightness is 100%
            existing?.let { content.removeView(it) }
            return
        }

        val overlay = if (existing == null) {
            DimOverlayView(activity).apply {
                tag = OVERLAY_TAG
                layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
                content.addView(this)
            }
        } else {
            // Moves the existing overlay above any views added to content since it was created.
            content.bringChildToFront(existing)
            existing
        }
        overlay.visibility = View.VISIBLE
        // Alpha is the inverse of brightness: 70% gives 0.3 and 0% gives 1.0.
        overlay.alpha = 1f - (percent / 100f)
    }

    fun restoreBrightness(activity: Activity) {
        val saved = getSavedBrightness(activity)
        // The default of -1 means no value was ever saved, so nothing is applied.
        if (saved in 0..100) {
            applyBrightness(activity, saved, persist = false)
        }
    }

    fun getSavedBrightness(context: Context): Int {
        return context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .getInt("screen_brightness_percent", -1)
    }

    fun setActiveTask(task: BrightnessScheduler?) {
        activeTask = task
    }
}
