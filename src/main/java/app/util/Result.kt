/*
 * An inline wrapper holding either a plain success value or a Failure. isSuccess and isFailure
 * test for Failure, and exceptionOrNull takes its exception out. Two failures are equal when their
 * exceptions are equal.
 */
package app.util

import java.io.Serializable

@JvmInline
public value class Result<out T> @PublishedApi internal constructor(@PublishedApi internal val value: @UnsafeVariance Any?) : Serializable {
    public val isSuccess: Boolean get() = value !is Failure
    public val isFailure: Boolean get() = value is Failure
    public inline val exceptionOrNull: Throwable? get() = (value as? Failure)?.exception

    public companion object

    public class Failure(
        @JvmField
        public val exception: Throwable
    ) : Serializable {
        override fun equals(other: Any?): Boolean = other is Failure && exception == other.exception
        override fun hashCode(): Int = exception.hashCode()
        override fun toString(): String = "Failure($exception)"
    }
}
