// Stand-in for the host server's SDK: a batch of documents to add with their content.
package com.bralatix.sdk.search;

import java.util.List;

public class BatchForAdd extends BatchWithDocuments {
    public BatchForAdd(int number, List<? extends Document> documents) {
        super(number, documents);
    }

    /** An empty batch; the stand-in does not limit its size. */
    public static BatchForAdd createInstance(int number, int maxDocuments, int maxBytes) {
        return new BatchForAdd(number, List.of());
    }
}
