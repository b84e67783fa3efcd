/*
 * Holds the process-wide sync group and an estimate of server time. updateGroup stores the group
 * id, name and anchor from a SyncConfig. onServerTime turns each timed response into an offset
 * against the monotonic elapsedRealtime clock and keeps a median over recent samples. serverNowMs
 * and clockSkewVsDeviceMs add that offset back to elapsedRealtime. Sync counts as active only when
 * a group with a positive anchor and at least one accepted clock sample are both present.
 */
package com.selronix.player.sync

import android.os.SystemClock
import android.util.Log
import com.selronix.player.sync.api.SyncConfig

object ScreenSync {
    private const val TAG = "ScreenSync"
    private const val MAX_SAMPLES = 7
    private const val MAX_RTT_MS = 5_000L

    @Volatile var groupId: Int? = null
        private set

    @Volatile var groupName: String? = null
        private set

    @Volatile var anchorEpochSec: Long = 0L
        private set

    @Volatile private var offsetMs: Long? = null

    private val samples = ArrayDeque<Long>()

    fun updateGroup(config: SyncConfig?) {
        // Both a group id and a positive anchor are required; a null anchor or one of zero or
        // below clears the whole group.
        if (config?.groupId != null && (config.anchorEpoch ?: 0L) > 0L) {
            // sameAnchor only suppresses the repeat log; the fields are rewritten either way.
            val sameAnchor = groupId == config.groupId && anchorEpochSec == config.anchorEpoch
            groupId = config.groupId
            groupName = config.groupName
            anchorEpochSec = config.anchorEpoch!!
            if (!sameAnchor) {
                Log.i(TAG, "🔗 Sync group ativo: #${config.groupId} '${config.groupName}' anchor=${config.anchorEpoch}")
            }
        } else {
            if (groupId != null) Log.i(TAG, "Sync group removido — voltando ao modo individual")
            groupId = null
            groupName = null
            anchorEpochSec = 0L
        }
    }

    fun onServerTime(serverTimeMs: Long?, rttMs: Long) {
        if (serverTimeMs == null || serverTimeMs <= 0) return
        if (rttMs < 0 || rttMs > MAX_RTT_MS) return

        // Assumes the server stamped its time halfway through the round trip. For example, server
        // 1,000,000, rtt 200 and elapsed 50,000 give 1,000,100 - 50,000 = 950,100.
        val sample = serverTimeMs + rttMs / 2L - SystemClock.elapsedRealtime()
        synchronized(samples) {
            samples.add(sample)
            while (samples.size > MAX_SAMPLES) samples.removeFirst()
            val sorted = samples.toList().sorted()
            // This takes the median of up to seven samples, so a single slow outlier does not move
            // the offset. With an even count such as 4, index 2 picks the upper middle value.
            offsetMs = sorted[sorted.size / 2]
        }
        Log.d(TAG, "Clock sample: rtt=${rttMs}ms offset=${offsetMs}ms (${samples.size} samples)")
    }

    /**
     * Before any sample has been accepted, this returns plain elapsedRealtime, which is time since
     * boot rather than server time.
     */
    fun serverNowMs(): Long = (offsetMs ?: 0L) + SystemClock.elapsedRealtime()

    val isSyncActive: Boolean get() = groupId != null && anchorEpochSec > 0L && offsetMs != null

    fun hasClockFix(): Boolean = offsetMs != null

    /**
     * Positive when the server-derived clock is ahead of this device clock; null without a clock fix.
     */
    fun clockSkewVsDeviceMs(): Long? {
        val offset = offsetMs ?: return null
        // Uses the same estimate as serverNowMs, compared against wall-clock time.
        val estServer = offset + SystemClock.elapsedRealtime()
        return estServer - System.currentTimeMillis()
    }
}
