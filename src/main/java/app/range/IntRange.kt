/*
 * A closed, ascending Int range with step 1, built on IntProgression; the file-level suppression
 * lets it reach the progression's non-public constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.range

class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {
    /**
     * Verifica si este rango está vacío.
     */
    override fun isEmpty(): Boolean = first > last

    @Override
    override fun equals(other: Any?): Boolean {
        // All empty ranges are equal and hash to -1, so IntRange(5, 3) equals EMPTY; otherwise
        // 1..3 hashes to 31 * 1 + 3 = 34.
        return other is IntRange && (isEmpty() && other.isEmpty() ||
                first == other.first && last == other.last)
    }

    @Override
    override fun hashCode(): Int {
        return if (isEmpty()) -1 else (31 * first + last)
    }

    val endInclusive: Int
        get() = last

    val start: Int
        get() = first

    override fun toString(): String = "$first..$last"

    companion object {
        /** Un rango vacío que avanza hacia adelante. */
        val EMPTY = IntRange(1, 0)
    }
}
