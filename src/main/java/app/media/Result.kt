/*
 * Outcome of an operation: Success carries the data, Error carries the exception.
 */
package app.media

sealed class Result<out R> {
    data class Success<out T>(val data: T): Result<T>()
    data class Error(val exception: Exception): Result<Nothing>()
}
