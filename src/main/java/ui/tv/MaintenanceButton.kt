/*
 * Puts one settings shortcut button on an activity's content frame and opens the maintenance
 * screen from that button or from remote keys. ensureButton creates the button hidden and tagged
 * the first time, and later calls find it by that tag, so showButton and showTemporarily work on
 * the same view. showTemporarily schedules its hide on a main-thread handler and keeps only the
 * latest hide pending, so each call restarts the countdown.
 */
package ui.tv

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.selronix.player.app.MaintenanceActivity

object MaintenanceButton {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the most recent scheduled hide, so that the next call can cancel it instead of letting
     * timers stack.
     */
    private var hideRunnable: Runnable? = null
    fun showButton(
        activity: Activity,
        top: Boolean = false,
        requestFocus: Boolean = false
    ) {
        val btn = ensureButton(activity, top)

        btn.visibility = View.VISIBLE

        if (requestFocus) {
            // Posting delays the focus request until after the current main-thread message, so a
            // button that was just added has a chance to attach first.
            btn.post {
                focusButtonLater(btn)
            }
        }
    }
    private fun focusButtonLater(btn: Button) {
        requestFocusSafely(btn)
    }
    /**
     * Changes only the fill colour; the resting colour is the same one set when the button is
     * created.
     */
    private fun updateFocusColor(v: View, hasFocus: Boolean) {
        (v.background as? GradientDrawable)
            ?.setColor(
                Color.parseColor(
                    if (hasFocus) {
                        "#EE2F6FED"
                    } else {
                        "#CC1F2A3A"
                    }
                )
            )
    }
    private fun onButtonClick(
        activity: Activity,
        v: View
    ) {
        openMaintenance(activity)
    }
    private fun ensureButton(activity: Activity, top: Boolean = false): Button {
        val root = activity.findViewById<FrameLayout>(android.R.id.content)

        // Once the button exists it is returned as is, so top has no effect after creation and the
        // button stays where it was first placed.
        root.findViewWithTag<Button>("ptv_maintenance_button")?.let {
            return it
        }

        // Truncates when converting: at density 1.5, dp(24) is 36 and dp(1) is 1.
        fun dp(value: Int): Int {
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value.toFloat(),
                activity.resources.displayMetrics
            ).toInt()
        }

        val bg = GradientDrawable().apply {
            cornerRadius = dp(24).toFloat()
            setColor(Color.parseColor("#CC1F2A3A"))
            setStroke(dp(1), Color.parseColor("#55FFFFFF"))
        }

        val btn = Button(activity).apply {
            tag = "ptv_maintenance_button"
            text = "⚙  Configurações do aparelho"
            isAllCaps = false
            setTextColor(Color.WHITE)
            textSize = 15f
            background = bg
            isFocusable = true
            setPadding(dp(18), dp(10), dp(18), dp(10))

            // Starts hidden; hideButton sets it back to GONE without removing it, so the tag
            // lookup keeps finding it.
            visibility = View.GONE

            onFocusChangeListener =
                View.OnFocusChangeListener { v, hasFocus ->
                    updateFocusColor(v, hasFocus)
                }

            setOnClickListener { v ->
                onButtonClick(activity, v)
            }
        }

        val gravity =
            if (top) {
                Gravity.TOP or Gravity.END
            } else {
                Gravity.BOTTOM or Gravity.END
            }

        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            gravity
        ).apply {
            setMargins(dp(24), dp(24), dp(24), dp(24))
        }

        root.addView(btn, lp)

        return btn
    }
    private fun requestFocusSafely(v: View) {
        try {
            // requestFocus can refuse in touch mode, so the touch variant is the fallback.
            if (!v.requestFocus()) {
                v.requestFocusFromTouch()
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Checks only the key code, not the action, so each event the caller passes in starts the
     * activity again.
     */
    fun handleKey(activity: Activity, keyCode: Int): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_MENU,
            KeyEvent.KEYCODE_INFO,
            KeyEvent.KEYCODE_SETTINGS,
            KeyEvent.KEYCODE_GUIDE -> {
                openMaintenance(activity)

                true
            }

            else -> false
        }
    }

    // Teclas do controle remoto que abrem a tela de manutencao
    fun isMaintenanceKey(keyCode: Int): Boolean {
        return keyCode == KeyEvent.KEYCODE_MENU ||
            keyCode == KeyEvent.KEYCODE_SETTINGS ||
            keyCode == KeyEvent.KEYCODE_INFO ||
            keyCode == KeyEvent.KEYCODE_GUIDE
    }

    fun openMaintenance(activity: Activity) {
        try {
            activity.startActivity(
                Intent(
                    activity,
                    MaintenanceActivity::class.java
                )
            )
        } catch (_: Exception) {
        }
    }
    fun showTemporarily(
        activity: Activity,
        durationMs: Long = 10_000
    ) {
        // Uses the bottom placement whenever it has to create the button.
        val btn = ensureButton(activity)

        btn.visibility = View.VISIBLE
        btn.bringToFront()
        btn.requestFocus()

        // With the default 10_000 ms, calls at 0 s and 4 s leave a single hide, which fires at 14
        // s.
        hideRunnable?.let {
            handler.removeCallbacks(it)
        }

        hideRunnable = Runnable {
            hideButton(btn)
        }

        handler.postDelayed(
            hideRunnable!!,
            durationMs
        )
    }

    private fun hideButton(btn: Button) {
        try {
            btn.visibility = View.GONE
        } catch (_: Exception) {
        }
    }
}
