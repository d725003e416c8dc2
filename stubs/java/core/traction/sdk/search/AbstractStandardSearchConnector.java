// Stand-in for the host server's search SDK: the base of a search engine's connector. The host's
// operations take the collection lock where they change the collection and run the engine's hooks;
// batches are tracked in the connector's in-memory document tracker.
package core.traction.sdk.search;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.search.AbstractIndexingDocument;
import com.bralatix.sdk.search.Batch;
import com.bralatix.sdk.search.BatchForAdd;
import com.bralatix.sdk.search.BatchForMetadataAdd;
import com.bralatix.sdk.search.BatchForMetadataUpdate;
import com.bralatix.sdk.search.BatchForRemove;
import com.bralatix.sdk.search.BatchForUpdate;
import com.bralatix.sdk.search.BatchManager;
import com.bralatix.sdk.search.DocumentTracker;
import com.bralatix.sdk.search.DocumentTrackerOperations;
import com.bralatix.sdk.search.IndexingModifierException;
import com.bralatix.sdk.search.SearchConfig;
import com.bralatix.sdk.search.SearchConnector;
import com.bralatix.sdk.search.SearchEngineDocumentTrackerModificationException;
import com.bralatix.sdk.search.SearchEngineIndexModificationException;
import com.bralatix.sdk.search.SearchFailedException;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.search.TrackedDocumentId;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.search.shared.modifier.TractionStandardFields;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class AbstractStandardSearchConnector<F extends SearchConfig, S extends SearchQuery<Q, ?>, Q, R> implements SearchConnector {
    private final SearchEngine_<?, F> engine;
    private final ReentrantReadWriteLock collectionLock = new ReentrantReadWriteLock();
    private final BatchManager batches = new BatchManager();
    private final DocumentTracker tracker = new DocumentTracker();

    protected AbstractStandardSearchConnector(SearchEngine_<?, F> engine) {
        this.engine = engine;
    }

    // the host's operations

    public final void addToIndex(Context context, BatchForAdd batch) throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException {
        addToIndexImpl(context, batch);
    }

    public final void addMetadataToIndex(Context context, BatchForMetadataAdd batch) throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException {
        addMetadataToIndexImpl(context, batch);
    }

    public final void updateInIndex(Context context, BatchForUpdate batch) throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException {
        updateInIndexImpl(context, batch);
    }

    public final void updateMetadataInIndex(Context context, BatchForMetadataUpdate batch) throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException {
        updateMetadataInIndexImpl(context, batch);
    }

    public final void removeFromIndex(Context context, BatchForRemove batch) throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException {
        removeFromIndexImpl(context, batch);
    }

    public final void removeAll(Context context) throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException {
        removeAllImpl(context);
    }

    /** Creates the collection when the check finds it missing. */
    public final OperationResult<Void> createNonExistentCollection(Context context) {
        Lock lock = collectionLock.writeLock();
        lock.lock();
        try {
            CollectionExistenceStatusCheckResult check = checkCollectionExistsImpl(context);
            if (!(check instanceof NonExistentCollectionResultExistence)) {
                return FailedOperationResult.createInstance(config().getCollectionName(), new IllegalStateException("not created: " + check));
            }
            return createNonExistentCollectionImpl(context);
        } finally {
            lock.unlock();
        }
    }

    public final void deleteCollection(Context context) throws SearchEngineIndexModificationException {
        Lock lock = collectionLock.writeLock();
        lock.lock();
        try {
            deleteCollectionImpl(context, checkCollectionExistsImpl(context));
        } finally {
            lock.unlock();
        }
    }

    public final void optimize(Context context) throws SearchEngineIndexModificationException {
        Lock lock = getCollectionReadLock();
        lock.lock();
        try {
            optimizeImpl(context, checkCollectionExistsImpl(context));
        } finally {
            lock.unlock();
        }
    }

    public final OperationResult<SearchConfig.CollectionChangeResult> setCollection(Context context, String id) throws AuthenticationException {
        Lock lock = collectionLock.writeLock();
        lock.lock();
        try {
            return setCollectionImpl(context, id);
        } finally {
            lock.unlock();
        }
    }

    public final OperationResult<SearchConfig.CollectionChangeResult> forgetCollection(Context context) throws AuthenticationException {
        Lock lock = collectionLock.writeLock();
        lock.lock();
        try {
            return forgetCollectionImpl(context);
        } finally {
            lock.unlock();
        }
    }

    /** The ids of the documents the index holds. */
    public final Iterator<TrackedDocumentId> getSearchableDocuments(Context context, SearchQuery.Parameters params, DocumentTrackerOperations.OperationEvents events)
            throws AuthenticationException, SearchFailedException {
        return getSearchableDocumentsImpl(context, params, events);
    }

    /** Builds the engine's request from the query, then runs it. */
    public final R search(CJournalRequest jrequest, S query) throws SearchFailedException {
        Q q = createQueryObject(query, jrequest);
        Debug.extsearch.println("search: ", queryObjectDebugString(q));
        return searchImpl(jrequest, query, q);
    }

    public final DocumentTracker tracker() {
        return tracker;
    }

    // for the engine's hooks

    protected final F config() {
        return engine.getSearchConfig();
    }

    protected final BatchManager batches() {
        return batches;
    }

    protected final Lock getCollectionReadLock() {
        return collectionLock.readLock();
    }

    @Override
    public final String addCollectionToId(String id) {
        return config().getCollectionName() + "/" + id;
    }

    @Override
    public final String removeCollectionFromId(String id) {
        String prefix = config().getCollectionName() + "/";
        return id.startsWith(prefix) ? id.substring(prefix.length()) : id;
    }

    /** The host's indexing modifiers. */
    protected final void applyIndexingModifiers(AbstractIndexingDocument<?, ?, ?> document) throws IndexingModifierException {
        TractionStandardFields.apply(document);
    }

    protected final void saveCollectionExistsInJournalProps(Context context, boolean exists) {
        factory().setExternalSearchProperty(config().getEngineName(), "collection_exists", String.valueOf(exists));
    }

    protected final SearchEngineIndexModificationException createExceptionForBatchFailure(Batch batch, Exception e) {
        return new SearchEngineIndexModificationException(batch.getBatchFailureMessage(e), e);
    }

    /** Checks the configured collection, passing the existence the journal recorded. */
    protected final CollectionExistenceStatusCheckResult checkCollectionExistsImpl(Context context) {
        boolean recorded = Boolean.parseBoolean(factory().getExternalSearchProperty(config().getEngineName(), "collection_exists"));
        return checkCollectionExistsImpl(context, config().getCollectionName(), recorded);
    }

    private static ServerConfiguration.SearchFactory factory() {
        return ServerConfiguration.getInstance().getSearchFactory();
    }

    // the engine's hooks

    protected abstract Iterator<TrackedDocumentId> getSearchableDocumentsImpl(Context context, SearchQuery.Parameters params, DocumentTrackerOperations.OperationEvents operationEvents)
            throws AuthenticationException, SearchFailedException;

    protected abstract void addToIndexImpl(Context context, BatchForAdd batch) throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException;

    protected abstract void addMetadataToIndexImpl(Context context, BatchForMetadataAdd batch) throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException;

    protected abstract void updateInIndexImpl(Context context, BatchForUpdate batch) throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException;

    protected abstract void updateMetadataInIndexImpl(Context context, BatchForMetadataUpdate batch) throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException;

    protected abstract void removeFromIndexImpl(Context context, BatchForRemove batch) throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException;

    protected abstract void removeAllImpl(Context context) throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException;

    protected abstract OperationResult<Void> createNonExistentCollectionImpl(Context context);

    protected abstract void deleteCollectionImpl(Context context, CollectionExistenceStatusCheckResult checkResult) throws SearchEngineIndexModificationException;

    protected abstract void optimizeImpl(Context context, CollectionExistenceStatusCheckResult checkResult) throws SearchEngineIndexModificationException;

    protected abstract OperationResult<SearchConfig.CollectionChangeResult> setCollectionImpl(Context context, String id) throws AuthenticationException;

    protected abstract OperationResult<SearchConfig.CollectionChangeResult> forgetCollectionImpl(Context context) throws AuthenticationException;

    protected abstract CollectionExistenceStatusCheckResult checkCollectionExistsImpl(Context context, String collectionName, boolean recordedExistence);

    protected abstract Q createQueryObject(S query, CJournalRequest jrequest);

    protected abstract R searchImpl(CJournalRequest jrequest, S query, Q q) throws SearchFailedException;

    protected abstract String queryObjectDebugString(Q q);

    public record SuccessfulOperationResult<T>(String collectionName, T value) implements OperationResult<T> {}

    public record FailedOperationResult<T>(String collectionName, Exception error) implements OperationResult<T> {
        public static <T> FailedOperationResult<T> createInstance(String collectionName, Exception error) {
            return new FailedOperationResult<>(collectionName, error);
        }
    }

    /**
     * Pages a query over the index: each element is the ids of one chunk. After the last chunk (one
     * shorter than the chunk size) or an error, onLastChunkOrError runs.
     */
    public abstract static class AbstractDocumentIdChunkIterator<C, Q, D> implements Iterator<Iterator<TrackedDocumentId>> {
        protected final C searchClient;
        protected final Q query;
        private final int chunkSize;
        private int offset;
        private boolean done;
        private List<? extends D> chunk;

        protected AbstractDocumentIdChunkIterator(C searchClient, Q query, int chunkSize, DocumentTrackerOperations.OperationEvents events) {
            this.searchClient = searchClient;
            this.query = query;
            this.chunkSize = chunkSize;
        }

        protected abstract void onLastChunkOrError();

        protected abstract List<? extends D> getNextChunkResults(int offset) throws Exception;

        protected abstract TrackedDocumentId resultToTrackedDocumentId(D result);

        @Override
        public final boolean hasNext() {
            if (chunk == null && !done) {
                try {
                    chunk = getNextChunkResults(offset);
                } catch (Exception e) {
                    done = true;
                    onLastChunkOrError();
                    throw new IllegalStateException("Failed to list the searchable documents", e);
                }
                offset += chunk.size();
                if (chunk.size() < chunkSize) {
                    done = true;
                    onLastChunkOrError();
                }
                if (chunk.isEmpty()) chunk = null;
            }
            return chunk != null;
        }

        @Override
        public final Iterator<TrackedDocumentId> next() {
            if (!hasNext()) throw new NoSuchElementException();
            List<? extends D> ret = chunk;
            chunk = null;
            return ret.stream().map(this::resultToTrackedDocumentId).iterator();
        }
    }
}
