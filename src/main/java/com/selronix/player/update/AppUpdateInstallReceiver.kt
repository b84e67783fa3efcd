/*
 * Handles the result broadcast that PackageInstaller sends after an install request, reading a
 * status code and an optional message from the intent. On a pending status it sets the installing
 * mark in AppPreferences and launches the system confirmation activity carried in the intent. On
 * success it only logs. On any other status it clears the installing mark and reports a readable
 * reason to RemoteLogger. The mark set on the pending path is cleared on every failure path,
 * including when the confirmation screen cannot be started.
 */
package com.selronix.player.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import com.selronix.player.monitoring.RemoteLogger
import app.device.AppPreferences

/**
 * Callback do [android.content.pm.PackageInstaller] após o pedido de instalação.
 *
 * - STATUS_PENDING_USER_ACTION: abre a UI nativa "Instalar" do Android.
 * - SUCCESS: loga a instalação no painel remoto.
 * - Falha: limpa o estado de instalação em curso e loga o motivo no painel remoto.
 */
class AppUpdateInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Sem status no intent conta como pendente (STATUS_PENDING_USER_ACTION também é -1).
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
        // The message may be null or blank; it is appended to the remote log only when it has
        // text.
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)

        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                AppPreferences.markUpdateInstalling(context)
                // getParcelableExtra without a class argument is deprecated on newer API levels,
                // hence the suppression.
                @Suppress("DEPRECATION")
                val confirmIntent =
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // The activity is started from a receiver context rather than an activity, so it
                // needs NEW_TASK to launch.
                confirmIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    // With no confirmation intent in the extras, nothing is started, but the
                    // waiting message is still logged.
                    if (confirmIntent != null) context.startActivity(confirmIntent)
                    RemoteLogger.log(
                        "info", "ota",
                        "Atualização: aguardando confirmação na tela (Instalar)",
                    )
                } catch (t: Throwable) {
                    // Undo the installing mark set above, since the confirmation screen was not
                    // shown.
                    AppPreferences.clearUpdateInstalling(context)
                    RemoteLogger.log(
                        "error", "ota",
                        "Atualização: aparelho não abriu a tela de instalação " +
                            "(${t.javaClass.simpleName}) — instale pelo download",
                    )
                }
            }

            PackageInstaller.STATUS_SUCCESS -> {
                Log.i(TAG, "Install OK")
                RemoteLogger.log(
                    "info", "ota",
                    "Atualização instalada com sucesso",
                )
            }

            else -> {
                Log.w(TAG, "Install status=$status msg=$message")
                AppPreferences.clearUpdateInstalling(context)
                // Known failure codes map to fixed reasons; any other code, for example 99,
                // becomes "falhou (status 99)".
                val reason = when (status) {
                    PackageInstaller.STATUS_FAILURE_BLOCKED ->
                        "bloqueada pelo aparelho (permitir fontes desconhecidas para o app)"
                    PackageInstaller.STATUS_FAILURE_ABORTED ->
                        "cancelada na tela do aparelho"
                    PackageInstaller.STATUS_FAILURE_INVALID -> "APK inválido"
                    PackageInstaller.STATUS_FAILURE_CONFLICT ->
                        "conflito com a versão instalada (assinatura/pacote)"
                    PackageInstaller.STATUS_FAILURE_STORAGE -> "sem espaço de armazenamento"
                    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                        "APK incompatível com o aparelho"
                    else -> "falhou (status $status)"
                }
                // A user cancel (ABORTED) is logged as a warning and every other failure as an
                // error; for example, STORAGE with message "x" logs "Atualização sem espaço de
                // armazenamento: x".
                RemoteLogger.log(
                    if (status == PackageInstaller.STATUS_FAILURE_ABORTED) "warning" else "error",
                    "ota",
                    "Atualização $reason" +
                        (if (message.isNullOrBlank()) "" else ": $message"),
                )
            }
        }
    }

    companion object {
        private const val TAG = "AppUpdateInstall"
    }
}
