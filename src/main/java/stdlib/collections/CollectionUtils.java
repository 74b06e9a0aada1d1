/*
 * Static entry points for making singleton and empty lists and for taking a prefix of an iterable.
 */
package stdlib.collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class CollectionUtils extends IterableOperations {
    public static <T> List<T> singletonList(T element) {
        return SingletonLists.create(element);
    }

    public static <T> List<T> emptyList() {
        return EmptyLists.emptyList();
    }

    /**
     * This delegates to Kotlin's take. That returns at most n elements in iteration order and
     * rejects a negative n.
     */
    public static <T> List<T> takeFirst(Iterable<? extends T> iterable, int n) {
        return CollectionsKt.take(iterable, n);
    }
}
