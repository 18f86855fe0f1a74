package app.util

/**
 * Provides the value of [Version.currentVersion].
 */
internal object CurrentVersion {
    /**
     * This version is fixed in code.
     */
    @JvmStatic
    fun latest(): Version = Version(1, 6, 20)
}
