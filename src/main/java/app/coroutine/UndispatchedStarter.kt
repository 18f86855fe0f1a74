@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * Starts [block] with [receiver] immediately in the current thread, inside the thread context
 * of [completion], and resumes [completion] with its result or failure unless it suspends.
 */
public fun <R, T> startCoroutineUndispatched(block: suspend R.() -> T, receiver: R, completion: Continuation<T>) {
    // Every later resume goes to this probed wrapper, not to the raw completion.
    val actualCompletion = probeCoroutineCreated(completion)
    runCatching {
        val context = completion.context
        // completion's thread context is installed only for the synchronous part. The finally
        // block restores it even when block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            block.startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    }.onSuccess { result ->
        if (result !== COROUTINE_SUSPENDED) {
            @Suppress("UNCHECKED_CAST")
            actualCompletion.resumeWith(Result.success(result as T))
        }
    }.onFailure { actualCompletion.resumeWith(Result.failure(it)) }
}

/**
 * Starts [block] with [receiver] undispatched inside [continuation] and returns its result,
 * or [COROUTINE_SUSPENDED] when it suspends or still waits for children.
 * A failure is rethrown with its stack trace recovered.
 */
internal fun <T, R> startUndispatchedOrReturn(continuation: ScopeCoroutine<T>, receiver: R, block: suspend R.() -> T): Any? {
    // A thrown exception becomes CompletedExceptionally, so it goes through makeCompletingOnce
    // like a normal result.
    return runCatching { block.startCoroutineUninterceptedOrReturn(receiver, continuation) }.getOrElse(::CompletedExceptionally)
    .let { result ->
        if (result === COROUTINE_SUSPENDED) {
            COROUTINE_SUSPENDED
        } else {
            val state = continuation.makeCompletingOnce(result)
            // Children are still running, so the result arrives later and the caller has to
            // suspend.
            if (state === COMPLETING_WAITING_CHILDREN) {
                COROUTINE_SUSPENDED
            } else if (state is CompletedExceptionally) {
                val exception = state.cause
                // Recovers the stack trace against uCont so the exception is rethrown to the
                // caller.
                throw recoverStackTrace(exception, continuation.uCont)
            } else {
                state.unboxState()
            }
        }
    }
}
