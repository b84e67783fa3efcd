package com.selronix.player.monitoring

import java.util.concurrent.atomic.AtomicLong

/**
 * WebSocket connects and drops since the last telemetry report, and whether it is connected now.
 */
object TelemetryCounters {
    private val connects = AtomicLong()
    private val drops = AtomicLong()

    @Volatile
    var wsConnectedNow: Boolean = false
        private set

    fun wsConnected() {
        connects.incrementAndGet()
        wsConnectedNow = true
    }

    fun wsDisconnected() {
        // A drop counts only after a connect, so a repeated disconnect is not counted twice.
        if (wsConnectedNow) drops.incrementAndGet()
        wsConnectedNow = false
    }

    /** Returns (connects, drops) and starts counting again from zero. */
    fun drainWs(): Pair<Long, Long> = connects.getAndSet(0) to drops.getAndSet(0)

    /** Puts back what [drainWs] returned, for a report that did not reach the server. */
    fun restoreWs(counts: Pair<Long, Long>) {
        // Added rather than set, so counts made since the drain are kept. For example, restoring
        // (3, 1) after one new connect gives 4 connects.
        connects.addAndGet(counts.first)
        drops.addAndGet(counts.second)
    }
}
