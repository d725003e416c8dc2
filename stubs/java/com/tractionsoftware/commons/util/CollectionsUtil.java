// Stand-in for the host server's commons library: collection helpers.
package com.tractionsoftware.commons.util;

import java.util.Collection;
import java.util.Iterator;

public final class CollectionsUtil {
    private CollectionsUtil() {}

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static <T> void addIfNotNull(T value, Collection<? super T> collection) {
        if (value != null) collection.add(value);
    }

    public static <T> void addFromIterator(Iterator<? extends T> items, Collection<? super T> collection) {
        items.forEachRemaining(collection::add);
    }
}
