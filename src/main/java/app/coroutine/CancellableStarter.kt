@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * Resumes [completion] with [t] as a failure and rethrows [t].
 */
private fun resumeWithException(completion: Continuation<*>, t: Throwable) {
    completion.resumeWith(Result.failure(t))
    // The failure reaches completion and the caller both, so the caller never sees a silent start.
    throw t
}

/**
 * Starts [block] with [receiver] as a cancellable coroutine, dispatched through the
 * interceptor of [completion]. If starting fails, [completion] is resumed with the
 * failure, which is then rethrown.
 */
public fun <R, T> startCancellable(
    block: suspend R.() -> T,
    receiver: R,
    completion: Continuation<T>,
    onCancellation: (cause: Throwable) -> Unit
): Unit =
    runCatching {
        // The coroutine is created unintercepted and then wrapped with completion's interceptor,
        // so its first step is dispatched. onCancellation is handed to the cancellable resume.
        block.createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(Result.success(Unit), onCancellation)
    }.onFailure { resumeWithException(completion, it) }.getOrThrow()
