/*
 * Wraps TimeUnit.convert, which truncates toward zero and saturates at Long.MIN_VALUE or
 * Long.MAX_VALUE on overflow.
 */
package app.time

import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit

internal fun convertUnit(sourceValue: Long, sourceUnit: DurationUnit, targetUnit: DurationUnit): Long =
    targetUnit.toTimeUnit().convert(sourceValue, sourceUnit.toTimeUnit())

internal fun convertUnitExact(sourceValue: Long, sourceUnit: DurationUnit, targetUnit: DurationUnit): Long =
    targetUnit.toTimeUnit().convert(sourceValue, sourceUnit.toTimeUnit())
