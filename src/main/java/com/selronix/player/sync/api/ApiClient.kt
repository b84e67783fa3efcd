package com.selronix.player.sync.api

import com.selronix.player.util.SslHelper
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    private val circuitBreaker = CircuitBreaker()

    /**
     * The circuit breaker is added before logging, so it sees each call first and can stop it
     * before the logging interceptor runs.
     */
    private val client: OkHttpClient by lazy {
        val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
        SslHelper.newClientBuilder()
            .addInterceptor(circuitBreaker)
            .addInterceptor(logging)
            .build()
    }

    /**
     * The base URL ends in a slash, which Retrofit requires; relative endpoint paths resolve under
     * apiv2. The system property playtv.api.url points it at another server.
     */
    val api: PlayTVApi by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("playtv.api.url", "https://connect.media-service.example/applay/apiv2/"))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PlayTVApi::class.java)
    }
}
