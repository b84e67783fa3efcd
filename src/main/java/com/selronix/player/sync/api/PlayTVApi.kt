/*
 * Declares the Retrofit endpoints the player calls on its server. Each suspend method except
 * updateApk POSTs its request object as the serialized body; updateApk is a GET that sends only
 * query parameters. Every method returns the raw Response rather than the parsed body. Callers
 * must therefore check the HTTP status and handle a null body themselves. The paths are relative
 * and resolve against the base URL the Retrofit instance was built with.
 */
package com.selronix.player.sync.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface PlayTVApi {
    @POST("ping.php")
    suspend fun ping(@Body request: PingRequest): Response<PingResponse>

    @POST("telemetry.php")
    suspend fun telemetry(@Body request: TelemetryRequest): Response<TelemetryResponse>

    @POST("validate.php")
    suspend fun validate(@Body request: ValidateRequest): Response<ValidateResponse>

    @POST("manifest.php")
    suspend fun getManifest(@Body request: ManifestRequest): Response<ManifestResponse>

    @POST("device_info.php")
    suspend fun deviceInfo(@Body request: DeviceInfoRequest): Response<DeviceInfoResponse>

    @POST("access.php")
    suspend fun access(@Body request: AccessRequest): Response<AccessResponse>

    @POST("session.php")
    suspend fun session(@Body request: SessionRequest): Response<SessionResponse>

    @POST("health_check.php")
    suspend fun healthCheck(@Body request: HealthCheckRequest): Response<HealthCheckResponse>

    @POST("report_error.php")
    suspend fun reportError(@Body request: ReportErrorRequest): Response<ReportErrorResponse>

    @POST("download_status.php")
    suspend fun downloadStatus(@Body request: DownloadStatusRequest): Response<DownloadStatusResponse>

    @POST("login.php")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    @POST("sync_views.php")
    suspend fun syncViews(@Body request: SyncViewsRequest): Response<SyncViewsResponse>

    /**
     * Retrofit adds package, version_code and force to the query string, for example
     * update_apk.php?package=p&version_code=12&force=0; force defaults to 0 when the caller omits
     * it.
     */
    @GET("update_apk.php")
    suspend fun updateApk(
        @Query("package") packageName: String,
        @Query("version_code") versionCode: Int,
        @Query("force") force: Int = 0
    ): Response<UpdateApkResponse>

    @POST("app_logs.php")
    suspend fun appLogs(@Body request: AppLogsRequest): Response<AppLogsResponse>
}
