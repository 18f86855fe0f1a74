package app.functional

private val EMPTY_ARRAY: Array<Any?> = arrayOf()

/**
 * Copies the elements of [collection] into a new array sized to the number of
 * elements actually returned by its iterator.
 */
fun collectionToArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size == 0) return EMPTY_ARRAY
    val iterator = collection.iterator()
    // The reported size can disagree with what the iterator yields, so an empty iterator still
    // returns the shared empty array.
    if (!iterator.hasNext()) return EMPTY_ARRAY
    var os = arrayOfNulls<Any>(size)
    var i = 0
    while (true) {
        os[i++] = iterator.next()
        if (i >= os.size) {
            if (!iterator.hasNext()) return os
            // Grows by about half, rounded up: i = 10 gives 15. If i * 3 overflows, ushr keeps it
            // non-negative and the clamp below applies.
            var cap = (i * 3 + 1) ushr 1
            if (cap <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                cap = Int.MAX_VALUE - 2
            }
            // Extra elements beyond the reported size still fit because the array grows instead of
            // failing.
            os = java.util.Arrays.copyOf(os, cap)
        } else if (!iterator.hasNext()) return java.util.Arrays.copyOf(os, i)
    }
}

/**
 * Copies the elements of [collection] into [array] when it is large enough, otherwise
 * into a new array of the same component type. When [array] is used and has room left,
 * the slot after the last element is set to null.
 */
fun collectionToArrayInto(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
    val size = collection.size
    if (size == 0) {
        if (array.size > 0) array[0] = null
        return array
    }
    val iterator = collection.iterator()
    if (!iterator.hasNext()) {
        if (array.size > 0) array[0] = null    // null-terminate
        return array
    }
    // A new array gets the same runtime component type as the caller's array.
    val componentType = array.javaClass.componentType

    @Suppress("UNCHECKED_CAST")
    var os: Array<Any?> = if (size <= array.size)
        array
    else
        java.lang.reflect.Array.newInstance(componentType, size) as Array<Any?>
    var i = 0
    while (true) {
        os[i++] = iterator.next()
        if (i >= os.size) {
            if (!iterator.hasNext()) return os
            var cap = (i * 3 + 1) ushr 1
            if (cap <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                cap = Int.MAX_VALUE - 2
            }
            os = java.util.Arrays.copyOf(os, cap)
        } else if (!iterator.hasNext()) {
            // Only the caller's array gets the null marker. A fresh array is trimmed to the
            // element count.
            if (os === array) {
                array[i] = null
                return array
            }
            return java.util.Arrays.copyOf(os, i)
        }
    }
}
