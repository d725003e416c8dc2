// Stand-in for the host server's SDK: an indexing context of one batch.
package com.bralatix.sdk.search;

import com.bralatix.sdk.Context;

public abstract class SimpleAbstractIndexingContext<B extends Batch> implements IndexingContext<B> {
    private final Context context;
    private final B batch;

    /** The stand-in always gives the documents' data. */
    protected SimpleAbstractIndexingContext(Context context, B batch, boolean includeData) {
        this.context = context;
        this.batch = batch;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public B getBatch() {
        return batch;
    }
}
