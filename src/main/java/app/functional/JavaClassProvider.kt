package app.functional

/**
 * Exposes the Java class that backs a declaration container.
 */
interface JavaClassProvider : kotlin.reflect.KDeclarationContainer {
    /**
     * Implementations return the Java class backing this container.
     */
    fun getJavaClass(): Class<*>
}
