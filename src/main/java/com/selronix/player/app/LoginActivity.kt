package com.selronix.player.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.device.AppPreferences
import app.device.AutoStartHelper
import app.state.PlaybackState
import app.state.PlaybackStateMachine
import com.selronix.player.R
import com.selronix.player.download.DownloadManager
import com.selronix.player.sync.SyncManager
import ui.tv.MaintenanceButton
import kotlinx.coroutines.launch
import com.selronix.player.persistence.AppDatabase

/**
 * Tela de ativacao por codigo. Apos o login trata a permissao de sobreposicao,
 * pede para ser a tela inicial e navega para o PlayerActivity.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var downloadManager: DownloadManager
    private lateinit var syncManager: SyncManager

    private var loginButton: Button? = null
    private var codeInput: EditText? = null
    private var statusText: TextView? = null
    private val logTag = "LoginActivity"
    private var awaitingOverlayResult = false
    private var navigating = false  // guarda contra dupla navegacao
    private var loadingView: View? = null
    private var overlayDialogView: View? = null
    private var autoNavScheduled = false

    /**
     * The result is ignored because notifications are optional and the login flow does not wait
     * for them.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
            // Resultado ignorado.
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Show maintenance button
        MaintenanceButton.showButton(this)

        // The screen is kept on because this activation screen may sit unattended on a TV.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setSoftInputMode(
            android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
        // The SyncManager shares the DownloadManager obtained from AppDatabase.
        downloadManager = AppDatabase.getDownloadManager(applicationContext)
        syncManager = SyncManager(applicationContext, downloadManager)

        loginButton = findViewById(R.id.loginButton)
        codeInput = findViewById(R.id.codeInput)
        statusText = findViewById(R.id.statusText)
        loadingView = findViewById(R.id.loadingView)
        overlayDialogView = findViewById(R.id.overlayDialog)

        findViewById<Button>(R.id.overlaySettingsButton)?.setOnClickListener {
            openOverlaySettings()
        }
        findViewById<Button>(R.id.skipOverlayButton)?.setOnClickListener {
            skipOverlayPermission()
        }

        loginButton?.setOnClickListener { login() }

        // Configura listeners para melhor compatibilidade com controle remoto
        setupListeners()

        // Android 13+ exige pedir ao usuario a permissao de POST_NOTIFICATIONS.
        requestNotificationPermission()

    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Debug: log todas as teclas
        Log.d(logTag, "Activity onKeyDown: keyCode=$keyCode")
        
        // Handle maintenance button
        if (MaintenanceButton.handleKey(this, keyCode)) {
            return true
        }
        
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // Se o teclado estiver visível, esconde-o
                if (isKeyboardVisible()) {
                    Log.d(logTag, "Activity: BACK com teclado visível - escondendo teclado")
                    hideKeyboard()
                    return true
                }
            }
            // This is a fallback in case a focused button's key listener did not consume the
            // event; it keeps one login per key press.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // Se o botão estiver em foco, executa o login
                if (loginButton?.isFocused == true) {
                    Log.d(logTag, "Activity: DPAD_CENTER/ENTER com foco no botão - executando login")
                    login()
                    return true
                }
            }
        }
        
        return super.onKeyDown(keyCode, event)
    }

    private fun setupListeners() {
        // Listener para o EditText - permite navegação com controle remoto
        codeInput?.let { input ->
            // Listener para ações de edição (incluindo quando Enter é pressionado)
            input.setOnEditorActionListener { _, actionId, event ->
                Log.d(logTag, "Editor action: actionId=$actionId, event=$event")

                when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        // Enter/Done pressionado no teclado virtual
                        Log.d(logTag, "IME_ACTION_DONE - executando login")
                        hideKeyboard()
                        login()
                        true
                    }
                    EditorInfo.IME_ACTION_GO -> {
                        // Go pressionado
                        Log.d(logTag, "IME_ACTION_GO - executando login")
                        hideKeyboard()
                        login()
                        true
                    }
                    EditorInfo.IME_ACTION_NEXT -> {
                        // Next pressionado
                        Log.d(logTag, "IME_ACTION_NEXT - focando no botão")
                        hideKeyboard()
                        loginButton?.requestFocus()
                        true
                    }
                    else -> {
                        // Verifica se é a tecla Enter do controle remoto
                        if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
                            Log.d(logTag, "KEYCODE_ENTER - executando login")
                            hideKeyboard()
                            login()
                            true
                        } else {
                            false
                        }
                    }
                }
            }

            // Listener de teclas para navegação
            input.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    Log.d(logTag, "EditText key event: keyCode=$keyCode")

                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                            // Se o teclado não estiver visível, executa o login
                            if (!isKeyboardVisible()) {
                                Log.d(logTag, "DPAD_CENTER/ENTER sem teclado - executando login")
                                login()
                                true
                            } else {
                                false // Deixa o teclado tratar
                            }
                        }
                        // Down from the field hides the keyboard and moves focus to the button for
                        // remote-control navigation.
                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            // Move o foco para o botão
                            Log.d(logTag, "DPAD_DOWN - movendo foco para botão")
                            hideKeyboard()
                            loginButton?.requestFocus()
                            true
                        }
                        else -> false
                    }
                } else {
                    false
                }
            }
        }

        // Listener para o botão
        loginButton?.let { button ->
            button.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    Log.d(logTag, "Button key event: keyCode=$keyCode")

                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                            // Executa o login quando o botão está em foco
                            Log.d(logTag, "DPAD_CENTER/ENTER no botão - executando login")
                            login()
                            true
                        }
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            // Move o foco para o campo de código
                            Log.d(logTag, "DPAD_UP - movendo foco para campo de código")
                            codeInput?.requestFocus()
                            true
                        }
                        else -> false
                    }
                } else {
                    false
                }
            }
        }
    }

    /**
     * This runs before the view listeners. For ENTER on the field with the keyboard up, or on the
     * button, it consumes the event, so the editor-action and key listeners never see that ENTER.
     * Other keys still reach them.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Intercepta o evento antes de qualquer outro tratamento
        if (event != null && event.action == KeyEvent.ACTION_DOWN) {
            Log.d(logTag, "dispatchKeyEvent: keyCode=${event.keyCode}")

            // Se for ENTER e o foco estiver no EditText com teclado visível, executa login
            if (event.keyCode == KeyEvent.KEYCODE_ENTER) {
                val focusedView = currentFocus
                // isKeyboardVisible is a height heuristic, so this branch depends on the 200px
                // threshold.
                if (focusedView == codeInput && isKeyboardVisible()) {
                    Log.d(logTag, "dispatchKeyEvent: ENTER no EditText com teclado - executando login")
                    hideKeyboard()
                    login()
                    return true
                }
                if (focusedView == loginButton) {
                    Log.d(logTag, "dispatchKeyEvent: ENTER no botão - executando login")
                    login()
                    return true
                }
            }
        }

        return super.dispatchKeyEvent(event)
    }

    private fun hideKeyboard() {
        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            currentFocus?.let { view ->
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
            // Mantem o teclado escondido
            window.setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            )
        } catch (e: Exception) {
            Log.e(logTag, "Erro ao esconder teclado: ${e.message}")
        }
    }

    private fun isKeyboardVisible(): Boolean {
        // Método simples para verificar se o teclado está visível
        val rootView = window.decorView.rootView
        // The keyboard covers the part of the window outside its visible frame.
        val visible = android.graphics.Rect().also { rootView.getWindowVisibleDisplayFrame(it) }
        val heightDiff = rootView.height - visible.height()
        return heightDiff > 200 // Se a diferença for maior que 200px, o teclado está visível
    }

    override fun onResume() {
        super.onResume()
        // Se ja navegou, nao faz nada.
        if (navigating) return
        // Only a return from openOverlaySettings is handled here. The flag is cleared first so
        // that a later resume does not re-check the permission.
        if (awaitingOverlayResult) {
            awaitingOverlayResult = false
            val prefs = AppPreferences(this)
            if (Settings.canDrawOverlays(this)) {
                Log.d(logTag, "Permissão de sobreposição concedida!")
                // The grant is recorded so that a later login skips the dialog even if the
                // permission is revoked afterwards.
                prefs.setOverlayPermissionHandled(true)
                navigateToPlayer()
            } else {
                Log.d(logTag, "Permissão de sobreposição não concedida, mostrando opções")
                showOverlayDialog()
            }
        }
    }

    /** Pede a permissao de notificacoes em runtime (Android 13+). Best-effort. */
    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS only exists as a runtime permission from API 33.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        try {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) return
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } catch (e: Exception) {
            Log.w(logTag, "Pedido de POST_NOTIFICATIONS falhou: ${e.message}")
        }
    }

    private fun openOverlaySettings() {
        // The flag is set before startActivity because onResume runs when the settings screen
        // returns.
        awaitingOverlayResult = true

        // The dedicated overlay screen is tried first. App details is the fallback on devices that
        // lack it. Both are scoped to this package.
        val candidates = listOf(
            Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            ),
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName")
            )
        )

        for (intent in candidates) {
            try {
                startActivity(intent)
                return
            } catch (e: ActivityNotFoundException) {
                Log.w(logTag, "Tela de configuração indisponível: ${intent.action}")
            } catch (e: SecurityException) {
                Log.w(logTag, "Tela de configuração bloqueada: ${intent.action}")
            }
        }

        // If neither screen could be opened, the choice is treated as a skip, so the user is never
        // stuck on the dialog.
        awaitingOverlayResult = false
        skipOverlayPermission()
    }

    private fun login() {
        // A null codeInput gives the text "null" here, not an empty string. Blank or
        // whitespace-only codes do nothing.
        val c = codeInput?.text.toString().trim()
        // A disabled button means an activation is already under way; the code goes once.
        if (c.isNotEmpty() && loginButton?.isEnabled != false) {
            lifecycleScope.launch {
                // The button stays disabled until failure re-enables it. On success it stays
                // disabled while the overlay and navigation steps run.
                loginButton?.isEnabled = false
                loginButton?.text = "ATIVANDO..."
                statusText?.visibility = View.GONE

                // This suspends on lifecycleScope. If the activity is destroyed first, the
                // coroutine is cancelled and no UI is updated.
                val result = syncManager.performLogin(c)

                if (result.success) {
                    Log.d(logTag, "Login bem-sucedido, verificando permissão de sobreposição")
                    checkOverlayPermission()
                } else {
                    loginButton?.isEnabled = true
                    loginButton?.text = "ATIVAR"
                    // A null message falls back to a fixed text, so the toast and status are never
                    // empty.
                    val message = result.message ?: "Falha na ativação"
                    Toast.makeText(this@LoginActivity, message, Toast.LENGTH_LONG).show()
                    statusText?.text = message
                    statusText?.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun checkOverlayPermission() {
        // Evita empilhar dialogs de permissao de sobreposicao.
        if (navigating || isFinishing) return

        val prefs = AppPreferences(this)

        if (Settings.canDrawOverlays(this)) {
            Log.d(logTag, "Permissão de sobreposição já concedida")
            prefs.setOverlayPermissionHandled(true)
            navigateToPlayer()
        } else {
            // Once the user has skipped or been granted the permission, later logins go straight
            // on with only a hint toast instead of the dialog.
            if (prefs.isOverlayPermissionHandled()) {
                Log.d(logTag, "Permissão de sobreposição já tratada anteriormente (pulada). Continuando.")
                try {
                    android.widget.Toast.makeText(this, "Dica: Habilite 'Sobrepor outros apps' para melhor auto-inicialização.", android.widget.Toast.LENGTH_LONG).show()
                } catch (_: Exception) {}
                navigateToPlayer()
            } else {
                Log.d(logTag, "Permissão de sobreposição não concedida, mostrando dialog")
                showOverlayDialog()
            }
        }
    }

    private fun showOverlayDialog() {
        // Esconde loading e mostra dialog
        loadingView?.visibility = View.GONE
        overlayDialogView?.visibility = View.VISIBLE

        // Animação de fade in
        overlayDialogView?.animate()?.alpha(1f)?.setDuration(300)?.start()
    }

    private fun skipOverlayPermission() {
        Log.d(logTag, "Usuário pulou a permissão de sobreposição. Salvando escolha.")
        AppPreferences(this).setOverlayPermissionHandled(true)
        navigateToPlayer()
    }

    private fun navigateToPlayer() {
        // Guarda contra dupla execução
        if (navigating || isFinishing) return

        // The result of this call is ignored; only what the call itself does applies here.
        AutoStartHelper.wasOverlayRevoked(this)

        // Pede para ser a tela inicial; se agendou, a navegacao ocorre depois.
        if (scheduleAutoNavigation("pareamento")) {
            return
        }

        // navigating is set before startActivity/finish. That stops onResume,
        // checkOverlayPermission and the timer from starting a second PlayerActivity.
        navigating = true
        Log.d(logTag, "Navegando para PlayerActivity...")
        PlaybackStateMachine.transitionTo(PlaybackState.Authenticated)

        val intent = Intent(this, PlayerActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Retorno do pedido de tela inicial: seja ele concedido ou recusado, segue o fluxo normal
        if (requestCode == 7301) {
            Log.d(logTag, "Retorno do pedido de tela inicial (padrão=${AutoStartHelper.isDefaultHome(this)})")
            navigateToPlayer()
        }
    }

    /**
     * Pede para ser a tela inicial e agenda a navegacao para o player em 60s.
     * Retorna true se agendou (o caller deve abortar o fluxo normal), false se o
     * pedido nao foi feito ou ja foi agendado.
     */
    private fun scheduleAutoNavigation(source: String): Boolean {
        // The flag is set before the request is made, so the home-screen request happens at most
        // once per activity instance. A later call returns false even if the first request failed,
        // and the caller then navigates immediately.
        if (autoNavScheduled) return false
        autoNavScheduled = true
        val scheduled = AutoStartHelper.requestHomeRole(this, source)
        // If the home-screen request was not made, no timer starts and the caller continues the
        // normal flow at once.
        if (!scheduled) return false
        lifecycleScope.launch {
            // This is the fallback for when no result ever arrives from the home-screen request.
            // It runs on lifecycleScope, so it is cancelled if the activity is destroyed first.
            kotlinx.coroutines.delay(60_000)
            if (!navigating && !isFinishing) {
                navigateToPlayer()
            }
        }
        return true
    }
}
