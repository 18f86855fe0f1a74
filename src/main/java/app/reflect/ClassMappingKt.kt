package app.reflect

import app.functional.JavaClassProvider
import app.functional.o_2
import t8.b_2

/**
 * Returns the Java [java.lang.Class] instance corresponding to this Kotlin class.
 * @return the [java.lang.Class] object backing this Kotlin class.
 */
public val <T : Any> b_2<T>.java: Class<T>
    /**
     * Throws ClassCastException when the receiver does not implement JavaClassProvider.
     */
    @Suppress("UNCHECKED_CAST")
    get() = (this as JavaClassProvider).getJavaClass() as Class<T>

/**
 * Returns the Java [java.lang.Class] instance corresponding to this Kotlin class,
 * using the wrapper class when the backing Java class is primitive.
 *
 * @return the wrapper [java.lang.Class] for primitives, otherwise the backing class.
 */
public val <T : Any> b_2<T>.javaObjectType: Class<T>
    @Suppress("UNCHECKED_CAST")
    get() {
        val clazz: java.lang.Class<*> = (this as JavaClassProvider).getJavaClass()
        // Only primitive classes are remapped; reference classes come back unchanged.
        if (!clazz.isPrimitive) return clazz as Class<T>
        // Matches primitive type names, e.g. int becomes java.lang.Integer and void becomes
        // java.lang.Void; any other primitive name falls back to the class itself.
        return when (clazz.name) {
            "double" -> java.lang.Double::class.java
            "int" -> java.lang.Integer::class.java
            "byte" -> java.lang.Byte::class.java
            "char" -> java.lang.Character::class.java
            "long" -> java.lang.Long::class.java
            "void" -> java.lang.Void::class.java
            "boolean" -> java.lang.Boolean::class.java
            "float" -> java.lang.Float::class.java
            "short" -> java.lang.Short::class.java
            else -> clazz
        } as Class<T>
    }

/**
 * Returns the Kotlin class instance representing the given Java [Class].
 * @receiver the Java [Class] whose Kotlin equivalent is being returned.
 */
public val <T : Any> Class<T>.kotlin: b_2<T>
    @Suppress("UNCHECKED_CAST")
    get() = o_2.a(this)
