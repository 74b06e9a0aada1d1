/*
 * Creates immutable one-element lists by delegating to Collections.singletonList.
 */
package stdlib.collections;

import java.util.Collections;
import java.util.List;

class SingletonLists {
    public static <T> List<T> create(T element) {
        return Collections.singletonList(element);
    }
}
