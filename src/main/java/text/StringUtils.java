/*
 * Calls Kotlin's string extension functions from Java with their optional arguments fixed.
 */
package text;

import kotlin.text.StringsKt;

/** Kotlin's string functions for Java callers. */
public final class StringUtils {
    public static CharSequence trim(CharSequence string) {
        return StringsKt.trim(string);
    }

    public static boolean contains(CharSequence string, CharSequence other) {
        // This search is case-sensitive: the false argument is ignoreCase.
        return StringsKt.contains(string, other, false);
    }

    public static String take(String string, int n) {
        // take and takeLast throw IllegalArgumentException for a negative n and return the whole
        // string when n exceeds its length; take("abc", 5) is "abc".
        return StringsKt.take(string, n);
    }

    public static String takeLast(String string, int n) {
        return StringsKt.takeLast(string, n);
    }

    public static String substringAfterLast(String string, char delimiter, String missing) {
        // Returns missing when the delimiter never appears; substringAfterLast("a/b/c", '/', "x")
        // gives "c", and on "abc" it gives "x".
        return StringsKt.substringAfterLast(string, delimiter, missing);
    }

    /** flags is Kotlin's default mask: bit 1 leaves the start at 0. */
    public static int indexOf(CharSequence string, char c, int start, int flags) {
        // Flags 2 with start 5 searches from 0, while flags 0 keeps 5. The result is -1 when c is
        // not found.
        return StringsKt.indexOf(string, c, (flags & 2) != 0 ? 0 : start, false);
    }

    public static boolean isBlank(CharSequence string) {
        return StringsKt.isBlank(string);
    }
}
