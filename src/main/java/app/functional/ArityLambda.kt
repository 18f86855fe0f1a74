package app.functional

import java.io.Serializable

abstract class ArityLambda<R>(override val arity: Int) : ArityFunction<R>, Serializable {

    /**
     * The text comes from renderLambdaToString rather than the default object identity.
     */
    override fun toString(): String = renderLambdaToString(this)
}

/**
 * Renders the lambda as the generic type it implements, or its class name when it implements none.
 */
internal fun renderLambdaToString(lambda: ArityFunction<*>): String =
    (lambda.javaClass.genericInterfaces.firstOrNull() ?: lambda.javaClass).typeName
