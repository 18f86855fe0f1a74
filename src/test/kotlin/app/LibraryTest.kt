/*
 * Unit tests for the app's small library helpers: random ranges, version and pair values, failure
 * results and suppression, array conversion from collections, class mappings, integer ranges, and
 * starting coroutines. The file-level suppression lets the tests reach internal members, such as
 * ScopeCoroutine. Each class covers one area with plain JUnit assertions. The coroutine tests
 * record each resumption in a list or a blocking queue instead of running an event loop.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app

import app.coroutine.startCancellable
import app.coroutine.startCoroutineUndispatched
import app.coroutine.startUndispatchedOrReturn
import app.errors.PlatformSupport
import app.errors.ThrowableHelper
import app.functional.ArityFunction
import app.functional.JavaClassProvider
import app.functional.collectionToArray
import app.functional.collectionToArrayInto
import app.random.ThreadLocalRandomSource
import app.range.IntRange
import app.range.IntRangeIterator
import app.range.coerceIn
import app.range.downTo
import app.range.maxInt
import app.range.minLong
import app.range.until
import app.reflect.javaObjectType
import app.reflect.kotlin
import app.util.NotImplementedError
import app.util.Pair
import app.util.Version
import app.util.failure
import app.util.throwOnFailure
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.internal.ScopeCoroutine
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import random.PlatformRandom
import random.RandomBase
import java.util.concurrent.Executors
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.suspendCoroutine
import kotlin.reflect.KClass
import app.reflect.java as mappedJava
import app.util.addSuppressed as addSuppressedOnce
import java.lang.Integer as JavaInteger

class RandomTest {
    /**
     * 2000 draws make it very likely that every value of a small range appears, so the coverage
     * checks compare the set of draws with the whole range.
     */
    private fun draws(random: RandomBase, from: Int, until: Int) = List(2000) { random.nextInt(from, until) }

    @Test
    fun defaultDrawsThroughThePlatformChoiceAndCoversTheRange() {
        // The platform helper supplies the thread-local source, while a plain ThrowableHelper
        // supplies PlatformRandom.
        assertTrue(PlatformSupport.instance.createStrategy() is ThreadLocalRandomSource)
        assertTrue(ThrowableHelper().createStrategy() is PlatformRandom)
        assertEquals((0..5).toSet(), draws(RandomBase.Default, 0, 6).toSet())
    }

    @Test
    fun platformRandomStaysInPowerOfTwoOtherAndWideRanges() {
        val random = PlatformRandom()
        // [0, 8) is a power-of-two width and [-3, 3) has width 6. The next two spans are wider
        // than Int.MAX_VALUE, so only their bounds are checked. [7, 8) holds one value.
        assertEquals((0..7).toSet(), draws(random, 0, 8).toSet())
        assertEquals((-3..2).toSet(), draws(random, -3, 3).toSet())
        assertTrue(draws(random, -2, Int.MAX_VALUE).all { it >= -2 })
        assertTrue(draws(random, Int.MIN_VALUE, 0).all { it < 0 })
        assertEquals(setOf(7), draws(random, 7, 8).toSet())
    }

    @Test
    fun emptyRangesAreRejected() {
        // Equal bounds and reversed bounds both make an empty range, and both must fail.
        assertThrows(IllegalArgumentException::class.java) { PlatformRandom().nextInt(3, 3) }
        assertThrows(IllegalArgumentException::class.java) { RandomBase.Default.nextInt(5, 1) }
    }
}

class UtilTest {
    @Test
    fun versionsEncodeOrderAndCheckTheirRange() {
        // Ordering goes by major, then minor, then patch, so 2.0.0 is above 1.255.255. A minor
        // part of 256 or a negative major part is rejected.
        assertTrue(Version(1, 6, 20) < Version(1, 7, 0))
        assertTrue(Version(2, 0, 0) > Version(1, 255, 255))
        assertEquals(Version(1, 6, 20), Version.currentVersion)
        assertEquals("1.6.20", Version.currentVersion.toString())
        assertThrows(IllegalArgumentException::class.java) { Version(1, 256, 0) }
        assertThrows(IllegalArgumentException::class.java) { Version(-1, 0, 0) }
    }

    @Test
    fun pairsCompareByValueAndDestructure() {
        val (first, second) = Pair("a", 1)
        assertEquals("a" to 1, first to second)
        // Null components compare equal and hash alike.
        assertEquals(Pair("a", null), Pair("a", null))
        assertEquals(Pair("a", null).hashCode(), Pair("a", null).hashCode())
        assertFalse(Pair("a", 1) == Pair("a", 2))
        assertEquals("(a, 1)", Pair("a", 1).toString())
    }

    @Test
    fun failuresRethrowAndValuesPass() {
        val error = IllegalStateException("x")
        // Two failures built from the same throwable are equal. throwOnFailure rethrows that very
        // instance and does nothing for a plain value or for null.
        assertEquals(failure(error), failure(error))
        assertSame(error, assertThrows(IllegalStateException::class.java) { failure(error).throwOnFailure() })
        42.throwOnFailure()
        null.throwOnFailure()
    }

    @Test
    fun suppressionSkipsTheThrowableItself() {
        val cause = RuntimeException("cause")
        // Adding a throwable to itself is ignored. Throwable.addSuppressed itself throws
        // IllegalArgumentException in that case.
        cause.addSuppressedOnce(cause)
        assertEquals(0, cause.suppressed.size)
        val other = RuntimeException("other")
        cause.addSuppressedOnce(other)
        assertArrayEquals(arrayOf<Throwable>(other), cause.suppressed)
        // NotImplementedError is an Error, not an Exception, so a catch for Exception does not
        // catch it.
        assertTrue(Error::class.java.isInstance(NotImplementedError("todo")))
        assertFalse(Exception::class.java.isInstance(NotImplementedError("todo")))
    }
}

class FunctionalTest {
    /** A collection whose reported size differs from what it yields. */
    private class Misreported(private val reported: Int, private val items: List<Any?>) : AbstractCollection<Any?>() {
        override val size get() = reported
        override fun iterator() = items.iterator()
    }

    @Test
    fun collectionToArrayFollowsTheIteratorNotTheSize() {
        assertArrayEquals(arrayOf<Any?>(1, 2, 3), collectionToArray(listOf(1, 2, 3)))
        assertEquals(0, collectionToArray(emptyList<Int>()).size)
        // A reported size of 2 with three items still gives all three back, and a reported size of
        // 4 with one item gives an array of length 1, so the array is sized by iteration.
        assertArrayEquals(arrayOf<Any?>(1, 2, 3), collectionToArray(Misreported(2, listOf(1, 2, 3))))
        assertArrayEquals(arrayOf<Any?>(1), collectionToArray(Misreported(4, listOf(1))))
        assertEquals(0, collectionToArray(Misreported(3, emptyList())).size)
    }

    @Test
    fun collectionToArrayIntoMarksTheEndOrMakesANewArray() {
        val big = arrayOf<Any?>("x", "x", "x", "x")
        // When the array has room, it is filled and returned. The slot after the last item is set
        // to null, and the final "x" is left alone.
        assertSame(big, collectionToArrayInto(listOf("a", "b"), big))
        assertArrayEquals(arrayOf<Any?>("a", "b", null, "x"), big)
        val small = arrayOfNulls<String>(1) as Array<Any?>
        // When the array is too small, a new one is made with the same component type, String here
        // rather than Object.
        val grown = collectionToArrayInto(listOf("a", "b", "c"), small)
        assertArrayEquals(arrayOf<Any?>("a", "b", "c"), grown)
        assertSame(String::class.java, grown.javaClass.componentType)
        val marked = arrayOf<Any?>("x")
        // An empty collection still writes the null marker at index 0.
        collectionToArrayInto(emptyList<String>(), marked)
        assertNull(marked[0])
    }

    /** A class reference that is also a JavaClassProvider, as the mappings require. */
    private class PrimitiveInt : KClass<Int> by Int::class, JavaClassProvider {
        /**
         * Returns the primitive int class, so mappedJava gives int while javaObjectType gives the
         * boxed Integer.
         */
        override fun getJavaClass(): Class<*> = JavaInteger.TYPE
    }

    @Test
    fun classMappingsAndArity() {
        assertSame(JavaInteger.TYPE, PrimitiveInt().mappedJava)
        assertSame(JavaInteger::class.java, PrimitiveInt().javaObjectType)
        assertEquals(String::class, String::class.java.kotlin)
        val function = object : ArityFunction<Int> { override val arity = 2 }
        assertTrue(function is Function<*>)
        assertEquals(2, function.arity)
    }
}

class RangeTest {
    @Test
    fun rangesCompareEmptyAlikeAndIteratorsEndOnLast() {
        // Empty ranges are all equal and hash like EMPTY; 1..0 and 5..3 are both empty.
        assertEquals(IntRange(1, 0), IntRange(5, 3))
        assertEquals(IntRange(1, 0).hashCode(), IntRange.EMPTY.hashCode())
        assertEquals(listOf(2, 3, 4), IntRange(2, 4).toList())
        assertEquals("2..4", IntRange(2, 4).toString())
        // From 1, last 5, step 2, the iterator yields 1, 3 and 5. After the last element, hasNext
        // is false and nextInt throws.
        val iterator = IntRangeIterator(1, 5, 2)
        assertEquals(listOf(1, 3, 5), List(3) { iterator.nextInt() })
        assertFalse(iterator.hasNext())
        assertThrows(NoSuchElementException::class.java) { iterator.nextInt() }
        assertFalse(IntRangeIterator(5, 3, 1).hasNext())
    }

    @Test
    fun untilDownToCoerceInAndMinMax() {
        assertEquals(IntRange(1, 3), 1 until 4)
        // An end of Int.MIN_VALUE gives an empty range, not one wrapped round to the top of Int.
        assertTrue((0 until Int.MIN_VALUE).isEmpty())
        assertEquals(listOf(5, 4, 3), (5 downTo 3).toList())
        assertEquals(3, 5.coerceIn(1, 3))
        assertEquals(1, (-5).coerceIn(1, 3))
        // A minimum above the maximum is rejected rather than used for clamping.
        assertThrows(IllegalArgumentException::class.java) { 2.coerceIn(3, 1) }
        assertEquals(4, maxInt(4, -4))
        assertEquals(-4L, minLong(4, -4))
    }
}

class CoroutineTest {
    /**
     * A continuation in the given context that appends each result it is resumed with to into.
     */
    private fun <T> recorder(context: kotlin.coroutines.CoroutineContext = EmptyCoroutineContext, into: MutableList<Result<T>>) =
        Continuation<T>(context) { into += it }

    @Test
    fun undispatchedStartRunsInTheCallerAndResumesWithValueOrFailure() {
        val results = mutableListOf<Result<Int>>()
        var thread: Thread? = null
        // The block runs with "abc" as receiver. The recorded thread shows it ran on the test
        // thread before the call returned, and its result, 3, resumes the continuation.
        startCoroutineUndispatched<String, Int>({ thread = Thread.currentThread(); length }, "abc", recorder(into = results))
        assertSame(Thread.currentThread(), thread)
        assertEquals(Result.success(3), results.single())
        // A block that throws resumes the continuation with a failure instead of throwing to the
        // caller.
        startCoroutineUndispatched<String, Int>({ error("boom") }, "abc", recorder(into = results))
        assertEquals("boom", results[1].exceptionOrNull()?.message)
    }

    @Test
    fun cancellableStartDispatchesThroughTheInterceptorAndRethrowsAStartFailure() {
        val executor = Executors.newSingleThreadExecutor()
        val dispatcher = executor.asCoroutineDispatcher()
        val results = java.util.concurrent.LinkedBlockingQueue<Result<Thread>>()
        // The completion's context holds the executor's dispatcher, so the block runs on the
        // executor thread. poll waits up to five seconds for its result.
        startCancellable<Unit, Thread>({ Thread.currentThread() }, Unit, Continuation(dispatcher) { results.put(it) }) {}
        val ran = results.poll(5, java.util.concurrent.TimeUnit.SECONDS)!!.getOrThrow()
        assertTrue(ran !== Thread.currentThread())
        executor.shutdown()

        // The interceptor throws when asked to wrap a continuation. startCancellable then both
        // resumes the completion with that failure and rethrows it.
        val refusing = object : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
            override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> = throw IllegalStateException("no start")
        }
        val failures = mutableListOf<Result<Int>>()
        assertThrows(IllegalStateException::class.java) {
            startCancellable<Unit, Int>({ 1 }, Unit, recorder(refusing, failures)) {}
        }
        assertEquals("no start", failures.single().exceptionOrNull()?.message)
    }

    @Test
    fun undispatchedOrReturnGivesTheValueOrSuspended() {
        val scope = ScopeCoroutine<Int>(EmptyCoroutineContext, recorder(into = mutableListOf()))
        // A block that finishes returns 3 at once, a block that suspends and is never resumed
        // gives COROUTINE_SUSPENDED, and a block that throws rethrows to the caller.
        assertEquals(3, startUndispatchedOrReturn(scope, "abc") { length })
        val suspended = ScopeCoroutine<Int>(EmptyCoroutineContext, recorder(into = mutableListOf()))
        assertSame(COROUTINE_SUSPENDED, startUndispatchedOrReturn(suspended, "abc") { suspendCoroutine<Int> { } })
        val failing = ScopeCoroutine<Int>(EmptyCoroutineContext, recorder(into = mutableListOf()))
        assertThrows(IllegalStateException::class.java) { startUndispatchedOrReturn(failing, "abc") { error("boom") } }
    }
}
