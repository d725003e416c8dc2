// Stand-in for the host server's SDK: what the search index holds of each journal document, in memory.
package com.bralatix.sdk.search;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DocumentTracker {
    /** A document's state and, for an error, its message. */
    public record Tracked(DocumentStatus status, String message) {}

    private final Map<TrackedDocumentId, Tracked> documents = new ConcurrentHashMap<>();

    public void setStatus(Iterable<TrackedDocumentId> ids, DocumentStatus status) throws SearchEngineDocumentTrackerModificationException {
        for (TrackedDocumentId id : ids) documents.put(id, new Tracked(status, null));
    }

    void setError(TrackedDocumentId id, String message) {
        documents.put(id, new Tracked(DocumentStatus.ERROR, message));
    }

    void remove(TrackedDocumentId id) {
        documents.remove(id);
    }

    /** The document's state, or null when the index has nothing of it. */
    public Tracked get(TrackedDocumentId id) {
        return documents.get(id);
    }

    public void clear() throws SearchEngineDocumentTrackerModificationException {
        documents.clear();
    }
}
