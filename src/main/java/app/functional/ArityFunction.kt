package app.functional

interface ArityFunction<R> : c8.c_2<R> {
    /**
     * Number of parameters the function takes.
     */
    val arity : Int
}
