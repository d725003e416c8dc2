// Stand-in for the host server's SDK: an object whose data is a principal metadata collection, and
// the error, if any, that kept it from loading.
package com.bralatix.sdk.admin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractPrincipalMetadataCollectionBackedObject {
    protected final PrincipalMetadataCollection metadataCollection;
    private final IOException fatalError;

    protected AbstractPrincipalMetadataCollectionBackedObject(PrincipalMetadataCollection metadataCollection, IOException fatalError) {
        this.metadataCollection = metadataCollection;
        this.fatalError = fatalError;
    }

    public final PrincipalEncodingParts getEncodingParts() {
        return metadataCollection.getEncodingParts();
    }

    /** Throws the error that kept the data from loading, if there was one. */
    public final void checkFailedToLoadX() throws IOException {
        if (fatalError != null) throw fatalError;
    }

    /** The values of {@code name0}, {@code name1}, ... up to the first missing one. */
    protected final Iterator<String> getMultipleProperties(String name) {
        List<String> values = new ArrayList<>();
        for (int i = 0; metadataCollection.asMap().containsKey(name + i); i++) {
            values.add(metadataCollection.asMap().get(name + i));
        }
        return values.iterator();
    }
}
