package app.time

/**
 * A duration held as its packed raw value (see packRaw): the value itself is the duration.
 */
object RawDuration {
    /**
     * This is an identity: the packed value needs no conversion to serve as a duration.
     */
    fun create(rawValue: Long): Long = rawValue
}
