/*
 * One shared read-only empty list, published under two names.
 */
package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class EmptyValues {
    public static final List<Object> EMPTY_LIST = CollectionsKt.emptyList();
    public static final List<Object> INSTANCE = EMPTY_LIST;
}
