/*
 * Declares a package-private class that adds no members to those inherited from StringsSearch.
 */
package stdlib.text;

class StringsExtensions extends StringsSearch {
}
