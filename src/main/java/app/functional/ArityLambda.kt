package app.functional

import java.io.Serializable

abstract class ArityLambda<R>(override val arity: Int) : ArityFunction<R>, Serializable {

    /**
     * The text comes from renderLambdaToString rather than the default object identity.
     */
    override fun toString(): String = renderLambdaToString(this)
}
