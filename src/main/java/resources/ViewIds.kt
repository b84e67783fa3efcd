package resources

import com.selronix.player.R

/** View ids of the login screen under the names the code uses. */
object ViewIds {
    val loginButton: Int get() = R.id.loginButton
    val codeInput: Int get() = R.id.codeInput
    val statusText: Int get() = R.id.statusText
    val loadingView: Int get() = R.id.loadingView
    val overlayDialog: Int get() = R.id.overlayDialog
    val overlaySettingsButton: Int get() = R.id.overlaySettingsButton
    val skipOverlayButton: Int get() = R.id.skipOverlayButton
}
