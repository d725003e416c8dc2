// Stand-in for the host server's SDK: a batch of journal documents to index.
package com.bralatix.sdk.search;

import com.bralatix.sdk.Context;
import java.util.List;

public abstract class BatchWithDocuments extends Batch {
    final List<Document> documents;

    BatchWithDocuments(int number, List<? extends Document> documents) {
        super(number);
        this.documents = List.copyOf(documents);
    }

    public List<Document> getDocuments(Context context) {
        return documents;
    }

    @Override
    List<TrackedDocumentId> getTrackedIds() {
        return documents.stream().map(d -> TrackedDocumentId.createInstance(d.getDocumentIdForSearchIndex())).toList();
    }

    public void onDocumentIndexError(DocumentTracker tracker, Document document, Exception e) throws SearchEngineDocumentTrackerModificationException {
        onDocumentIndexError(tracker, TrackedDocumentId.createInstance(document.getDocumentIdForSearchIndex()), e);
    }

    public void onDocumentIndexError(DocumentTracker tracker, TrackedDocumentId id, Exception e) throws SearchEngineDocumentTrackerModificationException {
        System.err.println("WARNING " + this + ": " + id.id() + " failed: " + e.getMessage());
        tracker.setError(id, e.getMessage());
    }
}
