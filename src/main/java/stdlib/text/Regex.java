/*
 * Wraps a compiled java.util.regex.Pattern, splits text around its matches with an optional cap on
 * the number of pieces, and returns the pattern's source from toString.
 */
package stdlib.text;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import stdlib.collections.CollectionUtils;

public final class Regex implements Serializable {
    
    private final Pattern nativePattern;
    
    public Regex(final Pattern nativePattern) {
        Intrinsics.checkNotNullParameter(nativePattern, "nativePattern");
        this.nativePattern = nativePattern;
    }
    
    public Regex(final String pattern) {
        this(Pattern.compile(pattern));
    }
    
    /**
     * A limit of 0 means no cap, and a positive limit n gives at most n pieces, the last one
     * holding the rest of the input. With pattern "," on "a,b,c" and limit 2, the loop adds "a",
     * the size reaches limit - 1 = 1 and the loop breaks, then "b,c" is added. A limit of 1, or no
     * match, returns the whole input as one element.
     */
    public final List<String> split(CharSequence input, final int limit) {
        Intrinsics.checkNotNullParameter(input, "input");
        StringsSearch.requireNonNegativeLimit(limit);
        final Matcher matcher = this.nativePattern.matcher(input);
        if (limit != 1 && matcher.find()) {
            // Initial capacity is the limit capped at 10, or 10 when there is no cap.
            final List<String> strings = new ArrayList<String>(limit > 0 ? RangesKt.coerceAtMost(limit, 10) : 10);
            int i = 0;
            final int limit2 = limit - 1;
            do {
                strings.add(input.subSequence(i, matcher.start()).toString());
                i = matcher.end();
                if (limit2 >= 0 && strings.size() == limit2) {
                    break;
                }
            } while (matcher.find());
            // The tail after the last consumed match is always added, so a trailing empty piece is
            // kept: "a," splits into "a" and "".
            strings.add(input.subSequence(i, input.length()).toString());
            return strings;
        }
        return CollectionUtils.singletonList(input.toString());
    }
    
    @Override
    public String toString() {
        final String string = this.nativePattern.toString();
        Intrinsics.checkNotNullExpressionValue(string, "nativePattern.toString()");
        return string;
    }
}
