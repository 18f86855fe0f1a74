/*
 * An immutable pair that can be serialized and destructured. Equality compares both values with
 * ==, and the hash is first*31+second, with null counting as 0.
 */
package app.util

import java.io.Serializable

public class Pair<A, B>(public val first: A, public val second: B) : Serializable {

    public operator fun component1(): A = first
    public operator fun component2(): B = second

    override fun toString(): String = "($first, $second)"
    override fun equals(other: Any?): Boolean = this === other ||
            other is Pair<*, *> && this.first == other.first && this.second == other.second
    override fun hashCode(): Int = (first?.hashCode() ?: 0) * 31 + (second?.hashCode() ?: 0)
}
