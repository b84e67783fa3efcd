/*
 * Packs an amount and its unit into one Long for RawDuration.create. The value is shifted left
 * once, and the low bit records the unit: 0 means nanoseconds and 1 means milliseconds.
 */
package app.time

import kotlin.time.DurationUnit

fun packRaw(rawValue: Long, rawUnit: Int): Long = RawDuration.create((rawValue shl 1) + rawUnit.toLong())

fun packRawOdd(value: Long): Long = RawDuration.create((value shl 1) + 1L)
fun packRawEven(value: Long): Long = RawDuration.create(value shl 1)

fun Long.toNanos(): Long = this * 1_000_000

// Valores que cabem em nanossegundos ficam em nanos; os demais são guardados em milissegundos
fun Long.durationOf(unit: DurationUnit): Long {
    val maxNsInUnit = convertUnitExact(4611686018426999999L, DurationUnit.NANOSECONDS, unit)
    // Within the bound the value is stored exactly in nanoseconds; beyond it, it is converted to
    // milliseconds and clamped.
    return if (this in -maxNsInUnit..maxNsInUnit)
        packRawEven(convertUnitExact(this, unit, DurationUnit.NANOSECONDS))
    else {
        val valueInMillis = convertUnit(this, unit, DurationUnit.MILLISECONDS)
            .coerceIn(-4611686018427387903L, 4611686018427387903L)
        packRawOdd(valueInMillis)
    }
}
