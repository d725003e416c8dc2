// Stand-in for the host server's SDK: a batch of changed documents to index again with their content.
package com.bralatix.sdk.search;

import java.util.List;

public class BatchForUpdate extends BatchWithDocuments {
    public BatchForUpdate(int number, List<? extends Document> documents) {
        super(number, documents);
    }
}
