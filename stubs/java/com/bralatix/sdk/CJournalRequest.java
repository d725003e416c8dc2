// Stand-in for the host server's SDK: a request to the journal, read-only.
package com.bralatix.sdk;

import com.bralatix.sdk.util.SnippetSize;

public interface CJournalRequest {
    Context getContext();

    int getResultsOffset();

    /** The end of the results window (offset + rows). */
    int getMaxResults();

    SnippetSize getDefaultSnippetSize();

    /** The project the request is made from, or null. */
    Project getProject();

    JournalRequest copy();
}
