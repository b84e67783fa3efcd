package com.selronix.player.app

import android.util.Log
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * WHAT: Verifica atualizações do app agora, a pedido de comando.
 * WHY: Chama runUpdateCheck(force) do AppUpdateManager fora da thread
 *   principal (IO).
 */
class UpdateCheckCallback(private val activity: PlayerActivity) : (Boolean) -> Unit {
    override fun invoke(force: Boolean) {
        Log.i("PlayerActivity", "check_app_update: verificacao manual de update agora (force=$force)")
        // The IO dispatcher keeps runUpdateCheck off the main thread, and the coroutine is
        // cancelled along with the activity's lifecycleScope.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            try {
                activity.appUpdateManager.runUpdateCheck(force)
            } catch (e: Exception) {
                // Only the message is logged, not the stack trace, so failures cannot escape the
                // coroutine.
                Log.e("PlayerActivity", "runCheckOnce falhou: ${e.message}")
            }
        }
    }
}
