package com.selronix.player.sync.api

import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Per-endpoint circuit breaker interceptor.
 *
 * States:
 *   CLOSED     → requests flow normally
 *   OPEN       → requests fail instantly (no network call) for [openDurationMs]
 *   HALF-OPEN  → a probe request is allowed; success → CLOSED, failure → OPEN again
 *
 * Opens after [failureThreshold] 5xx/network failures on the same URL path
 * without a success in between. Stays open for [openDurationMs] before
 * allowing a probe request.
 *
 * This prevents hammering a backend that is already down.
 */
class CircuitBreaker(
    private val failureThreshold: Int = 5,
    private val openDurationMs: Long = 5 * 60 * 1000L // 5 minutes
) : Interceptor {

    /**
     * Mutable and shared by every request to one path; updates are not synchronized, so concurrent
     * calls may lose a failure count.
     */
    data class State(
        var failures: Int = 0,
        var openUntil: Long = 0L // elapsedRealtime when circuit closes again
    )

    /**
     * Keyed by encoded path only, so query strings and hosts share one breaker; entries are never
     * removed.
     */
    private val states = ConcurrentHashMap<String, State>()

    override fun intercept(chain: Interceptor.Chain): Response {
        val url = chain.request().url.encodedPath
        val state = states.getOrPut(url) { State() }
        /**
         * Monotonic clock, so wall-clock changes cannot shorten or extend an open period.
         */
        val now = SystemClock.elapsedRealtime()

        // OPEN: fail fast
        if (state.failures >= failureThreshold && now < state.openUntil) {
            val remainingSec = (state.openUntil - now) / 1000
            Log.w("CircuitBreaker", "OPEN for $url — skipping request until ${remainingSec}s")
            // Thrown as IOException so callers handle it like any network failure.
            throw IOException("Circuit breaker open for $url")
        }

        // Past openUntil but still over the threshold: HALF-OPEN, let a probe through
        if (state.failures >= failureThreshold) {
            Log.i("CircuitBreaker", "HALF-OPEN for $url — allowing probe request")
        }

        val response = try {
            chain.proceed(chain.request())
        } catch (e: IOException) {
            // Network errors count as failures and are rethrown unchanged so callers still see the
            // original exception.
            recordFailure(state, url)
            throw e
        }

        // Record success → reset
        if (response.isSuccessful) {
            if (state.failures > 0) {
                Log.i("CircuitBreaker", "CLOSED for $url (success after ${state.failures} failures)")
            }
            state.failures = 0
            state.openUntil = 0L
        } else if (response.code in 500..599) {
            // Only 5xx counts; 4xx and redirects leave the count as it is.
            recordFailure(state, url)
        }

        return response
    }

    private fun recordFailure(state: State, url: String) {
        state.failures++
        if (state.failures >= failureThreshold) {
            // Cooldown counts from this failure, so a failed probe reopens for the full duration,
            // e.g. failure at 1,000,000 ms gives openUntil 1,300,000 ms with the 5-minute default.
            state.openUntil = SystemClock.elapsedRealtime() + openDurationMs
            Log.w("CircuitBreaker", "OPENED for $url after ${state.failures} failures " +
                    "(cooldown ${openDurationMs / 1000}s)")
        }
    }
}
