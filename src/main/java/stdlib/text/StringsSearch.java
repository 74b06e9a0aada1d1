/*
 * Searches CharSequences for characters and substrings, optionally ignoring case. When the
 * receiver is a String and case matters, calls go straight to String.indexOf; otherwise indices
 * are scanned one by one with regionMatches, regionMatchesCs or CharsKt.equals. The WithMask
 * variants reset masked arguments to their defaults and then call the plain methods, and contains
 * is built on them. requireNonNegativeLimit is the argument check that Regex.split relies on.
 */
package stdlib.text;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.ArraysKt;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.CharsKt;

class StringsSearch extends StringsBase {
    /**
     * A String needle goes through indexOfStrWithMask with mask 2, which forces startIndex 0. Any
     * other CharSequence goes through indexOfCharSequenceWithMask with mask 16, which forces a
     * forward scan over the whole receiver. An empty needle matches at 0, so the result is then
     * true.
     */
    public static final boolean contains(final CharSequence charSequence, final CharSequence other, final boolean ignoreCase) {
        Intrinsics.checkNotNullParameter(charSequence, "<this>");
        Intrinsics.checkNotNullParameter(other, "other");
        if (other instanceof String) {
            return indexOfStrWithMask(charSequence, (String)other, 0, ignoreCase, 2, null) >= 0;
        }
        return indexOfCharSequenceWithMask(charSequence, other, 0, charSequence.length(), ignoreCase, false, 16, null) >= 0;
    }
    
    // Bit 2 of the mask selects the default ignoreCase.
    public static boolean containsWithMask(final CharSequence charSequence, final CharSequence other, boolean ignoreCase, final int mask, final Object marker) {
        if ((mask & 0x2) != 0x0) {
            ignoreCase = false;
        }
        return contains(charSequence, other, ignoreCase);
    }
    
    /**
     * Returns -1 for an empty sequence, so loops bounded by lastIndex run zero times.
     */
    public static final int lastIndex(final CharSequence charSequence) {
        Intrinsics.checkNotNullParameter(charSequence, "<this>");
        return charSequence.length() - 1;
    }
    
    public static final int indexOfChar(final CharSequence charSequence, final char c, final int startIndex, final boolean ignoreCase) {
        Intrinsics.checkNotNullParameter(charSequence, "<this>");
        // Case-insensitive searches and non-String receivers fall back to indexOfAny with a
        // one-element array.
        if (ignoreCase || !(charSequence instanceof String)) {
            return indexOfAny(charSequence, new char[] { c }, startIndex, ignoreCase);
        }
        return ((String)charSequence).indexOf(c, startIndex);
    }
    
    public static final int indexOfStr(final CharSequence charSequence, final String s, final int startIndex, final boolean ignoreCase) {
        Intrinsics.checkNotNullParameter(charSequence, "<this>");
        Intrinsics.checkNotNullParameter(s, "string");
        // The fallback scans forwards, with the full length as endIndex.
        if (ignoreCase || !(charSequence instanceof String)) {
            return indexOfCharSequence(charSequence, s, startIndex, charSequence.length(), ignoreCase, false);
        }
        return ((String)charSequence).indexOf(s, startIndex);
    }
    
    // Scans the index range forwards, or backwards when searchBackward is set.
    private static final int indexOfCharSequence(final CharSequence charSequence, final CharSequence other, int index, final int endIndex, final boolean ignoreCase, final boolean searchBackward) {
        IntProgression indices;
        if (!searchBackward) {
            // The forward range is inclusive and ends at the length itself, so the last start
            // position can only match an empty needle; the backward range starts at the last index
            // at most. For "abc" and "c" the range is 0..3 and the match is found at 2.
            indices = new IntRange(RangesKt.coerceAtLeast(index, 0), RangesKt.coerceAtMost(endIndex, charSequence.length()));
        }
        else {
            indices = RangesKt.downTo(RangesKt.coerceAtMost(index, lastIndex(charSequence)), RangesKt.coerceAtLeast(endIndex, 0));
        }
        if (charSequence instanceof String && other instanceof String) {
            index = indices.getFirst();
            final int last = indices.getLast();
            final int step = indices.getStep();
            // An empty progression, such as a start past the end, skips the loop and returns -1.
            if ((step > 0 && index <= last) || (step < 0 && last <= index)) {
                while (true) {
                    final int next = index + step;
                    // The needle is the receiver at offset 0 and the haystack is compared from
                    // index; String.regionMatches returns false instead of throwing when the
                    // needle would run past the end.
                    if (StringsBase.regionMatches((String)other, 0, (String)charSequence, index, other.length(), ignoreCase)) {
                        return index;
                    }
                    // The bound is checked after the test, so last itself is tried before the loop
                    // stops.
                    if (index == last) {
                        break;
                    }
                    index = next;
                }
            }
        }
        else {
            index = indices.getFirst();
            final int last = indices.getLast();
            final int step = indices.getStep();
            if ((step > 0 && index <= last) || (step < 0 && last <= index)) {
                while (true) {
                    final int next = index + step;
                    // Non-String pairs use regionMatchesCs, which also treats an out-of-range
                    // region as no match.
                    if (regionMatchesCs(other, 0, charSequence, index, other.length(), ignoreCase)) {
                        return index;
                    }
                    if (index == last) {
                        break;
                    }
                    index = next;
                }
            }
        }
        return -1;
    }
    
    // Bit 2 of the mask selects the default startIndex, bit 4 the default ignoreCase.
    public static int indexOfCharWithMask(final CharSequence charSequence, final char c, int startIndex, final boolean ignoreCase, final int mask, final Object marker) {
        if ((mask & 0x2) != 0x0) {
            startIndex = 0;
        }
        int ignoreCaseFlag = ignoreCase ? 1 : 0;
        if ((mask & 0x4) != 0x0) {
            ignoreCaseFlag = 0;
        }
        return indexOfChar(charSequence, c, startIndex, ignoreCaseFlag != 0);
    }
    
    // Bit 2 of the mask selects the default startIndex, bit 4 the default ignoreCase.
    public static int indexOfStrWithMask(final CharSequence charSequence, final String s, int startIndex, final boolean ignoreCase, final int mask, final Object marker) {
        if ((mask & 0x2) != 0x0) {
            startIndex = 0;
        }
        int ignoreCaseFlag = ignoreCase ? 1 : 0;
        if ((mask & 0x4) != 0x0) {
            ignoreCaseFlag = 0;
        }
        return indexOfStr(charSequence, s, startIndex, ignoreCaseFlag != 0);
    }
    
    public static final int indexOfAny(final CharSequence charSequence, final char[] chars, int index, final boolean ignoreCase) {
        Intrinsics.checkNotNullParameter(charSequence, "<this>");
        Intrinsics.checkNotNullParameter(chars, "chars");
        // Only a case-sensitive single-character search on a String uses String.indexOf, which
        // treats a negative start as 0.
        if (!ignoreCase && chars.length == 1 && charSequence instanceof String) {
            final char single = ArraysKt.single(chars);
            return ((String)charSequence).indexOf(single, index);
        }
        final int last = lastIndex(charSequence);
        // Otherwise each position from max(index, 0) to lastIndex is tested against every
        // candidate, and the first position that matches any of them wins; for "Hello" with 'L'
        // and ignoreCase the result is 2.
        for (index = RangesKt.coerceAtLeast(index, 0); index <= last; ++index) {
            final char char1 = charSequence.charAt(index);
            boolean matches = false;
            for (final char candidate : chars) {
                if (CharsKt.equals(candidate, char1, ignoreCase)) {
                    matches = true;
                    break;
                }
            }
            if (matches) {
                return index;
            }
        }
        return -1;
    }
    
    public static final boolean regionMatchesCs(final CharSequence charSequence, final int thisOffset, final CharSequence other, final int otherOffset, final int length, final boolean ignoreCase) {
        Intrinsics.checkNotNullParameter(charSequence, "<this>");
        Intrinsics.checkNotNullParameter(other, "other");
        // Negative offsets, or a region running past either end, give false rather than an
        // exception; a length of 0 with valid offsets gives true.
        if (otherOffset >= 0 && thisOffset >= 0 && thisOffset <= charSequence.length() - length && otherOffset <= other.length() - length) {
            for (int i = 0; i < length; ++i) {
                if (!CharsKt.equals(charSequence.charAt(thisOffset + i), other.charAt(otherOffset + i), ignoreCase)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Zero passes, so Regex.split accepts 0 as no limit; a negative limit throws
     * IllegalArgumentException naming the value.
     */
    public static final void requireNonNegativeLimit(final int limit) {
        if (limit >= 0) {
            return;
        }
        throw new IllegalArgumentException(Intrinsics.stringPlus("Limit must be non-negative, but was ", limit).toString());
    }
    
    // Bit 16 of the mask selects the default searchBackward.
    static int indexOfCharSequenceWithMask(final CharSequence charSequence, final CharSequence other, int startIndex, final int endIndex, final boolean ignoreCase, final boolean searchBackward, final int mask, final Object marker) {
        int searchBackwardFlag = searchBackward ? 1 : 0;
        if ((mask & 0x10) != 0x0) {
            searchBackwardFlag = 0;
        }
        return indexOfCharSequence(charSequence, other, startIndex, endIndex, ignoreCase, searchBackwardFlag != 0);
    }
}
