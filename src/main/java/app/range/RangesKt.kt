/*
 * Min, max and clamping helpers, plus until and downTo builders that return this package's
 * IntRange and a descending IntProgression.
 */
package app.range

fun maxInt(a: Int, b: Int): Int {
    return if (a < b) b else a
}

fun minInt(a: Int, b: Int): Int {
    return if (a > b) b else a
}

fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    if (this < minimumValue) return minimumValue
    if (this > maximumValue) return maximumValue
    return this
}

fun minLong(a: Long, b: Long): Long {
    return if (a > b) b else a
}

fun maxLong(a: Long, b: Long): Long {
    return if (a < b) b else a
}

infix fun Int.until(to: Int): IntRange {
    // At Int.MIN_VALUE, to - 1 would wrap to Int.MAX_VALUE, so the empty range is returned
    // instead; otherwise 0 until 3 gives 0..2.
    if (to <= Int.MIN_VALUE) return IntRange.EMPTY
    return IntRange(this, to - 1)
}

infix fun Int.downTo(to: Int): IntProgression {
    return IntProgression.fromClosedRange(this, to, -1)
}
