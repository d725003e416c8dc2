// Stand-in for the host server's SDK: a batch of documents to remove from the index.
package com.bralatix.sdk.search;

import java.util.List;

public class BatchForRemove extends Batch {
    private final List<TrackedDocumentId> ids;

    public BatchForRemove(int number, List<TrackedDocumentId> ids) {
        super(number);
        this.ids = List.copyOf(ids);
    }

    /** The ids as the index knows them (with the collection). */
    public List<String> getIndexingDocumentIds(SearchConnector connector) {
        return ids.stream().map(id -> connector.addCollectionToId(id.id())).toList();
    }

    @Override
    List<TrackedDocumentId> getTrackedIds() {
        return ids;
    }
}
