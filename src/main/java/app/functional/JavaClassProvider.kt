package app.functional

/**
 * Exposes the Java class that backs a declaration container.
 */
interface JavaClassProvider : t8.c_2 {
    /**
     * Implementations return the Java class backing this container.
     */
    fun getJavaClass(): Class<*>
}
