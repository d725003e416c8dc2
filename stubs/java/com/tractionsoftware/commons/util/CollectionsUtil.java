// Stand-in for the host's commons library: collection helpers.
package com.tractionsoftware.commons.util;

import java.util.Collection;
import java.util.Iterator;

public final class CollectionsUtil {
    private CollectionsUtil() {}

    public static <T> void addIfNotNull(T item, Collection<? super T> to) {
        if (item != null) to.add(item);
    }

    public static <T> void addFromIterator(Iterator<? extends T> items, Collection<? super T> to) {
        items.forEachRemaining(to::add);
    }
}
