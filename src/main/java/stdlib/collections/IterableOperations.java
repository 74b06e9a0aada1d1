/*
 * Declares a package-private class that adds nothing to what EmptyLists gives it.
 */
package stdlib.collections;

class IterableOperations extends EmptyLists {
}
