/*
 * Singleton that holds the current playback state in a StateFlow, starting at Unconfigured and
 * changed only through transitionTo. transitionTo ignores a request for the state already held.
 * Unless forced, it checks the move against isTransitionAllowed, logs it using describe, and then
 * publishes it to collectors of state. Callers either observe state or poll isPlayingState.
 */
package app.state

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PlaybackStateMachine {
    private val mutableState = MutableStateFlow<PlaybackState>(PlaybackState.Unconfigured)
    val state: StateFlow<PlaybackState> = mutableState.asStateFlow()

    /**
     * True for both the online and the offline playing variants.
     */
    val isPlayingState: Boolean get() = mutableState.value is PlaybackState.Playing || mutableState.value is PlaybackState.OfflinePlaying

    // Todo estado pode ir para Unconfigured ou Blocked
    fun isTransitionAllowed(current: PlaybackState, next: PlaybackState): Boolean {
        // Blocked and Unconfigured are accepted from any state before the table is consulted, so
        // Playing → Blocked("x") passes. Leaving Blocked is narrower: Blocked → Playing is
        // rejected, and only Authenticated or Syncing lead out, besides these two.
        if (next is PlaybackState.Blocked) return true
        if (next is PlaybackState.Unconfigured) return true
        // Exhaustive over the sealed subclasses, so it works as an expression. Unconfigured can
        // only move to Authenticated, and Authenticated cannot be re-entered except from
        // Unconfigured or Blocked.
        return when (current) {
            is PlaybackState.Unconfigured -> next is PlaybackState.Authenticated
            is PlaybackState.Authenticated ->
                next is PlaybackState.Syncing || next is PlaybackState.Downloading ||
                    next is PlaybackState.Playing || next is PlaybackState.OfflinePlaying ||
                    next is PlaybackState.WaitingForContent
            is PlaybackState.Syncing ->
                next is PlaybackState.Downloading || next is PlaybackState.Playing ||
                    next is PlaybackState.OfflinePlaying || next is PlaybackState.WaitingForContent
            is PlaybackState.Downloading ->
                next is PlaybackState.Playing || next is PlaybackState.OfflinePlaying ||
                    next is PlaybackState.WaitingForContent || next is PlaybackState.Syncing
            is PlaybackState.Playing ->
                next is PlaybackState.OfflinePlaying || next is PlaybackState.Syncing ||
                    next is PlaybackState.WaitingForContent || next is PlaybackState.Downloading
            is PlaybackState.OfflinePlaying ->
                next is PlaybackState.Playing || next is PlaybackState.Syncing ||
                    next is PlaybackState.WaitingForContent || next is PlaybackState.Downloading
            is PlaybackState.WaitingForContent ->
                next is PlaybackState.Syncing || next is PlaybackState.Downloading ||
                    next is PlaybackState.Playing || next is PlaybackState.OfflinePlaying
            is PlaybackState.Blocked ->
                next is PlaybackState.Authenticated || next is PlaybackState.Syncing
        }
    }

    /**
     * Produces the labels in transitionTo's log lines; Blocked includes its reason, e.g.
     * Blocked("no license") gives "Blocked(no license)".
     */
    fun describe(state: PlaybackState): String = when (state) {
        is PlaybackState.Unconfigured -> "Unconfigured"
        is PlaybackState.Authenticated    -> "Authenticated"
        is PlaybackState.Syncing      -> "Syncing"
        is PlaybackState.Downloading  -> "Downloading"
        is PlaybackState.Playing      -> "Playing"
        is PlaybackState.OfflinePlaying     -> "OfflinePlaying"
        is PlaybackState.WaitingForContent    -> "WaitingForContent"
        is PlaybackState.Blocked      -> "Blocked(${state.reason})"
    }

    // Evita loops de estado (ex: transitionTo(Playing) quando já está Playing)
    fun PlaybackState.isSameState(other: PlaybackState): Boolean {
        if (this === other) return true
        // Compares concrete subclasses, so Playing and OfflinePlaying count as different states.
        if (this.javaClass != other.javaClass) return false
        // Tratamento especial para Blocked: compara o motivo
        if (this is PlaybackState.Blocked && other is PlaybackState.Blocked) {
            // Blocked with a different reason is a new state, and Blocked → Blocked always passes
            // the table, so the new reason gets published.
            return this.reason == other.reason
        }
        // Every other subclass is a data object without fields, so a matching class means the same
        // state.
        return true
    }

    /**
     * Locks on the object so the read, check and write of mutableState cannot interleave between
     * concurrent callers.
     */
    @Synchronized
    fun transitionTo(newState: PlaybackState, force: Boolean = false) {
        val currentState = mutableState.value
        // Runs even with force, so forcing the current state produces no log and no emission.
        if (currentState.isSameState(newState)) return
        // Example: from Unconfigured, Playing is rejected with a warning and the state stays the
        // same, unless force is true.
        if (!force && !isTransitionAllowed(currentState, newState)) {
            Log.w("StateMachine", "⚠️ Transição inválida bloqueada: ${describe(currentState)} ──► ${describe(newState)}")
            return
        }
        Log.d("StateMachine", "State: ${describe(currentState)} ──► ${describe(newState)}")
        mutableState.value = newState
    }
}
