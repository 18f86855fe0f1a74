package app.function


/**
 * Interface that represents a binary function, accepting two arguments and returning a value.
 */
interface BinaryFunction<in P1, in P2, out R> : Function<R> {
    /**
     * Invokes the function.
     *
     * @return result
     */
    fun invoke(p1: P1, p2: P2): R
}
