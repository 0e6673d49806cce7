/*
 * Builds a half-open int range through Kotlin's until: until(2, 5) gives first 2 and last 4, and
 * until(5, 5) gives an empty range.
 */
package util;

import kotlin.ranges.RangesKt;

import ranges.IntRange;

public final class RangeUtils {
    /** from up to to - 1; empty when to is not above from. */
    public static IntRange until(int from, int to) {
        kotlin.ranges.IntRange range = RangesKt.until(from, to);

        return new IntRange(range.getFirst(), range.getLast());
    }
}
