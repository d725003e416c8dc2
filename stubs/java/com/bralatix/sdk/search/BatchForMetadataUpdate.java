// Stand-in for the host server's SDK: a batch of documents whose metadata changed.
package com.bralatix.sdk.search;

import java.util.List;

public class BatchForMetadataUpdate extends BatchWithDocuments {
    public BatchForMetadataUpdate(int number, List<? extends Document> documents) {
        super(number, documents);
    }
}
