/*
 * Copies a collection into an Object array, either on its own or into a caller-given array, by
 * walking its iterator and using size() only as the starting length. When the iterator yields more
 * elements, the buffer grows by about half with Arrays.copyOf. When it yields fewer, the result is
 * trimmed or end-marked. Both functions share the same growth rule and the Int.MAX_VALUE-2 cap.
 */
@file:JvmName("CollectionToArray")

package c.k.b

import java.util.Arrays

/*
 * implementation for helper methods of the **[Collection]** (Java) interface
 */

// shared result for empty collections
private val EMPTY = arrayOfNulls<Any>(0)

/**
 * Empty input returns one shared zero-length array. The size is only a hint: the iterator may
 * yield fewer or more elements.
 */
fun toArray(collection: Collection<*>): Array<Any?> {
    // size is read once here and never again, so a collection that changes while it is walked
    // still gets every element its iterator hands out.
    val size = collection.size
    if (size == 0) {
        return EMPTY
    }
    val iterator = collection.iterator()
    // Size was nonzero but the iterator is already empty, so the shared empty array is returned
    // instead of a trimmed copy.
    if (!iterator.hasNext()) {
        return EMPTY
    }
    var result = arrayOfNulls<Any>(size)
    var i = 0
    while(true) {
        // Post-increment: the element goes into slot i, and i then counts the elements stored so
        // far.
        result[i++] = iterator.next()
        if (i>=result.size) {
            if (!iterator.hasNext()) {
                // An exact fit returns the array without copying.
                return result
            }
            // ushr binds looser than arithmetic, so this is (3i+1)/2, about 1.5 times the size.
            // For example, i=10 gives 15.
            var newSize = i*3+1 ushr 1
            // This handles the overflow of 3i+1. Growth is capped at Int.MAX_VALUE-2, and an error
            // is thrown once that is reached.
            if (newSize<=i) {
                if (i>=Int.MAX_VALUE-2) {
                    throw OutOfMemoryError()
                }
                newSize=Int.MAX_VALUE-2
            }
            // Example: size 2 with three elements fills a 2-slot array, grows it to (2*3+1)/2 = 3,
            // then returns that array as an exact fit.
            result = Arrays.copyOf(result, newSize)
        } else if (!iterator.hasNext()) {
            // Fewer elements than size leads to a trimmed copy of exact length.
            return Arrays.copyOf(result, i)
        }
    }
}

/**
 * Fills the caller's array when it is large enough, otherwise a new array of the same component
 * type. The caller's own array comes back only when every element fitted into it.
 */
@Suppress("UNCHECKED_CAST")
fun toArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
    var r = array

    val size = collection.size
    var i = 0
    if (size == 0) {
        // As with Collection.toArray(T[]), a null in slot 0 marks the end in the caller's array.
        if (r.size > 0) r[0]=null
    } else {
        val iterator = collection.iterator() // get iterator
        if (!iterator.hasNext()) {
            if (r.size > 0) r[0]=null
        } else {
            // a larger array keeps the component type of the given one
            var result:Array<Any?> = when {
                // reflect.Array.newInstance keeps the component type of the given array.
                size>r.size -> java.lang.reflect.Array.newInstance(r.javaClass.componentType, size) as Array<Any?>
                else -> r
            }
            while(true) {
                result[i++] = iterator.next()
                if (i >= result.size) {
                    if (!iterator.hasNext()) {
                        r = result
                        break
                    }
                    // make new array
                    var newSize = i*3+1 ushr 1
                    if (newSize<=i) {
                        if (i>=Int.MAX_VALUE-2) {
                            throw OutOfMemoryError()
                        }
                        newSize=Int.MAX_VALUE-2
                    }
                    result = Arrays.copyOf(result, newSize)
                } else if (!iterator.hasNext()) {
                    // Example: a 5-slot array and 3 elements set slot 3 to null, and the caller's
                    // own array is returned.
                    if (result === r) {
                        // The caller's array had spare room, so the slot after the last element is
                        // nulled as the end marker.
                        r[i] = null
                        r = result
                    }  else{
                        // Arrays.copyOf also keeps the component type.
                        r = Arrays.copyOf(result, i)
                    }
                    break
                }
            }
        }
    }
    return r
}
