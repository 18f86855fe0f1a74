package app.errors

import app.strategy.Api24ThrowableSuppressor

/**
 * The platform's implementation of the suppression and random helpers.
 */
object PlatformSupport {
    @JvmField
    val instance: ThrowableHelper = Api24ThrowableSuppressor()
}
