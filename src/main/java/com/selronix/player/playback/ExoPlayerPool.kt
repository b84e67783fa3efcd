/*
 * Keeps one shared main ExoPlayer and a map of per-area ExoPlayers keyed by area id, creating each
 * lazily and releasing it on request. Every public method is @Synchronized on the object, so the
 * players, the map, the cached decoder limit and the recreate counter are only read or changed
 * under that one lock. The H.264 hardware decoder limit is detected once, on the first call of
 * getAreaPlayer or getMaxSimultaneousVideoAreas, then reused for all later limit checks. Every
 * player is built by createPlayer, which picks a buffer profile by role and RAM class and attaches
 * the single shared analytics listener.
 */
package com.selronix.player.playback

import android.app.ActivityManager
import android.content.Context
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

object ExoPlayerPool {

    /**
     * Null until getMainPlayer or recreateMainPlayer creates it; both release methods set it back
     * to null, so a later getMainPlayer builds a fresh instance.
     */
    private var mainPlayer: ExoPlayer? = null
    /**
     * One player per area id; getAreaPlayer returns the cached entry for a repeated id, so a
     * second call with the same id never creates a second decoder.
     */
    private val areaPlayers = mutableMapOf<String, ExoPlayer>()
    private const val TAG = "ExoPlayerPool"

    /**
     * Only incremented after a successful recreateMainPlayer and only read in log messages; it is
     * never reset, not even by releaseAll.
     */
    private var mainPlayerRecreateCount = 0

    // -----------------------------
    // Decoder management
    // -----------------------------
    // Capacidade de decodificação H.264, detectada uma única vez.
    // -1 = ainda não detectado.
    private var maxSimultaneousDecoders = -1

    /**
     * A single listener instance shared by every player the pool builds; its callback only logs
     * the reported drop rate as a warning.
     */
    private val analyticsListener = VideoAnalyticsListener(
        "ExoPlayerPool",
        { dropRate ->
            Log.w(TAG, "⚠️ Pool: Alto drop rate detectado: ${dropRate} fps")
        }
    )

    // -----------------------------
    // Load control profiles
    // -----------------------------
    private fun createAreaPlayerLoadControl(context: Context): DefaultLoadControl {
        // Area players keep a short buffer, since several run at once: playback starts with 300 ms
        // buffered on low-RAM devices, and each player holds about 1 to 3 seconds of media.
        val isLowEnd = isLowRamDevice(context)
        return if (isLowEnd) {
            // Low-end devices get a smaller buffer profile to minimize RAM.
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    1_000,   // minBufferMs
                    3_000,   // maxBufferMs
                    300,     // bufferForPlaybackMs
                    500      // bufferForPlaybackAfterRebufferMs
                )
                .setTargetBufferBytes(1 * 1024 * 1024) // 1MB (bytes-based target)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()
        } else {
            // This regular-device area profile uses the same numbers as the low-RAM main profile
            // below.
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    2_000,   // minBufferMs
                    5_000,   // maxBufferMs
                    500,     // bufferForPlaybackMs
                    1_000    // bufferForPlaybackAfterRebufferMs
                )
                .setTargetBufferBytes(2 * 1024 * 1024) // 2MB (bytes-based target)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()
        }
    }

    /**
     * Picks the main player's buffer from the same low-RAM flag, but one step larger in each class
     * than createAreaPlayerLoadControl.
     */
    private fun createMainPlayerLoadControl(context: Context): DefaultLoadControl {
        val isLowEnd = isLowRamDevice(context)
        // Main player uses a larger buffer than area players
        return if (isLowEnd) {
            // The low-RAM main profile matches the regular-device area profile: 2 to 5 seconds
            // buffered, a 2 MB byte target.
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    2_000,
                    5_000,
                    500,
                    1_000
                )
                .setTargetBufferBytes(2 * 1024 * 1024) // 2MB
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()
        } else {
            // Regular devices let the main player buffer up to 15 seconds with a 5 MB target;
            // since time thresholds take priority, the byte target does not stop buffering below
            // the 5 second minimum.
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    5_000,
                    15_000,
                    1_000,
                    2_000
                )
                .setTargetBufferBytes(5 * 1024 * 1024) // 5MB
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()
        }
    }

    /**
     * Cria (e anexa o analytics listener de) um ExoPlayer.
     *
     * @param preferSoftware quando true, prioriza decoders de SOFTWARE no MediaCodecSelector.
     *                       Em GERAL, use o padrão `false`.
     */
    private fun createPlayer(
        context: Context,
        isMain: Boolean,
        preferSoftware: Boolean = false
    ): ExoPlayer {
        // Extension renderers are off, so only platform MediaCodec decoders are used; fallback
        // lets a failed decoder init try the next decoder in the selector's list.
        val renderersFactory = DefaultRenderersFactory(context)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
            // Falls back to another decoder when decoder initialization fails.
            .setEnableDecoderFallback(true)
            .apply {
                // Without this branch the factory keeps the default selector order.
                if (preferSoftware) {
                    setMediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
                        val decoders = MediaCodecSelector.DEFAULT
                            .getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
                            .toMutableList()
                        // Stable sort: software primeiro, depois hardware (mesma ordem restante).
                        decoders.sortByDescending { it.softwareOnly }
                        // sortByDescending on a Boolean puts softwareOnly = true first, because
                        // true sorts above false; with [hwA, swB, hwC] the result is [swB, hwA,
                        // hwC].
                        decoders
                    }
                    Log.w(TAG, "🐢 createPlayer: preferindo decoders de SOFTWARE (último recurso anti-tela-preta)")
                }
            }

        // The role flag picks the buffer profile only; the decoder preference comes from
        // preferSoftware.
        val loadControl = if (isMain) {
            createMainPlayerLoadControl(context)
        } else {
            createAreaPlayerLoadControl(context)
        }

        val player: ExoPlayer = ExoPlayer.Builder(context)
            .setRenderersFactory(renderersFactory)
            .setLoadControl(loadControl)
            .build()

        // The same listener object is added to every player, so its callback gets events from all
        // of them; only the main-player release paths remove it.
        player.addAnalyticsListener(analyticsListener)
        return player
    }

    // -----------------------------
    // Decoder detection
    // -----------------------------

    /**
     * Detecta o número de instâncias de decoder H.264 de hardware disponíveis.
     *
     * Estratégia (ordem de preferência):
     * 1. Lê o maxSupportedInstances reportado pelas capabilities do decoder, limitado a 4.
     * 2. Fallback quando nenhum decoder informa: 2 em dispositivos low-RAM, 3 nos demais.
     */
    private fun detectMaxDecoders(context: Context): Int {
        // Any failure while listing codecs is caught below and leads to the RAM-based fallback
        // rather than an exception reaching the caller.
        try {
            val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)

            // Returns at the first hardware AVC decoder that reports a positive instance count;
            // later decoders are not checked once one answers.
            for (codecInfo in codecList.codecInfos) {
                if (codecInfo.isEncoder) continue

                val supportsH264 = codecInfo.supportedTypes.any {
                    it.equals("video/avc", ignoreCase = true)
                }
                if (!supportsH264) continue

                // Ignorar decoders de software
                val isSoftware = codecInfo.name.lowercase().let {
                    // Software decoders are recognised only by these name prefixes; an AVC decoder
                    // with any other name is treated as hardware.
                    it.startsWith("omx.google") || it.startsWith("c2.android") || it.startsWith("omx.sec.avc.sw")
                }
                if (isSoftware) continue

                try {
                    val caps = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                    // A value of 0 or less falls through to the next decoder; a reported 16 is cut
                    // to 4 below.
                    val hardwareMax = caps.maxSupportedInstances
                    if (hardwareMax > 0) {
                        // Teto superior de segurança: no máximo 4 instâncias.
                        val result = hardwareMax.coerceAtMost(4)
                        Log.i(TAG, "🔍 Decoder HW: ${codecInfo.name} | maxInstances reportado: $hardwareMax | usando: $result")
                        return result
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Erro ao consultar capabilities de ${codecInfo.name}", e)
                }

                // Dispositivo não informou o número: log e segue para o próximo decoder
                Log.i(TAG, "🔍 Decoder HW: ${codecInfo.name} | maxInstances: desconhecido")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao detectar decoders HW", e)
        }

        // Fallback quando nenhum decoder HW informou o número de instâncias.
        val isLowRam = isLowRamDevice(context)
        // Used when no hardware decoder reported a count or detection threw: low-RAM devices get
        // 2, so one area player beside main; other devices get 3, so two area players.
        val fallback = if (isLowRam) 2 else 3
        Log.i(TAG, "🔍 Fallback: maxDecoders = $fallback (lowRam=$isLowRam)")
        return fallback
    }

    /**
     * Shared by both load-control builders and the decoder fallback, so one RAM-class flag drives
     * buffer sizes and the decoder limit alike.
     */
    private fun isLowRamDevice(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return am.isLowRamDevice
    }

    /**
     * Reads maxSimultaneousDecoders, so it is only meaningful after detection; getAreaPlayer calls
     * it right after detecting, and if getMaxSimultaneousVideoAreas detected first this report is
     * never logged.
     */
    private fun logDeviceCapabilities(context: Context) {
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memInfo = ActivityManager.MemoryInfo()
            am.getMemoryInfo(memInfo)
            // Integer division truncates to whole megabytes; 3,000,000,000 bytes gives 2861 MB.
            val totalRamMb = memInfo.totalMem / (1024 * 1024)
            val availRamMb = memInfo.availMem / (1024 * 1024)
            val isLowRam = am.isLowRamDevice

            val report = buildString {
                appendLine("=== Diagnóstico de Capacidade de Vídeo ===")
                appendLine("Dispositivo: ${Build.MANUFACTURER} ${Build.MODEL}")
                appendLine("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
                appendLine("RAM Total: ${totalRamMb}MB | Disponível: ${availRamMb}MB | LowRam: $isLowRam")
                appendLine("Max Decoders Simultâneos: $maxSimultaneousDecoders")
                // Uses the same formula as getMaxSimultaneousVideoAreas so the log matches the
                // real limit: 3 decoders report 2 areas, 1 decoder still reports 1.
                appendLine("Max Áreas de Vídeo em Layout: ${(maxSimultaneousDecoders - 1).coerceAtLeast(1)}")
                appendLine("")
                appendLine("📋 Especificação recomendada para vídeos INDIVIDUAIS:")
                appendLine("   MP4 | H.264 Main | 1280x720 | 30fps | 3.0Mbps | AAC 128kbps | Keyframe 2s | CFR | yuv420p")
                appendLine("")
                appendLine("📋 Especificação recomendada para vídeos em LAYOUTS:")
                appendLine("   MP4 | H.264 Baseline | 854x480 ou 960x540 | 25-30fps | 1.5-2.0Mbps | AAC 96kbps | Keyframe 2s | CFR | yuv420p")
                appendLine("==========================================")
            }
            Log.i(TAG, report)
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao coletar diagnóstico", e)
        }
    }

    // -----------------------------
    // Public API
    // -----------------------------
    @Synchronized
    fun getAreaPlayer(areaId: String, context: Context): ExoPlayer {
        // A repeat id returns the cached player before any detection or limit check.
        val existing = areaPlayers[areaId]
        if (existing != null) return existing

        // Detecta o limite de decoders uma única vez por sessão
        if (maxSimultaneousDecoders == -1) {
            // Detection runs at most once per process, since the result replaces the -1 marker,
            // and the diagnostic report is logged only on this path.
            maxSimultaneousDecoders = detectMaxDecoders(context)
            logDeviceCapabilities(context)
        }

        // Main player ativo também ocupa um decoder
        val mainActive = if (mainPlayer != null) 1 else 0
        // One decoder is always reserved for main, even when no main player exists; mainActive
        // only feeds the log text. With 3 decoders, areas are capped at 2.
        val maxVideoAreas = (maxSimultaneousDecoders - 1).coerceAtLeast(1)

        // The limit only warns: with a cap of 2 and two areas already present, a third id still
        // gets a player after this log.
        if (areaPlayers.size >= maxVideoAreas) {
            Log.w(
                TAG,
                "⚠️ Limite de decoders HW atingido! " +
                "Máximo: $maxSimultaneousDecoders (${areaPlayers.size} áreas + $mainActive main). " +
                "Área '$areaId' será criada, mas pode causar falha de decoder no hardware."
            )
        }

        // Area players always use default decoder selection; only the main player can be rebuilt
        // with software preference.
        val newPlayer = createPlayer(context, false)
        areaPlayers[areaId] = newPlayer
        Log.d(TAG, "✅ Area player created: $areaId (total áreas: ${areaPlayers.size}, decoders ativos: ${areaPlayers.size + mainActive}/$maxSimultaneousDecoders)")
        return newPlayer
    }

    /**
     * Creates the main player on first call with hardware-first decoders; later calls return the
     * same instance until it is released or recreated.
     */
    @Synchronized
    fun getMainPlayer(context: Context): ExoPlayer {
        if (mainPlayer == null) {
            mainPlayer = createPlayer(context, true)
            Log.d(TAG, "✅ Main player created")
        }
        // Cannot be null here, because the lock is held between the assignment above and this
        // read.
        return mainPlayer!!
    }

    /**
     * Retorna o número máximo de áreas de vídeo simultâneas para este device,
     * baseado na capacidade de decoders H.264 do hardware.
     * Nunca inclui o main player nessa conta.
     */
    @Synchronized
    fun getMaxSimultaneousVideoAreas(context: Context): Int {
        // Unlike getAreaPlayer, this path detects without logging the diagnostic report.
        if (maxSimultaneousDecoders == -1) {
            maxSimultaneousDecoders = detectMaxDecoders(context)
        }
        // -1 para o main player; mínimo de 1 área
        return (maxSimultaneousDecoders - 1).coerceAtLeast(1)
    }

    @Synchronized
    fun isMainPlayerHealthy(): Boolean {
        // No main player counts as unhealthy, so callers see false both before creation and after
        // release.
        val player = mainPlayer ?: return false
        return try {
            val state = player.playbackState
            // Any stored error marks the player unhealthy whatever its state, since an erroring
            // player can also sit in IDLE.
            if (player.playerError != null) {
                Log.w(TAG, "Player has error: ${player.playerError?.message}")
                return false
            }
            when (state) {
                Player.STATE_READY,
                Player.STATE_BUFFERING,
                Player.STATE_ENDED -> true
                // IDLE with queued media means preparation was lost or failed, so that is
                // unhealthy; IDLE with an empty playlist is a normal idle player.
                Player.STATE_IDLE -> {
                    if (player.mediaItemCount > 0) {
                        Log.w(TAG, "Player is IDLE but has media - unhealthy")
                        false
                    } else true
                }
                else -> false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error checking player health", e)
            false
        }
    }

    /**
     * Pauses every live player; a player that is idle or ended stays as it is.
     */
    @Synchronized
    fun pauseAll() {
        mainPlayer?.pause()
        areaPlayers.values.forEach { it.pause() }
        Log.d(TAG, "⏸️ All players paused")
    }

    /**
     * Libera o main player atual e cria um novo.
     *
     * @param preferSoftware quando true, o player é recriado com decoders de SOFTWARE
     *                       priorizados.
     */
    @Synchronized
    fun recreateMainPlayer(context: Context, preferSoftware: Boolean = false): ExoPlayer {
        // The count shown is the one this call will reach if it succeeds.
        Log.w(TAG, "🔄 Recriando main player (contagem: ${mainPlayerRecreateCount + 1}, software=$preferSoftware)")
        mainPlayer?.let { player ->
            try {
                player.stop()
                player.clearVideoSurface()
                player.clearMediaItems()
                player.removeAnalyticsListener(analyticsListener)
                player.release()
                Log.d(TAG, "🗑️ Old main player released successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Error releasing old main player during recreate", e)
            }
        }
        // Cleared before building, so if createPlayer throws, the pool holds no main player
        // instead of the released one.
        mainPlayer = null
        val newPlayer = createPlayer(context, true, preferSoftware)
        mainPlayer = newPlayer
        // Reached only after a new player exists, so failed creations are not counted.
        mainPlayerRecreateCount++
        Log.i(TAG, "✅ Main player recreated successfully (total recreates: $mainPlayerRecreateCount)")
        return newPlayer
    }

    /**
     * Releases main then every area player; each release has its own try, so one failure does not
     * stop the rest.
     */
    @Synchronized
    fun releaseAll() {
        Log.d(TAG, "🗑️ Releasing all players...")
        mainPlayer?.let { player ->
            try {
                player.stop()
                player.clearMediaItems()
                player.release()
            } catch (e: Exception) {
                Log.e(TAG, "Error releasing main player", e)
            }
        }
        mainPlayer = null
        // The listener is not removed and the video surface is not cleared here, unlike the
        // main-player release paths.
        areaPlayers.forEach { (id, player) ->
            try {
                player.stop()
                player.clearMediaItems()
                player.release()
            } catch (e: Exception) {
                Log.e(TAG, "Error releasing area player $id", e)
            }
        }
        // Cleared after the loop even if some releases threw, so later getAreaPlayer calls always
        // build new players.
        areaPlayers.clear()
        Log.d(TAG, "✅ All players released")
    }

    @Synchronized
    fun releaseAreaPlayer(areaId: String) {
        // Removed from the map first, so the id is dropped even if release then throws; an unknown
        // id does nothing.
        val player = areaPlayers.remove(areaId)
        if (player != null) {
            try {
                player.stop()
                player.clearMediaItems()
                player.release()
                Log.d(TAG, "🗑️ Area player released: $areaId")
            } catch (e: Exception) {
                Log.e(TAG, "Error releasing area player $areaId", e)
            }
        }
    }

    /**
     * Same teardown as recreateMainPlayer without building a replacement; getMainPlayer creates a
     * new one on its next call.
     */
    @Synchronized
    fun releaseMainPlayer() {
        mainPlayer?.let { player ->
            try {
                player.stop()
                player.clearVideoSurface()
                player.clearMediaItems()
                player.removeAnalyticsListener(analyticsListener)
                player.release()
                Log.d(TAG, "🗑️ Main player released via releaseMainPlayer()")
            } catch (e: Exception) {
                Log.e(TAG, "Error in releaseMainPlayer", e)
            }
        }
        mainPlayer = null
    }

    /**
     * Only players in READY or BUFFERING get play(), the states a player is in after pauseAll.
     */
    @Synchronized
    fun resumeAll() {
        // IDLE players need prepare and ENDED players need a seek before play() would show
        // anything, so both are skipped.
        mainPlayer?.let { player ->
            if (player.playbackState != Player.STATE_IDLE &&
                player.playbackState != Player.STATE_ENDED) player.play()
        }
        areaPlayers.values.forEach { player ->
            if (player.playbackState != Player.STATE_IDLE &&
                player.playbackState != Player.STATE_ENDED) player.play()
        }
        Log.d(TAG, "▶️ All players resumed")
    }
}
