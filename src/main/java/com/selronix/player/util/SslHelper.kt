package com.selronix.player.util

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.selronix.player.R
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.sync.ScreenSync
import app.device.RemoteFlags
import app.device.StationSync
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertPathValidator
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateFactory
import java.security.cert.CertificateNotYetValidException
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.ConnectionPool
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.json.JSONObject

object SslHelper {

    // Contexto de aplicação (para abrir o recurso raw com as raizes)
    @Volatile private var appContext: Context? = null

    fun setAppContext(context: Context) { appContext = context.applicationContext }

    // Carrega os certificados X.509 do recurso raw embarcado.
    private val embeddedRoots: List<X509Certificate> by lazy {
        try {
            // The lazy result is cached. If setAppContext has not run before the first TLS check,
            // the embedded roots stay empty for the life of the process.
            val ctx = appContext ?: return@lazy emptyList<X509Certificate>()
            val cf = CertificateFactory.getInstance("X.509")
            // Bundle de âncoras de confiança embarcado no APK
            ctx.resources.openRawResource(R.raw.trust_roots).use { input ->
                cf.generateCertificates(input).filterIsInstance<X509Certificate>()
            }
        } catch (e: Exception) {
            Log.e("SslHelper", "Falha ao carregar raizes embarcadas: ${e.message}")
            emptyList()
        }
    }

    // Trust manager do sistema (validação padrão).
    private val systemTrustManager: X509TrustManager? by lazy {
        createTrustManager(null)
    }

    // Trust manager só com as raizes embarcadas (fallback)
    private val embeddedTrustManager: X509TrustManager? by lazy {
        if (embeddedRoots.isEmpty()) return@lazy null
        try {
            val ks = KeyStore.getInstance(KeyStore.getDefaultType())
            ks.load(null, null)
            // An indexed alias keeps every root as a separate entry instead of overwriting one
            // alias.
            embeddedRoots.forEachIndexed { i, cert -> ks.setCertificateEntry("ptv_root_$i", cert) }
            createTrustManager(ks)
        } catch (e: Exception) {
            Log.e("SslHelper", "Falha ao montar trust manager embarcado: ${e.message}")
            null
        }
    }

    // Conjunto de âncoras (para a checagem de expiração por PKIX com data estendida).
    private val trustAnchors: Set<TrustAnchor> by lazy {
        val set = HashSet<TrustAnchor>()
        try {
            // System anchors plus embedded roots make up both the PKIX anchor set and
            // getAcceptedIssuers.
            systemTrustManager?.acceptedIssuers?.forEach { set.add(TrustAnchor(it, null)) }
        } catch (_: Exception) { }
        embeddedRoots.forEach { set.add(TrustAnchor(it, null)) }
        set
    }

    // Data usada APENAS quando o erro do servidor é expiração/ainda-não-válido.
    // Relógio do aparelho abaixo do piso fixo: usa o próprio piso.
    private fun trustDateValue(): Date? {
        return try {
            when {
                // A server-corrected clock is preferred whenever ScreenSync reports a fix.
                ScreenSync.hasClockFix() -> Date(ScreenSync.serverNowMs())
                // When there is no server clock fix and the device clock is below this fixed
                // floor, the floor is used as the check date. At or above the floor this returns
                // null, so date errors get no second check.
                System.currentTimeMillis() < 1_790_899_454_490L -> Date(1_790_899_454_490L)
                else -> null // relógio já é plausível
            }
        } catch (_: Exception) { null }
    }

    // Procura ExpiredException/NotYetValid em qualquer elo da cadeia de causas.
    private fun hasExpiryCause(e: Throwable?): Boolean {
        var cur: Throwable? = e
        while (cur != null) {
            if (cur is CertificateExpiredException || cur is CertificateNotYetValidException) return true
            val msg = cur.message.orEmpty()
            // Message matching also catches date errors wrapped in another exception type.
            if (msg.contains("expired", ignoreCase = true) || msg.contains("not yet valid", ignoreCase = true)) return true
            cur = cur.cause
        }
        return false
    }

    // Valida a CADEIA contra as âncoras na data de confiança (ignora só a expiração).
    // System.currentTimeMillis() do aparelho fica intacto após a checagem.
    private fun isChainValidAtTrustDate(chain: Array<out X509Certificate>, at: Date): Boolean {
        return try {
            val cf = CertificateFactory.getInstance("X.509")
            // The PKIX cert path must not contain the trust anchor itself, so certificates that
            // are anchors are dropped. The remaining order (leaf first) is kept as received.
            val intermediates = chain.filter { c -> trustAnchors.none { it.trustedCert == c } }
            // Setting date makes PKIX check every validity period at the trust date instead of the
            // device clock. Revocation is off because no revocation source is configured.
            val params = PKIXParameters(trustAnchors).apply { isRevocationEnabled = false; date = at }
            CertPathValidator.getInstance("PKIX").validate(cf.generateCertPath(intermediates), params)
            true
        } catch (_: Exception) { false }
    }

    // Dedupe de telemetria: 1 evento por (tipo, trecho) a cada 1h.
    private val tlsFailCache = ConcurrentHashMap<String, Long>()
    private fun reportTlsFailure(kind: String, detail: String) {
        val key = "$kind|${detail.take(120)}"
        val now = SystemClock.elapsedRealtime()
        val last = tlsFailCache[key]
        // elapsedRealtime is monotonic, so wall-clock corrections cannot reopen or extend the
        // window. 3_600_000 ms is 1 h. The key keeps only the first 120 characters, so details
        // sharing that prefix count as one event.
        if (last != null && now - last < 3_600_000L) return
        tlsFailCache[key] = now
        val d = RemoteFlags
        Log.w("SslHelper", "TLS $kind: $detail (enforce=${d.enforceTls})")
        try {
            RemoteLogger.log("warning", "tls", "Falha de validação TLS ($kind)", JSONObject().apply {
                put("kind", kind); put("detail", detail.take(400)); put("enforce", d.enforceTls)
            }.toString())
        } catch (_: Exception) { }
    }

    // X509TrustManager do app:
    //   1) valida na cadeia do sistema;
    //   2) fallback nas raizes embarcadas;
    //   3) SE o erro for SÓ expiração, valida a cadeia na data de confiança
    //      (passado/futuro) e ACEITA se bater.
    val pinnedTrustManager: X509TrustManager = object : X509TrustManager {
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            val candidates = listOfNotNull(systemTrustManager, embeddedTrustManager)
            var lastErr: Throwable? = null
            for (tm in candidates) {
                try {
                    tm.checkServerTrusted(chain, authType)
                    return // validou por uma das vias
                } catch (e: Exception) {
                    lastErr = e
                }
            }

            // Erro só de data: revalida a cadeia na data de confiança
            if (hasExpiryCause(lastErr)) {
                val trustDate = trustDateValue()
                if (trustDate != null) {
                    // Expired or not-yet-valid chains are accepted only here: both trust managers
                    // must have failed, some cause in the chain must be date-related, a trust date
                    // must exist, and the whole chain must pass PKIX at that date. Any other
                    // failure falls through and is rejected.
                    if (isChainValidAtTrustDate(chain, trustDate)) {
                        return // aceito: validade correta, relógio do aparelho inalterado
                    }
                }
            }

            // Falhou: registra (dedupe 1h).
            val leaf = chain.firstOrNull()
            val subject = leaf?.subjectX500Principal?.name
            val issuer = leaf?.issuerX500Principal?.name
            reportTlsFailure("cert", "$subject <- $issuer: ${lastErr?.message}")
            // Rejeita; o erro já foi registrado no log.
            throw (lastErr as? CertificateException) ?: CertificateException(lastErr)
        }
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
            // no-op
        }
        override fun getAcceptedIssuers(): Array<X509Certificate> =
            trustAnchors.map { it.trustedCert }.toTypedArray()
    }

    val sslSocketFactory: SSLSocketFactory by lazy {
        try {
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf<TrustManager>(pinnedTrustManager), SecureRandom())
            sslContext.socketFactory
        } catch (e: Exception) {
            Log.e("SslHelper", "Failed to create custom SSLSocketFactory, using default", e)
            // If the custom context cannot be built, connections use the platform default context.
            SSLContext.getDefault().socketFactory
        }
    }

    private val defaultHostnameVerifier: HostnameVerifier by lazy {
        HttpsURLConnection.getDefaultHostnameVerifier()
    }

    val hostnameVerifier: HostnameVerifier = HostnameVerifier { hostname, session ->
        val defaultResult = try { defaultHostnameVerifier.verify(hostname, session) } catch (_: Exception) { false }
        // The default verifier's verdict is returned unchanged. A mismatch is only reported, never
        // overridden.
        val ok = defaultResult
        if (!ok) {
            // Divergência de nome (host solicitado vs. subject do cert)
            val certCn = try {
                session.peerCertificates.firstOrNull()?.let { (it as X509Certificate).subjectX500Principal?.name }
            } catch (_: Exception) { null }
            reportTlsFailure("hostname", "$hostname != $certCn")
        }
        ok
    }

    fun newClientBuilder(): OkHttpClient.Builder {
        return OkHttpClient.Builder().applySecurity()
            .connectTimeout(15, TimeUnit.SECONDS)   // conectar no máximo 15s
            .readTimeout(30, TimeUnit.SECONDS)      // requests não-streaming: 30s
            .writeTimeout(30, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)      // teto absoluto por chamada (incluindo retries)
            .retryOnConnectionFailure(true)
    }

    // Builder com timeouts mais folgados (a listagem/EPG podem ser arquivos
    // grandes).
    fun newLongClientBuilder(): OkHttpClient.Builder {
        return OkHttpClient.Builder().applySecurity()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)      // leituras não-streaming
            .writeTimeout(60, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.MILLISECONDS)  // sem teto de tempo total; queda detectada via readTimeout
            .retryOnConnectionFailure(true)
    }

    fun newStreamingClientBuilder(): OkHttpClient.Builder {
        // Only read is unbounded here. Connect and write keep OkHttp's defaults.
        return OkHttpClient.Builder().applySecurity()
            .readTimeout(0, TimeUnit.MILLISECONDS) // leitura indefinida: não derruba um
                                                   // stream sadio que só está lento/silencioso.
            .pingInterval(30, TimeUnit.SECONDS)    // keepalive HTTP/2 sem limite de leitura
    }

    /**
     * Every builder shares one connection pool: 5 idle connections, each evicted after 5 idle
     * minutes.
     */
    fun OkHttpClient.Builder.applySecurity(): OkHttpClient.Builder {
        this.sslSocketFactory(SslHelper.sslSocketFactory, pinnedTrustManager)
        this.hostnameVerifier(SslHelper.hostnameVerifier)
        this.addInterceptor(appHeadersInterceptor)
        this.connectionPool(SslHelper.connectionPool)
        return this
    }

    private val appHeadersInterceptor = Interceptor { chain ->
        val req = chain.request().newBuilder()
            .header("X-App-Version", "2.6.21")
            .apply {
                // This is read on every request, so a station id set later is picked up. The
                // header is omitted while it is null.
                val sid = StationSync.currentStationId()
                if (sid != null) header("X-Station-Id", sid)
            }
            .build()
        chain.proceed(req)
    }

    private val connectionPool: ConnectionPool = ConnectionPool(
        5,              // idle conns mantidas
        5, TimeUnit.MINUTES // keep-alive
    )

    // TrustManager X.509 da fábrica padrão para o KeyStore dado (null = do sistema).
    private fun createTrustManager(keyStore: KeyStore?): X509TrustManager? {
        return try {
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            tmf.init(keyStore)
            // A null keyStore here means the platform's default anchors. The first X509 manager is
            // used, and null is returned on any failure.
            tmf.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
        } catch (e: Exception) {
            Log.e("SslHelper", "TrustManagerFactory falhou: ${e.message}")
            null
        }
    }
}
