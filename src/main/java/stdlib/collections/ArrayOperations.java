/*
 * Declares the package-private class ArrayOperations, which has no members.
 */
package stdlib.collections;

class ArrayOperations {
}
