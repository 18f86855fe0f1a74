/*
 * Attaches one throwable to another as a suppressed exception by calling Throwable.addSuppressed
 * through reflection, and builds a PlatformRandom typed as RandomBase. The method is looked up
 * once, when the nested object is first used, and both functions are open so subclasses can
 * replace them.
 */
package app.errors

import random.PlatformRandom
import random.RandomBase
import java.lang.reflect.Method

open class ThrowableHelper {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // Calls cause.addSuppressed(exception); when the lookup found no matching method, nothing
        // is invoked.
        SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
    }
    
    open fun createStrategy(): RandomBase {
            return PlatformRandom()
    }

    private object SuppressedMethods {

        val addSuppressedMethod: Method?
        val getSuppressedMethod: Method?

        init {
            val throwableMethods = Throwable::class.java.methods
            addSuppressedMethod = throwableMethods.find {
                it.name == "addSuppressed"
                        && it.parameterTypes.size == 1
                        && it.parameterTypes[0] == Throwable::class.java
            }
            getSuppressedMethod = throwableMethods.find {
                it.name == "getSuppressed"
            }
        }
    }
}
