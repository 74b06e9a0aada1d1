/*
 * Static entry points that take a bit mask and a marker object and pass them unchanged to the
 * mask-handling helpers in StringsBase and StringsSearch. Set mask bits make those helpers replace
 * the matching arguments with their defaults, and the helpers never read the marker.
 */
package stdlib.text;

public final class Strings extends StringsExtensions {
    
    public static String replace$default(final String string, final String oldValue, final String newValue, final boolean ignoreCase, final int mask, final Object marker) {
        return StringsBase.replaceWithMask(string, oldValue, newValue, ignoreCase, mask, marker);
    }
    
    public static boolean contains$default(final CharSequence charSequence, final CharSequence other, final boolean ignoreCase, final int mask, final Object marker) {
        return StringsSearch.containsWithMask(charSequence, other, ignoreCase, mask, marker);
    }
    
    public static int indexOf$default(final CharSequence charSequence, final char c, final int startIndex, final boolean ignoreCase, final int mask, final Object marker) {
        return StringsSearch.indexOfCharWithMask(charSequence, c, startIndex, ignoreCase, mask, marker);
    }
}
