/*
 * Marks a function type that also reports its parameter count.
 */
package app.functional

interface ArityFunction<R> : Function<R> {
    val arity : Int
}
