// Stand-in for the host server's SDK: tracks the batches under way in the document tracker.
package com.bralatix.sdk.search;

public class BatchManager {
    public void track(Batch batch, DocumentTracker tracker) throws SearchEngineDocumentTrackerModificationException {
        tracker.setStatus(batch.getTrackedIds(), DocumentStatus.PENDING);
    }

    /** The batch's documents still pending are done: indexed, or gone for a removal. */
    public void untrack(Batch batch, DocumentTracker tracker) throws SearchEngineDocumentTrackerModificationException {
        for (TrackedDocumentId id : batch.getTrackedIds()) {
            DocumentTracker.Tracked tracked = tracker.get(id);
            if (tracked == null || tracked.status() != DocumentStatus.PENDING) continue;
            if (batch instanceof BatchForRemove) tracker.remove(id);
            else tracker.setStatus(java.util.List.of(id), DocumentStatus.INDEXED);
        }
    }

    /** The batch failed: its documents still pending get the failure. */
    public void untrack(Batch batch, DocumentTracker tracker, String failureMessage) throws SearchEngineDocumentTrackerModificationException {
        for (TrackedDocumentId id : batch.getTrackedIds()) {
            DocumentTracker.Tracked tracked = tracker.get(id);
            if (tracked != null && tracked.status() == DocumentStatus.PENDING) tracker.setError(id, failureMessage);
        }
    }

    public BatchForAdd convertToBatchForAdd(BatchForUpdate batch) {
        return new BatchForAdd(batch.getNumber(), batch.documents);
    }

    /** A metadata update is indexed again in full where the engine's documents are replaced whole. */
    public BatchForAdd convertToBatchForAdd(SearchConfig config, BatchForMetadataUpdate batch) {
        return new BatchForAdd(batch.getNumber(), batch.documents);
    }
}
