/*
 * String region comparison and replace-all, each optionally ignoring case; replace finds matches
 * through StringsSearch.indexOfStr and builds its result in one StringBuilder.
 */
package stdlib.text;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

class StringsBase extends StringsCore {
    /**
     * Picks the String.regionMatches overload with or without the case flag; both return false
     * rather than throw when the region runs past either string.
     */
    public static final boolean regionMatches(final String string, final int thisOffset, final String other, final int otherOffset, final int length, final boolean ignoreCase) {
        Intrinsics.checkNotNullParameter(string, "<this>");
        Intrinsics.checkNotNullParameter(other, "other");
        if (!ignoreCase) {
            return string.regionMatches(thisOffset, other, otherOffset, length);
        }
        return string.regionMatches(ignoreCase, thisOffset, other, otherOffset, length);
    }
    
    /**
     * Replaces every non-overlapping occurrence, searching again from index + max(length, 1) after
     * each hit. For "aaa" with "aa" replaced by "b", the hit at 0 appends "b", i becomes 2, the
     * search from 2 finds nothing, and the tail "a" gives "ba". An empty oldValue inserts newValue
     * around every character, so "ab" with "-" becomes "-a-b-".
     */
    public static final String replace(final String s, final String oldValue, final String newValue, final boolean ignoreCase) {
        Intrinsics.checkNotNullParameter(s, "<this>");
        Intrinsics.checkNotNullParameter(oldValue, "oldValue");
        Intrinsics.checkNotNullParameter(newValue, "newValue");
        final int firstIndex = StringsSearch.indexOfStr(s, oldValue, 0, ignoreCase);
        if (firstIndex < 0) {
            return s;
        }
        final int length = oldValue.length();
        final int searchStep = RangesKt.coerceAtLeast(length, 1);
        // Capacity is sized for one replacement; a negative sum means int overflow and is reported
        // as OutOfMemoryError.
        final int newLength = s.length() - length + newValue.length();
        if (newLength < 0) {
            throw new OutOfMemoryError();
        }
        StringBuilder sb = new StringBuilder(newLength);
        int i = 0;
        int index = firstIndex;
        do {
            sb = sb.append(s, i, index).append(newValue);
            i = index + length;
            // Only an empty oldValue can match at the end of the string, and stopping there ends
            // the loop instead of searching past the length.
            if (index >= s.length()) {
                break;
            }
            index = StringsSearch.indexOfStr(s, oldValue, index + searchStep, ignoreCase);
        } while (index > 0);
        final String string = sb.append(s, i, s.length()).toString();
        Intrinsics.checkNotNullExpressionValue(string, "stringBuilder.append(this, i, length).toString()");
        return string;
    }
    
    // Bit 4 of the mask selects the default ignoreCase.
    public static String replaceWithMask(final String s, final String oldValue, final String newValue, boolean ignoreCase, final int mask, final Object marker) {
        if ((mask & 0x4) != 0x0) {
            ignoreCase = false;
        }
        return replace(s, oldValue, newValue, ignoreCase);
    }
}
