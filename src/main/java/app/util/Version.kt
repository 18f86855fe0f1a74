/*
 * A version packed into one Int as (major shl 16) + (minor shl 8) + patch. Each part must lie in
 * 0..255, or construction throws IllegalArgumentException. Ordering, equality and hashing all use
 * the packed code, so 1.2.3 becomes 65536+512+3 = 66051.
 */
package app.util

/**
 * A `major.minor.patch` version whose components are each in the range 0..255.
 */
public class Version(
    private val major: Int,
    private val minor: Int,
    private val patch: Int
) : Comparable<Version> {
    private val code: Int = encode(major, minor, patch)

    private fun encode(major: Int, minor: Int, patch: Int): Int {
        require(major in 0..255 && minor in 0..255 && patch in 0..255) { "Version components are out of range: $major.$minor.$patch" }
        return (major shl 16) + (minor shl 8) + patch
    }

    /**
     * Codes lie in 0..16777215, so this difference cannot overflow.
     */
    override fun compareTo(other: Version): Int = code - other.code

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Version) return false
        return code == other.code
    }

    override fun hashCode(): Int = code

    /**
     * Returns `major.minor.patch` presentation of this version.
     */
    override fun toString(): String = "$major.$minor.$patch"

    public companion object {
        @JvmField
        public val currentVersion: Version = CurrentVersion.latest()
    }
}
