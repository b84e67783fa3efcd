package ui.tv

import android.app.Activity
import android.content.res.Configuration
import android.view.KeyEvent
import android.view.View
import androidx.media3.ui.PlayerView

class TvNavController(private val activity: Activity) {

    private val tag = "TVNavController"
    
    private var onBackListener: (() -> Boolean)? = null
    private var onSelectListener: (() -> Unit)? = null
    private var onLeftListener: (() -> Unit)? = null
    private var onRightListener: (() -> Unit)? = null
    
    private var playerView: PlayerView? = null

    /**
     * Verifica se está em modo Television
     */
    fun isTelevisionMode(): Boolean {
        val uiMode = activity.resources.configuration.uiMode
        // uiMode packs the type and night bits; masking with UI_MODE_TYPE_MASK isolates the type
        // before comparing.
        return (uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * Define listener para botão voltar
     */
    fun setOnBackListener(listener: () -> Boolean) {
        onBackListener = listener
    }

    /**
     * Define listener para botão OK/Select
     */
    fun setOnSelectListener(listener: () -> Unit) {
        onSelectListener = listener
    }

    /**
     * Trata KEYCODE_BACK apenas em Modo Television, sem consumir o evento
     * quando não for possivel navegar.
     * 
     * @return true se consumiu o evento, false se deve deixar o comportamento padrão
     */
    fun handleBackKey(keyCode: Int, event: KeyEvent, alreadyHandled: Boolean): Boolean {
        if (!isTelevisionMode()) {
            return false
        }

        // Only ACTION_DOWN is handled, so the matching ACTION_UP passes through unconsumed and
        // each press fires once.
        if (event.action != KeyEvent.ACTION_DOWN) {
            return false
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When the caller already handled back, the event is consumed without calling
            // onBackListener. A null listener yields false, so the default back behaviour runs.
            return if (alreadyHandled) {
                true
            } else {
                onBackListener?.invoke() == true
            }
        }

        return false
    }

    /**
     * Anexa PlayerView e configura listeners de controles
     */
    fun attachPlayerView(view: PlayerView) {
        playerView = view
        
        // Configurar listener de teclas para navegação
        view.setOnKeyListener { _, keyCode, event ->
            onPlayerKey(keyCode, event)
        }
    }

    /**
     * Trata teclas do controle remoto
     */
    private fun onPlayerKey(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) {
            return false
        }

        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // D-pad and select keys are consumed only when a listener handles them; otherwise
                // PlayerView and the focus navigation receive them.
                return onLeftListener?.invoke() != null
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                return onRightListener?.invoke() != null
            }
            KeyEvent.KEYCODE_DPAD_CENTER -> {
                return onSelectListener?.invoke() != null
            }
            KeyEvent.KEYCODE_ENTER -> {
                return onSelectListener?.invoke() != null
            }
            KeyEvent.KEYCODE_SPACE -> {
                return onSelectListener?.invoke() != null
            }
        }

        return false
    }

}
