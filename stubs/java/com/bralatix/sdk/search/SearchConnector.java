// Stand-in for the host server's SDK: the connection of a search engine to its server.
package com.bralatix.sdk.search;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.search.unified.ContentSearchSuggestion;
import java.util.Iterator;

public interface SearchConnector {
    CollectionExistenceStatusCheckResult checkCollectionExists(Context context);

    Iterator<ContentSearchSuggestion> getSuggestions(Context context, String queryText, int maxResults);

    /** The id of a journal document as the index knows it, in the journal's collection. */
    String addCollectionToId(String id);

    String removeCollectionFromId(String id);

    /** The result of an operation on the collection. */
    interface OperationResult<T> {}

    /** Whether the engine's server has the journal's collection. */
    interface CollectionExistenceStatusCheckResult {}

    record ExistentCollectionResultExistence(String collectionName) implements CollectionExistenceStatusCheckResult {}

    record NonExistentCollectionResultExistence(String collectionName) implements CollectionExistenceStatusCheckResult {}

    /** The check failed; the existence recorded before stands. */
    record FailedCollectionExistenceStatusCheckResult(String collectionName, boolean recordedExistence, Exception error)
            implements CollectionExistenceStatusCheckResult {}

    /** The engine is not configured well enough to check. */
    record ConfigurationErrorCollectionExistenceStatusCheckResult(String collectionName, boolean recordedExistence, Exception error)
            implements CollectionExistenceStatusCheckResult {}
}
