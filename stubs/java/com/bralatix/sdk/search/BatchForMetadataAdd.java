// Stand-in for the host server's SDK: a batch of documents to add with their metadata only.
package com.bralatix.sdk.search;

import java.util.List;

public class BatchForMetadataAdd extends BatchWithDocuments {
    public BatchForMetadataAdd(int number, List<? extends Document> documents) {
        super(number, documents);
    }
}
