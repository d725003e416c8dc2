// Stand-in for the host server's SDK: what a document is indexed in (request, batch, engine).
package com.bralatix.sdk.search;

import com.bralatix.sdk.Context;

public interface IndexingContext<B extends Batch> {
    Context getContext();

    B getBatch();

    SearchEngine getEngine();
}
