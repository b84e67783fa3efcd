package app.device

import android.app.Activity
import android.graphics.Color
import android.view.View

/**
 * A black full-screen view over the content; its alpha sets how dark the screen looks
 * (ScreenBrightness). It takes no touches or focus.
 */
class DimOverlayView(activity: Activity) : View(activity) {
    init {
        setBackgroundColor(Color.BLACK)
        // Neither clickable nor focusable, so touches and key presses pass through to the content
        // beneath.
        isClickable = false
        isFocusable = false
    }
}
