/*
 * Declares the package-private class StringsCore with no fields or methods.
 */
package stdlib.text;

class StringsCore {
}
