/*
 * A Java-side builder for a mutable, insertion-ordered map from Pair values.
 */
package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import core.Pair;

public final class MapUtils {
    /** A map in the pairs' order; a later pair replaces an earlier one of the same key. */
    @SafeVarargs
    public static <K, V> Map<K, V> mapOf(Pair<? extends K, ? extends V>... pairs) {
        Map<K, V> map = new LinkedHashMap<>();

        for (Pair<? extends K, ? extends V> pair : pairs)
            map.put(pair.first, pair.second);

        return map;
    }
}
