/*
 * Picks the single element from an array and treats wrong sizes differently in each method.
 */
package stdlib.collections;

import java.util.NoSuchElementException;

class SingleElements extends ArrayOperations {
    /**
     * An empty array and an array with too many elements throw different exception types.
     */
    public static char singleChar(char[] chars) {
        if (chars.length == 0) {
            throw new NoSuchElementException("Array is empty.");
        } else if (chars.length == 1) {
            return chars[0];
        } else {
            throw new IllegalArgumentException("Array has more than one element.");
        }
    }

    /**
     * This returns null for zero or several elements, and also when the one element is itself
     * null.
     */
    public static <T> T singleOrNull(T[] array) {
        if (array.length == 1) {
            return array[0];
        }
        return null;
    }
}
