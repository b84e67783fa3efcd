/*
 * Builds the local maintenance screen entirely in code: a scrolling vertical list of focusable
 * buttons, plus a row of duration choices of 15, 30 or 60 minutes. The chosen duration lives in
 * selectedMinutes. The settings and launcher shortcuts save a MaintenanceWindow of that length
 * before leaving, and returning to the player clears it. A static flag, set in onResume and
 * cleared in onPause, lets other code ask whether this screen is in the foreground.
 */
package com.selronix.player.app

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.selronix.player.monitoring.RemoteLogger
import app.device.AutoStartHelper
import app.device.MaintenanceWindow

// Tela LOCAL de manutencao do aparelho, aberta pelo controle.
//
// Traz atalhos para configurar Wi-Fi, data/hora e abrir outro launcher do
// Android. Durante o tempo escolhido (janela de manutencao, MaintenanceWindow)
// o PlayTVi nao abre sozinho. Ao voltar ao player, a janela e encerrada.
class MaintenanceActivity : AppCompatActivity() {

    companion object {
        // Indica se a tela de manutencao esta em primeiro plano.
        @Volatile private var resumed: Boolean = false
        fun isResumed(): Boolean = resumed
    }

    /**
     * Default duration, kept unless the launching intent carries one of the allowed values.
     */
    private var selectedMinutes: Int = 30

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is accepted only when it equals 15, 30 or 60. A value of 45, or a missing
        // extra (read as 0), leaves 30 in place.
        intent?.getIntExtra("minutes", 0)?.takeIf { it in listOf(15, 30, 60) }?.let {
            selectedMinutes = it
        }
        MaintenanceWindow.ensureWindow(this)
        // Converts density-independent units to whole pixels by truncation, e.g. dp(32) gives 64
        // on a screen with density 2.0.
        val dp = { v: Int -> TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt() }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(32), dp(24), dp(32), dp(24))
        }

        val title = TextView(this).apply {
            text = "Manutenção do aparelho"
            setTextColor(Color.WHITE)
            textSize = 26f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        }
        root.addView(title)

        val description = TextView(this).apply {
            // Set after the intent extra has been applied, so the text already shows the incoming
            // duration.
            showDurationText(this)
            setTextColor(Color.parseColor("#B8C0CC"))
            textSize = 15f
            gravity = Gravity.CENTER
            setPadding(0, dp(8), 0, dp(20))
        }
        root.addView(description)

        val durationButtons = mutableListOf<Button>()
        val durationRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        // Each click updates selectedMinutes, then rebuilds every label and the description, so
        // exactly one button carries the marker.
        listOf(15, 30, 60).forEach { minutes ->
            val durationButton = createOptionButton(dp, "$minutes min") {
                selectedMinutes = minutes
                updateButtons(durationButtons)
                updateMessage(description)
            }.apply {
                // The Int tag is what refreshButtonLabels compares against selectedMinutes and
                // uses to rebuild the label text.
                tag = minutes
                layoutParams = LinearLayout.LayoutParams(dp(130), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    setMargins(dp(6), dp(4), dp(6), dp(12))
                }
            }
            durationButtons.add(durationButton)
            durationRow.addView(durationButton)
        }
        // Marks the initial selection before the screen is shown.
        updateButtons(durationButtons)
        root.addView(TextView(this).apply {
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            text = "Tempo para configurar:"
            setTextColor(Color.parseColor("#B8C0CC"))
            textSize = 15f
        })
        root.addView(durationRow)

        // Falls back from Wi-Fi settings to wireless settings, then to general settings, if a
        // screen cannot be started.
        val wifi = createOptionButton(dp, "Wi-Fi e rede") {
            openSettingsScreen(
                Settings.ACTION_WIFI_SETTINGS,
                Settings.ACTION_WIRELESS_SETTINGS,
                Settings.ACTION_SETTINGS,
            )
        }
        root.addView(wifi)

        root.addView(createOptionButton(dp, "Data e hora") {
            openSettingsScreen(Settings.ACTION_DATE_SETTINGS, Settings.ACTION_SETTINGS)
        })
        root.addView(createOptionButton(dp, "Todas as configurações") {
            openSettingsScreen(Settings.ACTION_SETTINGS)
        })
        root.addView(createOptionButton(dp, "Tela inicial do Android") {
            // Saved before leaving, so the chosen duration applies while the other launcher is in
            // front.
            MaintenanceWindow.saveWindow(this, selectedMinutes)
            logOpenedScreen("launcher")
            if (AutoStartHelper.openOtherLauncher(this)) {
                finish()
            } else {
                // If no other launcher opens, this path saves the window a second time and tries
                // the general settings screen.
                openSettingsScreen(Settings.ACTION_SETTINGS)
            }
        })
        root.addView(createOptionButton(dp, "Voltar para o PlayTVi") {
            returnToPlayer()
        })

        val scroll = ScrollView(this).apply {
            setBackgroundColor(Color.parseColor("#0E1520"))
            isFillViewport = true
            addView(root)
        }
        setContentView(scroll)
        // Posting defers the focus request until the button is attached and laid out, so a remote
        // control starts on Wi-Fi.
        wifi.post { requestButtonFocus(wifi) }
    }

    private fun createOptionButton(
        dp: (Int) -> Int,
        label: String,
        onClick: () -> Unit,
    ): Button = Button(this).apply {
        text = label
        isAllCaps = false
        textSize = 18f
        setTextColor(Color.WHITE)
        isFocusable = true
        background = GradientDrawable().apply {
            cornerRadius = dp(10).toFloat()
            setColor(Color.parseColor("#1F2A3A"))
        }
        // Recolors the button's own GradientDrawable: blue while focused, dark otherwise. This is
        // the only visible focus cue.
        setOnFocusChangeListener { view, gained ->
            val drawable = view.background as? GradientDrawable ?: return@setOnFocusChangeListener
            drawable.setColor(Color.parseColor(if (gained) "#2F6FED" else "#1F2A3A"))
        }
        setOnClickListener { onClick() }
        layoutParams = LinearLayout.LayoutParams(dp(420), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(10)
        }
        setPadding(dp(16), dp(14), dp(16), dp(14))
    }

    /**
     * Tries the actions in order. The first one that starts finishes this screen. If every action
     * throws, the screen stays open, but the window has already been saved.
     */
    private fun openSettingsScreen(vararg actions: String) {
        MaintenanceWindow.saveWindow(this, selectedMinutes)
        for (action in actions) {
            try {
                // NEW_TASK opens the settings screen in its own task, separate from this screen.
                startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                logOpenedScreen(action)
                finish()
                return
            } catch (e: Exception) {
                Log.w("MaintenanceActivity", "Tela indisponível: $action (${e.message})")
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Em modo manutencao o botao voltar SAI da manutencao e volta ao PlayTVi.
        returnToPlayer()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    override fun onPause() {
        // Cleared before super.onPause so the flag is false from the start of pausing.
        resumed = false
        super.onPause()
    }

    // Volta pro player: encerra a janela de manutencao e reabre o PlayTVi
    // (ou apenas fecha esta tela se ela nao for a raiz da tarefa).
    private fun returnToPlayer() {
        // Cleared before any navigation, so the player is not held back by a leftover window.
        MaintenanceWindow.clearWindow(this)
        // When another activity sits below this one in the task, finishing simply reveals it.
        if (!isTaskRoot) {
            finish()
            return
        }
        // CLEAR_TASK with NEW_TASK starts SplashActivity in a fresh task, replacing this one.
        startActivity(
            Intent(this, SplashActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            )
        )
        finish()
    }

    private fun logOpenedScreen(screen: String) {
        // Logging errors are swallowed so a logging failure never blocks the navigation that
        // follows.
        try {
            RemoteLogger.log(
                "info",
                "maintenance",
                "Modo manutenção local aberto pelo controle ($screen)"
            )
        } catch (e: Exception) {
        }
    }

    private fun updateMessage(target: TextView) {
        showDurationText(target)
    }

    /**
     * The selected button reads "● 30 min"; the others read plainly, e.g. "15 min".
     */
    private fun refreshButtonLabels(list: List<Button>) {
        list.forEach { button ->
            button.text = (if (button.tag == selectedMinutes) "● " else "") + "${button.tag} min"
        }
    }

    private fun updateButtons(list: List<Button>) {
        refreshButtonLabels(list)
    }

    private fun showDurationText(target: TextView) {
        target.text =
            "Durante $selectedMinutes minutos o PlayTVi não abrirá sozinho e o botão Início leva à tela inicial do Android. Para voltar antes, abra o PlayTVi ou escolha \"Voltar para o PlayTVi\". Ao religar o aparelho, o PlayTVi abre normalmente."
    }

    private fun requestButtonFocus(primeiro: Button) {
        try {
            // Falls back to requestFocusFromTouch when requestFocus returns false, as can happen
            // while the view is in touch mode.
            if (!primeiro.requestFocus()) primeiro.requestFocusFromTouch()
        } catch (e: Exception) {
        }
    }
}
