package app.device

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout

/**
 * Screen format (formato) of the station: H (landscape), VE (vertical, turned left) or VD
 * (vertical, turned right). A vertical format turns the content so it stands upright on a TV
 * mounted on its side.
 */
class UpdateHelper(private val context: Context) {

    /** The server's codes and their long names, as one of H, VE or VD; anything else is H. */
    fun normalize(formato: String): String = when (formato.trim().uppercase()) {
        "VD", "VERTICAL_RIGHT" -> "VD"
        "VE", "V", "VERTICAL", "VERTICAL_LEFT" -> "VE"
        else -> "H"
    }

    /** Turns [root] 90° (VD) or 270° (VE) about its centre, sized to the swapped screen; H undoes it. */
    fun applyOrientation(root: FrameLayout, formato: String?) {
        val rotation = when (normalize(formato ?: "H")) {
            "VD" -> 90f
            "VE" -> 270f
            else -> 0f
        }
        val metrics = context.resources.displayMetrics
        root.rotation = rotation
        root.layoutParams = if (rotation == 0f) {
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        } else {
            // Width and height are swapped because a quarter turn puts the view's height across
            // the screen. For example, a 1920x1080 screen gives a 1080x1920 view, which is centred
            // so the turn about its centre lands it on the screen.
            FrameLayout.LayoutParams(metrics.heightPixels, metrics.widthPixels, Gravity.CENTER)
        }
    }
}
