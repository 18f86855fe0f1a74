/*
 * Steps from first toward last and stops when it returns exactly last, never adding past it, so
 * last must be first plus a whole number of steps; 1, 5, 2 yields 1, 3, 5.
 */
package app.range

internal class IntRangeIterator(first: Int, last: Int, private val step: Int) : IntIterator() {
    private val finalElement = last
    private var hasNext = if (step > 0) first <= last else first >= last
    private var next = if (hasNext) first else finalElement

    /**
     * Devuelve si el iterador tiene más elementos para recorrer.
     */
    override fun hasNext(): Boolean = hasNext

    override fun nextInt(): Int {
        val value = next
        if (value == finalElement) {
            if (!hasNext) throw NoSuchElementException()
            hasNext = false
        }
        else {
            next += step
        }
        return value
    }
}
