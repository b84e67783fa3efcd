package com.selronix.player.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.device.AppPreferences
import app.device.AutoStartHelper
import app.device.MaintenanceWindow
import app.state.PlaybackState
import app.state.PlaybackStateMachine
import com.selronix.player.persistence.AppDatabase
import kotlinx.coroutines.launch

/**
 * The app's start (launcher and home screen): sends it to activation, to the download screen or to
 * the player. While a maintenance window is open the app does not open itself as the home screen.
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A HOME category means the app was started as the home screen, not from the launcher.
        val opensItself = intent?.hasCategory(Intent.CATEGORY_HOME) == true
        // While MaintenanceActivity is resumed, control always passes to another launcher. During
        // a maintenance window, this happens only when the app is opened as home.
        if (MaintenanceActivity.isResumed() || (opensItself && MaintenanceWindow.isBlocked(this))) {
            AutoStartHelper.openOtherLauncher(this)
            finish()
            return
        }
        lifecycleScope.launch {
            // A null or empty token counts as not activated.
            val activated = !AppPreferences(applicationContext).getToken().isNullOrEmpty()
            // An activated app starts where a login leaves it, so sync and heartbeat can run.
            if (activated) PlaybackStateMachine.transitionTo(PlaybackState.Authenticated)
            val next = when {
                !activated -> LoginActivity::class.java
                // The player opens only when there is content and at least one completed download;
                // otherwise the download screen opens.
                MediaStatsLoader(AppDatabase.getInstance(applicationContext))().let { (completed, _, hasContent) -> hasContent && completed > 0 } ->
                    PlayerActivity::class.java
                else -> FallbackActivity::class.java
            }
            startActivity(Intent(this@SplashActivity, next))
            finish()
        }
    }
}
