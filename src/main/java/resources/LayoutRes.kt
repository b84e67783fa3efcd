package resources

import com.selronix.player.R

/** Layout resources under the names the code uses. */
object LayoutRes {
    val playerView: Int get() = R.layout.player_view
    val activityLogin: Int get() = R.layout.activity_login
}
