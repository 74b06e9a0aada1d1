package stdlib.collections;

import java.util.List;

class EmptyLists extends SingletonLists {
    public static <T> List<T> emptyList() {
        return kotlin.collections.CollectionsKt.emptyList();
    }

    // Replaces lists with fewer than two elements by the shared empty or a singleton list
    public static final <T> List<T> normalizeList(List<? extends T> list) {
        // A list of two or more is returned as the same object, not copied. The cast is unchecked.
        switch (list.size()) {
            case 0:
                return CollectionUtils.emptyList();
            case 1:
                return CollectionUtils.singletonList(list.get(0));
            default:
                return (List<T>) list;
        }
    }
}
