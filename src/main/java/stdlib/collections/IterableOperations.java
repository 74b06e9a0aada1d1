package stdlib.collections;

import java.util.List;

class IterableOperations extends EmptyLists {
    static <T> List<T> take(Iterable<? extends T> iterable, int n) {
        return kotlin.collections.CollectionsKt.take(iterable, n);
    }
}
