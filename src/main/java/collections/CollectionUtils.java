/*
 * Java-callable wrappers over Kotlin's sortedWith and joinToString that fill in the defaults
 * Kotlin would supply.
 */
package collections;

import java.util.Comparator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class CollectionUtils {
    public static <T> List<T> sortedWith(Iterable<? extends T> items, Comparator<? super T> comparator) {
        return CollectionsKt.sortedWith(items, comparator);
    }

    /** A null prefix, postfix or transform is none; bit 0 of Kotlin's default mask flags is ", ". */
    public static <T> String joinToString(Iterable<? extends T> items, CharSequence separator,
            CharSequence prefix, CharSequence postfix, Function1<? super T, ? extends CharSequence> transform,
            int flags) {
        // The limit is -1, so "..." never appears; for example, flags 1 with [a, b] gives "a, b"
        // whatever separator was passed.
        return CollectionsKt.joinToString(items, (flags & 1) != 0 ? ", " : separator,
                prefix == null ? "" : prefix, postfix == null ? "" : postfix, -1, "...", transform);
    }
}
