/*
 * failure wraps an exception, and throwOnFailure rethrows it when the receiver is a Failure.
 */
package app.util

public fun failure(exception: Throwable): Any =
    Result.Failure(exception)

public fun Any?.throwOnFailure() {
    if (this is Result.Failure) throw exception
}
