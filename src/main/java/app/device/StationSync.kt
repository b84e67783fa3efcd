package app.device

/**
 * The station id in memory, kept in step with AppPreferences, for code that cannot suspend (the
 * HTTP headers).
 */
object StationSync {
    /**
     * Volatile, so a header built on another thread reads the latest id written here.
     */
    @Volatile
    private var stationId: String? = null

    fun updateStationId(id: String?) {
        stationId = id
    }

    fun currentStationId(): String? = stationId
}
