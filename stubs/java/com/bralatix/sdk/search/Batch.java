// Stand-in for the host server's SDK: a batch of changes to the search index.
package com.bralatix.sdk.search;

import java.util.List;

public abstract class Batch {
    private final int number;

    Batch(int number) {
        this.number = number;
    }

    public String getBatchFailureMessage(Exception e) {
        return "Batch " + number + " failed: " + e.getMessage();
    }

    int getNumber() {
        return number;
    }

    abstract List<TrackedDocumentId> getTrackedIds();

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + number + " " + getTrackedIds();
    }
}
