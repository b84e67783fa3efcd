package app.state

/**
 * The when blocks in PlaybackStateMachine have no else branch, so adding a subclass forces them to be updated.
 */
sealed class PlaybackState {
    data object Authenticated : PlaybackState()
    /**
     * Two Blocked states count as the same state only when their reasons are equal.
     */
    data class Blocked(val reason: String) : PlaybackState()
    data object Downloading : PlaybackState()
    data object OfflinePlaying : PlaybackState()
    data object Playing : PlaybackState()
    data object Syncing : PlaybackState()
    data object Unconfigured : PlaybackState()
    data object WaitingForContent : PlaybackState()
}
