package random

import java.util.Random

/**
 * Keeps one java.util.Random per thread for PlatformRandom.
 */
internal class ImplStorage : ThreadLocal<Random>() {
    override fun initialValue(): Random = Random()
}

/** The upper [bitCount] bits of [value], as a non-negative Int; 0 bits give 0. */
internal fun takeUpperBits(value: Int, bitCount: Int): Int =
    value.ushr(32 - bitCount) and (-bitCount).shr(31)

/** The position of the highest set bit, e.g. 3 for 8. */
internal fun log2(value: Int): Int = 31 - Integer.numberOfLeadingZeros(value)

internal fun checkRange(from: Int, until: Int) {
    require(until > from) { "Random range is empty: [$from, $until)." }
}
