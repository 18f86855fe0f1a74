package app.reflect

import app.functional.JavaClassProvider
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KClass

/**
 * Returns the Java [java.lang.Class] instance corresponding to this Kotlin class.
 * @return the [java.lang.Class] object backing this Kotlin class.
 */
public val <T : Any> KClass<T>.java: Class<T>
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
public val <T : Any> KClass<T>.javaObjectType: Class<T>
    @Suppress("UNCHECKED_CAST")
    get() {
        val clazz: java.lang.Class<*> = (this as JavaClassProvider).getJavaClass()
        // Only primitive classes are remapped; reference classes come back unchanged.
        if (!clazz.isPrimitive) return clazz as Class<T>
        // Matches primitive type names, e.g. int becomes java.lang.Integer and void becomes
        // java.lang.Void; any other primitive name falls back to the class itself.
        return when (clazz.name) {
            "double" -> Class.forName("java.lang.Double")
            "int" -> Class.forName("java.lang.Integer")
            "byte" -> Class.forName("java.lang.Byte")
            "char" -> Class.forName("java.lang.Character")
            "long" -> Class.forName("java.lang.Long")
            "void" -> Class.forName("java.lang.Void")
            "boolean" -> Class.forName("java.lang.Boolean")
            "float" -> Class.forName("java.lang.Float")
            "short" -> Class.forName("java.lang.Short")
            else -> clazz
        } as Class<T>
    }

/**
 * Returns the Kotlin class instance representing the given Java [Class].
 * @receiver the Java [Class] whose Kotlin equivalent is being returned.
 */
public val <T : Any> Class<T>.kotlin: KClass<T>
    @Suppress("UNCHECKED_CAST")
    get() = Reflection.getOrCreateKotlinClass(this) as KClass<T>
