/*
 * Connects the SDK's search-index operations to a Solr server through SolrJ's Http2SolrClient,
 * opening a new client for each operation and closing it afterwards. Content batches become one
 * streaming extract request per document, each sent separately and committed once; documents whose
 * content request fails are retried as metadata-only documents. Metadata batches become a single
 * UpdateRequest. Every indexing or removal batch is tracked with the BatchManager before any work
 * and untracked in a finally block. Collection existence is probed with a zero-row query and
 * recorded in the journal properties, while create and delete go through a separate admin client.
 */
package com.bralatix.search.solr;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.search.BatchForAdd;
import com.bralatix.sdk.search.BatchForMetadataAdd;
import com.bralatix.sdk.search.BatchForMetadataUpdate;
import com.bralatix.sdk.search.BatchForRemove;
import com.bralatix.sdk.search.BatchForUpdate;
import com.bralatix.sdk.search.BatchManager;
import com.bralatix.sdk.search.BatchWithDocuments;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.DocumentStatus;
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
import com.bralatix.sdk.search.unified.ContentSearchSuggestion;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.httpclient.HttpCredentials;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.search.AbstractStandardSearchConnector;

import java.io.IOException;
import java.lang.ref.Cleaner;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.Http2SolrClient;
import org.apache.solr.client.solrj.request.AbstractUpdateRequest;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.NamedList;

public class SolrConnector
    extends
        AbstractStandardSearchConnector<SolrConfig, SolrQuery, org.apache.solr.client.solrj.SolrQuery, QueryResponse>
{
    /**
     * Field names that extracted content must not write to directly; addFmapParameters maps each
     * one to its attr_ form, so a "title" produced by extraction lands in "attr_title" instead of
     * the "title" field.
     */
    private static final ImmutableList<String> TRACTION_FIELDS_TO_REMAP =
        ImmutableList.of( "id", "author", "label", "p", "r", "type", "description", "documentid", "contentid", "props"
                        , "status", "authorid", "editorid", "assigneeid", "ownerid", "memberid", "startdate", "duedate"
                        , "estimate", "duration", "projectid", "milestoneid", "creationdate", "lastmod", "tags"
                        , "mimetype", "tractionid", "fqid", "filename", "source", "title"
                        );

    /**
     * Used both as the uprefix value for unknown extracted fields and as the target prefix of the
     * fmap remapping, so both kinds of extracted field share the attr_ namespace.
     */
    public static final String EXTRACTED_FIELD_NAME_PREFIX = "attr_";

    /**
     * An extract request parameter named "fmap.<field>" renames the extracted field <field> to the
     * parameter's value.
     */
    private static final String PARAMETER_NAME_PREFIX_FIELD_NAME_REMAP = "fmap.";

    /**
     * Solr called this parameter "uprefix" but it could have called it "attached_file_attribute_prefix".
     */
    public static final String PARAMETER_NAME_AUTOMATICALLY_CREATED_FIELD_NAME = "uprefix";

    /**
     * Passes the file name to the extraction handler as a hint; Entry requests never set it.
     */
    private static final String PARAMETER_NAME_RESOURCE_NAME = "resource.name";

    private static final String PARAMETER_NAMESPACE_FIELD_LITERAL = "literal";

    /**
     * For example, "title" gives "fmap.title".
     */
    public static final String getFmapParameterName( String fieldName )
    {
        return PARAMETER_NAME_PREFIX_FIELD_NAME_REMAP + fieldName;
    }

    /**
     * For example, "title" gives "attr_title".
     */
    public static final String getExtractedFieldName( String fieldName )
    {
        return EXTRACTED_FIELD_NAME_PREFIX + fieldName;
    }

    /**
     * The namespace is "literal", joined to the field name with SolrQuery's namespace separator.
     */
    public static final String getLiteralFieldParameterName( String fieldName )
    {
        return SimplePropertyNameMapper.ns( PARAMETER_NAMESPACE_FIELD_LITERAL, fieldName, SolrQuery.PARAMETER_NAMESPACE_SEPARATOR );
    }

    /**
     * Reads back the id written by createStreamRequest, trying the plain "id" parameter first and
     * then the form used by SolrStreamingUpdateRequestIndexingDocumentData. It may return null if
     * neither is present, and is used only for logging and error reporting.
     */
    private static final String getUnindexedDocumentId
        ( AbstractUpdateRequest streamRequest )
    {
        ModifiableSolrParams params = streamRequest.getParams();
        String indexId = params.get( "id" );

        if ( indexId != null )
            return indexId;

        return SolrStreamingUpdateRequestIndexingDocumentData.getParameter( params, "id" );
    }

    /**
     * Content indexing needs the batch's FileContentWriterProvider; the metadata variant below
     * passes null instead, so nothing reached through a metadata-only context can rely on it.
     */
    public static final SolrIndexingContext<BatchForAdd> createIndexingContextForAdd
        ( Context context
        , BatchForAdd batch
        , FileContentWriterProvider streams
        )
    {
        return new SimpleSolrIndexingContext<BatchForAdd>( context, batch, true, streams );
    }

    public static final SolrIndexingContext<BatchForMetadataAdd> createIndexingContextForMetadataAdd
        ( Context context
        , BatchForMetadataAdd batch
        )
    {
        return new SimpleSolrIndexingContext<BatchForMetadataAdd>( context, batch, true, null );
    }

    /**
     * Sets a mapping only when the parameter is absent, so a mapping already written, for example
     * by an indexing modifier, is kept and a second call changes nothing. On empty params it adds
     * one "fmap.x" = "attr_x" entry for each name in TRACTION_FIELDS_TO_REMAP.
     */
    public static final void addFmapParameters
        ( ModifiableSolrParams params
        )
    {
        for ( String fieldName : TRACTION_FIELDS_TO_REMAP )
        {
            String fmapParamName = getFmapParameterName( fieldName );

            if ( params.get( fmapParamName ) == null )
                params.set( fmapParamName, getExtractedFieldName( fieldName ) );
        }
    }

    /**
     * Collects one streaming request per document and sends them one at a time, so a failed
     * document does not stop the rest. It is an inner class because error handling goes through
     * the enclosing connector's tracker.
     */
    private final class ForIndex
    {
        private final Collection<TractionStreamingUpdateRequest> streams
            = new ArrayList<TractionStreamingUpdateRequest>();

        public final void add
            ( TractionStreamingUpdateRequest stream
            )
        {
            this.streams.add( stream );
        }

        public final boolean isEmpty()
        {
            return this.streams.isEmpty();
        }

        /**
         * The id lookup runs only when extsearch debugging is enabled.
         */
        private final void debugLog()
        {
            if ( Debug.extsearch.enabled() )
            {
                for ( TractionStreamingUpdateRequest s : this.streams )
                {
                    Debug.extsearch.println( "about to feed ", SolrConnector.getUnindexedDocumentId( s ) );
                }
            }
        }

        /**
         * Sends each request in turn without committing; the caller commits. A SolrServerException
         * or RuntimeException is reported to the batch, and the id is recorded after
         * removeCollectionFromId; an IOException propagates and abandons the remaining requests.
         * The LinkedHashSet keeps send order and drops duplicates. The caller later matches these
         * ids against getDocumentIdForSearchIndex, so only ids that come back in that form get a
         * metadata-only retry.
         */
        public final Set<String> addAllToIndex
            ( BatchWithDocuments batch
            , Http2SolrClient client
            ) throws IOException, SearchEngineDocumentTrackerModificationException
        {
            Set<String> errorIds = new LinkedHashSet<String>();

            for ( TractionStreamingUpdateRequest stream : this.streams )
            {
                try
                {
                    NamedList<Object> ret = client.request( stream );
                    Debug.extsearch.println( "Indexing result: ", ret );
                }
                catch ( SolrServerException | RuntimeException e )
                {
                    String documentId = SolrConnector.getUnindexedDocumentId( stream );

                    SolrConnector.this.handleSolrIndexingError( batch, documentId, e );
                    errorIds.add( SolrConnector.this.removeCollectionFromId( documentId ) );
                }
            }

            return errorIds;
        }
    }

    /**
     * Pages through a query 10000 rows at a time by moving the start offset. The iterator owns the
     * client: it closes it explicitly on the last chunk or on an error, and the Cleaner closes it
     * if the iterator becomes unreachable first.
     */
    private final static class SolrDocumentIdChunkIterator
        extends
            AbstractStandardSearchConnector.AbstractDocumentIdChunkIterator
                <SolrClient, org.apache.solr.client.solrj.SolrQuery, SolrDocument>
    {
        private final Cleaner.Cleanable closer;

        private SolrDocumentIdChunkIterator
            ( SolrClient searchClient
            , org.apache.solr.client.solrj.SolrQuery query
            , DocumentTrackerOperations.OperationEvents operationEvents
            )
        {
            super( searchClient, query, 10000, operationEvents );

            closer = JavaUtil.registerCloseCleanerAction( this, searchClient );
        }

        protected final void onLastChunkOrError()
        {
            // Cleanable.clean runs its action at most once, so this call and the Cleaner never
            // close the client twice.
            closer.clean();
        }

        /**
         * Reuses the same query with a new start, so offsets 0, 10000, 20000 fetch rows 0-9999,
         * 10000-19999 and so on. The rows the caller set must match the chunk size given to the
         * superclass.
         */
        protected final List<? extends SolrDocument> getNextChunkResults
            ( int offset
            ) throws SolrServerException, IOException
        {
            this.query.setStart( offset );

            return this.searchClient.query( this.query ).getResults();
        }

        @Override
        protected final TrackedDocumentId resultToTrackedDocumentId( SolrDocument resultDoc )
        {
            return SolrUtil.getTrackedDocumentId( resultDoc );
        }
    }

    public SolrConnector( SolrEngine engine )
    {
        super( engine );
    }

    @Override
    public final CollectionExistenceStatusCheckResult checkCollectionExists( Context context )
    {
        // Collection checks run under the read lock, and the finally block releases it even if the
        // check throws.
        Lock lock = this.getCollectionReadLock();

        lock.lock();

        try
        {
            return this.checkCollectionExistsImpl( context );
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Suggestions are not supported: every call returns an empty iterator whatever the query text
     * or maxResults.
     */
    @Override
    public Iterator<ContentSearchSuggestion> getSuggestions
        ( Context context
        , String queryText
        , int maxResults
        )
    {
        return Collections.emptyIterator();
    }

    @VisibleForTesting
    public final Http2SolrClient createSearchClientForTesting( Context context ) throws AuthenticationException
    {
        // Throws unless the caller is a server admin. The returned client belongs to the caller,
        // who must close it.
        context.getSecurityManager().checkServerAdminX();

        return createSearchClient();
    }

    @VisibleForTesting
    public final TractionStreamingUpdateRequest createStreamRequest
        ( SolrIndexingContext<?> indexingContext
        , Entry entry
        ) throws IndexingModifierException
    {
        // Entries have no file name, so their requests carry no resource.name parameter.
        return createStreamRequest( indexingContext, entry, null );
    }

    @VisibleForTesting
    public final TractionStreamingUpdateRequest createStreamRequest
        ( SolrIndexingContext<?> indexingContext
        , File file
        ) throws IndexingModifierException
    {
        return createStreamRequest( indexingContext, file, file.getFilename() );
    }

    /**
     * Order matters here. uprefix, resource name and id are set first, then indexing modifiers run
     * against an indexing document backed by this request's parameters. fmap defaults come last,
     * and because addFmapParameters only fills gaps, mappings written by modifiers survive.
     */
    @VisibleForTesting
    public final TractionStreamingUpdateRequest createStreamRequest
        ( SolrIndexingContext<?> indexingContext
        , Document doc
        , String resourceName
        ) throws IndexingModifierException
    {
        TractionStreamingUpdateRequest up = new TractionStreamingUpdateRequest();

        //
        // We do not support the following kinds of parameters.  TODO: figure out how and if we should handle each
        // of these.
        //
        // "literalsOverride", "capture", "captureAttr", "defaultField", "lowernames", "boost.foo", "literal.foo"
        // ,"resource.password", "xpath", "date.formats"
        //

        up.setParam( PARAMETER_NAME_AUTOMATICALLY_CREATED_FIELD_NAME, EXTRACTED_FIELD_NAME_PREFIX );

        if ( resourceName != null )
            up.setParam( PARAMETER_NAME_RESOURCE_NAME, resourceName );

        // The id is written through setParameter so that getUnindexedDocumentId can read it back
        // the same way.
        SolrStreamingUpdateRequestIndexingDocumentData.setParameter
            ( up.getParams()
            , "id"
            , addCollectionToId( doc.getDocumentIdForSearchIndex() )
            );

        this.applyIndexingModifiers
            ( this.getIndexingDocumentForContent( doc, indexingContext, up )
            );

        SolrConnector.addFmapParameters( up.getParams() );

        return up;
    }

    /**
     * Builds the base metadata request, then adds documents only for the listed ids; documents
     * that fail while being built are reported to the batch and left out.
     */
    @VisibleForTesting
    public final UpdateRequest createUpdateRequestForMetadataOnly
        ( SolrIndexingContext<? extends BatchWithDocuments> indexingContext
        , Set<String> ids
        ) throws SearchEngineDocumentTrackerModificationException
    {
        UpdateRequest up = createUpdateRequestForMetadataOnly();

        this.createDocumentsForMetadataOnly( indexingContext, ids, up );

        return up;
    }

    /**
     * Returns a request carrying only the uprefix and fmap defaults; documents are added by the
     * callers.
     */
    public final UpdateRequest createUpdateRequestForMetadataOnly()
    {
        UpdateRequest up = new UpdateRequest();

        up.setParam( SolrConnector.PARAMETER_NAME_AUTOMATICALLY_CREATED_FIELD_NAME, SolrConnector.EXTRACTED_FIELD_NAME_PREFIX );

        SolrConnector.addFmapParameters( up.getParams() );

        return up;
    }

    /**
     * Targets the connect root rather than the collection endpoint, with a 5-second connect
     * timeout and a 60-second request timeout, twice the search client's. Callers close it.
     */
    protected final Http2SolrClient getAdminClient()
    {
        return this.applyCredentials
            ( new Http2SolrClient.Builder( this.config().getClientConnectRoot().toString() )
            )
            .withConnectionTimeout( 5, TimeUnit.SECONDS )
            .withRequestTimeout( 60, TimeUnit.SECONDS )
            .build();
    }

    protected final Http2SolrClient.Builder applyCredentials
        ( Http2SolrClient.Builder builder
        )
    {
        // Basic authentication is added only when credentials are configured. The char[] password
        // is converted to a String for the builder, and the same builder is returned for chaining.
        HttpCredentials credentials = this.config().getCredentials();

        if ( credentials != null )
        {
            PasswordAuthentication auth = credentials.asJavaPasswordAuthentication();

            builder.withBasicAuthCredentials( auth.getUserName(), String.valueOf( auth.getPassword() ) );
        }

        return builder;
    }

    @Override
    protected final Iterator<TrackedDocumentId> getSearchableDocumentsImpl
        ( Context context
        , SearchQuery.Parameters params
        , DocumentTrackerOperations.OperationEvents operationEvents
        ) throws AuthenticationException, SearchFailedException
    {
        // The journal request is null because this enumeration is not tied to a user search.
        SolrQuery sdkQuery = SolrEngine.get().createInternalQuery( context, params );
        org.apache.solr.client.solrj.SolrQuery solrQuery = sdkQuery.createQuery( null );

        // 10000 matches the chunk size of SolrDocumentIdChunkIterator; only these three fields are
        // fetched, so each result is reduced to what SolrUtil.getTrackedDocumentId reads.
        solrQuery.setRows( 10000 );
        solrQuery.setFields( "documentid", "type", "p" );

        // The new client is handed to the iterator, which takes over closing it.
        return Iterators.concat
            ( new SolrDocumentIdChunkIterator( this.createSearchClient(), solrQuery, operationEvents ) );
    }

    @Override
    protected final void addToIndexImpl
        ( Context context
        , BatchForAdd batch
        ) throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException
    {
        this.addOrUpdateInIndex( context, batch );
    }

    @Override
    protected final void addMetadataToIndexImpl
        ( Context context
        , BatchForMetadataAdd batch
        ) throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException
    {
        this.addOrUpdateMetadataInIndex( context, batch );
    }

    @Override
    protected final void updateInIndexImpl
        ( Context context
        , BatchForUpdate batch
        ) throws SearchEngineIndexModificationException
               , SearchEngineDocumentTrackerModificationException
               , ConfigurationException
    {
        // An update is sent through the same full add path, after the batch is converted to a
        // BatchForAdd.
        this.addOrUpdateInIndex( context, batches().convertToBatchForAdd( batch ) );
    }

    @Override
    protected final void updateMetadataInIndexImpl
        ( Context context
        , BatchForMetadataUpdate batch
        ) throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException
    {
        // A metadata update is also converted to an add batch using the config, and so goes
        // through addOrUpdateInIndex rather than addOrUpdateMetadataInIndex.
        this.addOrUpdateInIndex( context, batches().convertToBatchForAdd(this.config(), batch ) );
    }

    @Override
    protected final void removeFromIndexImpl
        ( Context context
        , BatchForRemove batch
        ) throws SearchEngineIndexModificationException
               , SearchEngineDocumentTrackerModificationException
               , ConfigurationException
    {
        BatchManager batchman = this.batches();
        DocumentTracker tracker = this.tracker();

        // Tracking starts before the client is opened, so the finally block below untracks on
        // every exit.
        batchman.track( batch, tracker );

        try(Http2SolrClient client = this.createSearchClient())
        {
            List<String> forRemove = batch.getIndexingDocumentIds(this);
            try
            {
                // One delete request carries every id in the batch, then commits with waitFlush
                // true and waitSearcher false. On failure the batch is untracked with its failure
                // message before the wrapped exception is thrown.
                client.deleteById( forRemove );
                client.commit( true, false );
            }
            catch (SolrServerException | IOException | SolrException ex)
            {
                batchman.untrack( batch, tracker, batch.getBatchFailureMessage( ex ) );

                throw this.createExceptionForBatchFailure( batch, ex );
            }
        }
        finally
        {
            batchman.untrack( batch, tracker );
        }
    }

    @Override
    protected final SearchConnector.OperationResult<Void> createNonExistentCollectionImpl
        ( Context context
        )
    {
        // Creates the configured collection with one shard and one replica from the configured
        // config set. Success is recorded in the journal properties. SolrServerException and
        // IOException become a FailedOperationResult rather than being thrown; a SolrException is
        // not caught and propagates.
        SolrConfig searchConfig = this.config();
        String collectionName = searchConfig.getCollectionName();
        SolrClient createClient = null;

        try
        {
            String configSetName = searchConfig.getConfigSetName();

            createClient = this.getAdminClient();

            CollectionAdminRequest.Create createRequest =
                CollectionAdminRequest.createCollection( collectionName, configSetName, 1, 1 );

            createClient.request( createRequest );

            this.saveCollectionExistsInJournalProps( context, true );

            return new SuccessfulOperationResult<Void>( collectionName, null );
        }
        catch( SolrServerException | IOException e )
        {
            return AbstractStandardSearchConnector.FailedOperationResult.<Void>createInstance
                (  collectionName, new SearchEngineIndexModificationException( e ) );
        }
        finally
        {
            // Runs whether creation succeeded or not, and also when getAdminClient itself failed
            // and the client is still null.
            IOUtil.close( createClient );
        }
    }

    @Override
    protected final void removeAllImpl
        ( Context context
        ) throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException
    {
        try(Http2SolrClient client = this.createSearchClient())
        {
            try
            {
                // "*:*" matches every document in the collection; the commit waits for the flush
                // but not for a new searcher.
                client.deleteByQuery( "*:*" );
                client.commit( true, false );
            }
            catch (SolrServerException | IOException | SolrException e)
            {
                Debug.logError( e, "Failed to remove all documents" );
                throw new SearchEngineIndexModificationException
                    ( "Unable to remove all documents from the Solr index.", e );
            }
        }

        // Reached only after the delete and commit succeed, so the tracker is cleared only once
        // the index is empty.
        this.tracker().clear();
    }

    @Override
    protected final OperationResult<SearchConfig.CollectionChangeResult> forgetCollectionImpl
        ( Context context
        ) throws AuthenticationException
    {
        // The existence check runs only when the collection name actually changed, and its result
        // is discarded; the change result is reported as a success either way.
        SearchConfig.CollectionChangeResult result = this.config().forgetCollection( context );

        if ( result.changed() )
            this.checkCollectionExistsImpl( context );

        return new SuccessfulOperationResult<SearchConfig.CollectionChangeResult>( result.getNewName(), result );
    }

    @Override
    protected final OperationResult<SearchConfig.CollectionChangeResult> setCollectionImpl
        ( Context context
        , String id
        ) throws AuthenticationException
    {
        // As in forgetCollectionImpl, the check runs only when the name changed, and its outcome
        // is not returned.
        SearchConfig.CollectionChangeResult result = this.config().setCollection( context, id );

        if ( result.changed() )
        {
            this.checkCollectionExistsImpl( context );
        }

        return new SuccessfulOperationResult<SearchConfig.CollectionChangeResult>( result.getNewName(), result );
    }

    @Override
    protected final void deleteCollectionImpl
        ( Context context
        , CollectionExistenceStatusCheckResult checkResult
        ) throws SearchEngineIndexModificationException
    {
        // Uses the admin client, since the delete targets the server rather than the collection.
        // Any exception, including a SolrException, is wrapped, and the journal marks the
        // collection absent only after the request succeeds.
        try ( Http2SolrClient client = this.getAdminClient() )
        {
            SearchConfig searchConfig = this.config();
            String collectionName = searchConfig.getCollectionName();

            CollectionAdminRequest.Delete deleteRequest = CollectionAdminRequest.deleteCollection( collectionName );

            client.request( deleteRequest );

            this.saveCollectionExistsInJournalProps( context, false );
        }
        catch( Exception e )
        {
            throw new SearchEngineIndexModificationException( "Failed to delete collection in the Solr server", e );
        }
    }

    @Override
    protected final void optimizeImpl
        ( Context context
        , CollectionExistenceStatusCheckResult checkResult
        )throws SearchEngineIndexModificationException
    {
        try(Http2SolrClient client = this.createSearchClient())
        {
            UpdateRequest req = new UpdateRequest();
            // With waitFlush and waitSearcher both false the request does not wait for the
            // optimize to finish; any failure is logged and wrapped.
            req.setAction( AbstractUpdateRequest.ACTION.OPTIMIZE, false, false );
            NamedList<Object> ret = client.request( req );
            Debug.extsearch.println( "Optimize result: ", ret );
        }
        catch ( Exception e )
        {
            Debug.logError( e, "Optimize failed." );
            throw new SearchEngineIndexModificationException( "Failed to optimize collection in the Solr server.", e );
        }
    }

    @Override
    protected final org.apache.solr.client.solrj.SolrQuery createQueryObject
        ( SolrQuery query
        , CJournalRequest jrequest
        )
    {
        // The journal request is passed through so the query can be built for that request.
        return query.createQuery( jrequest );
    }

    @Override
    protected final QueryResponse searchImpl
        ( CJournalRequest jrequest
        , SolrQuery query
        , org.apache.solr.client.solrj.SolrQuery q
        ) throws SearchFailedException
    {
        try
        {
            // Each search opens its own client and closes it once the response is read.
            try( Http2SolrClient client = this.createSearchClient() )
            {
                // POST keeps long query parameters out of the URL. Solr and transport errors are
                // translated by SolrErrorHandler with the request's context.
                return client.query( q, SolrRequest.METHOD.POST );
            }
        }
        catch (SolrServerException | IOException | SolrException e )
        {
            throw SolrErrorHandler.createSolrSearchException( e, jrequest.getContext() );
        }
    }

    @Override
    protected final String queryObjectDebugString( org.apache.solr.client.solrj.SolrQuery q )
    {
        return q + "[" + StringUtil.join( q, ',' ) + "]";
    }

    /**
     * Targets the collection endpoint from getClientConnect, with a 5-second connect timeout and a
     * 30-second request timeout. Each call builds a new client that the caller must close.
     */
    private final Http2SolrClient createSearchClient()
    {
        return this.applyCredentials
            ( new Http2SolrClient.Builder( this.config().getClientConnect().toString() )
            )
            .withConnectionTimeout( 5, TimeUnit.SECONDS )
            .withRequestTimeout( 30, TimeUnit.SECONDS )
            .build();
    }

    /**
     * Tracks the batch, builds one streaming request per Entry or File, sends them all and commits
     * once. Documents whose request failed get a metadata-only document instead, which is marked
     * INDEXED. Example: for documents A, B and C where B's extract request fails, A and C are
     * committed, then B's metadata is sent in one update, committed, and B is marked INDEXED.
     */
    private final void addOrUpdateInIndex
        ( Context context
        , BatchForAdd batch
        ) throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException
    {
        BatchManager batchman = this.batches();
        DocumentTracker tracker = this.tracker();

        batchman.track( batch, tracker );

        Debug.extsearch.println( "Pending: ", batch );

        // A single provider is shared by every document of the batch through the indexing context.
        FileContentWriterProvider streams = new FileContentWriterProvider();

        try
        {
            ForIndex forIndex = new ForIndex();

            try (Http2SolrClient client = this.createSearchClient())
            {
                SolrIndexingContext<BatchForAdd> indexingContext =
                    SolrConnector.createIndexingContextForAdd( context, batch, streams );

                this.createDocuments( indexingContext, forIndex );

                forIndex.debugLog();

                // The list is empty when the batch had no documents or every document failed while
                // its request was built; then no request or commit is sent.
                if (!forIndex.isEmpty())
                {
                    Set<String> errorIds;

                    try
                    {
                        // A failure here or in the commit fails the whole batch: it is untracked
                        // with the failure message and rethrown. Per-document failures are
                        // returned in errorIds instead.
                        errorIds = forIndex.addAllToIndex( batch, client );

                        client.commit( true, false );
                    }
                    catch( SolrServerException | IOException | SolrException ex )
                    {
                        batchman.untrack( batch, tracker, batch.getBatchFailureMessage( ex ) );

                        throw this.createExceptionForBatchFailure( batch, ex );
                    }

                    if ( !errorIds.isEmpty() )
                    {
                        try
                        {
                            // errorIds hold ids after removeCollectionFromId, and
                            // createDocumentsForMetadataOnly compares them with
                            // getDocumentIdForSearchIndex; a document that fails again while its
                            // metadata is built is reported through onDocumentIndexError and left
                            // out.
                            UpdateRequest update = this.createUpdateRequestForMetadataOnly( indexingContext, errorIds );

                            // requireNonNullElse below covers SolrJ returning null from
                            // getDocuments when no document was added. Only documents actually in
                            // the update are marked INDEXED.
                            client.request( update );

                            client.commit( true, false );

                            // of the documents whose content failed, those whose metadata document was built
                            // are marked as indexed with their metadata only
                            tracker.setStatus
                                ( Iterables.transform
                                    ( Objects.requireNonNullElse( update.getDocuments(), ImmutableList.<SolrInputDocument>of() )
                                    , ( doc ) -> TrackedDocumentId.createInstance( removeCollectionFromId( (String)doc.getFieldValue( "id" ) ) )
                                    )
                                , DocumentStatus.INDEXED
                                );
                        }
                        catch (SolrServerException | IOException | SolrException ex)
                        {
                            // A failed fallback is only logged; the documents keep the error
                            // status given by handleSolrIndexingError, and the batch still ends
                            // normally.
                            Debug.logError(ex, "Failed to submit update with document metadata only");
                        }
                    }
                }
            }
        }
        finally
        {
            batchman.untrack( batch, tracker );
        }
    }

    /**
     * Sends every document's metadata in one UpdateRequest with no file content. Build failures
     * are reported per document and the rest still go; a send or commit failure fails the whole
     * batch.
     */
    private final void addOrUpdateMetadataInIndex
        ( Context context
        , BatchForMetadataAdd batch
        ) throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException
    {
        BatchManager batchman = this.batches();
        DocumentTracker tracker = this.tracker();

        batchman.track( batch, tracker );

        Debug.extsearch.println( "Pending: ", batch );

        try (Http2SolrClient client = this.createSearchClient())
        {
            SolrIndexingContext<BatchForMetadataAdd> indexingContext =
                SolrConnector.createIndexingContextForMetadataAdd( context, batch );

            UpdateRequest up = this.createUpdateRequestForMetadataOnly();

            this.createDocumentsForMetadataOnly( indexingContext, up );

            // SolrJ leaves the documents map null when nothing was added, for example when every
            // document failed to build, so no request or commit is sent.
            if (up.getDocumentsMap() != null)
            {
                try
                {
                    client.request( up );

                    client.commit( true, false );
                }
                catch( SolrServerException | IOException | SolrException ex )
                {
                    batchman.untrack( batch, tracker, batch.getBatchFailureMessage( ex ) );

                    throw this.createExceptionForBatchFailure( batch, ex );
                }
            }
        }
        finally
        {
            batchman.untrack( batch, tracker );
        }
    }

    private final void createDocuments
        ( SolrIndexingContext<? extends BatchWithDocuments> indexingContext
        , ForIndex forIndex
        ) throws SearchEngineDocumentTrackerModificationException
    {
        BatchWithDocuments batch = indexingContext.getBatch();
        // Each document is built on its own: an unsupported type throws inside the try and is
        // reported like any other build failure, so the loop carries on with the next document.
        for (Document document : batch.getDocuments( indexingContext.getContext()))
        {
            try
            {
                if ( document instanceof Entry )
                {
                    forIndex.add( this.createStreamRequest( indexingContext, (Entry)document ) );
                }
                else if ( document instanceof File )
                {
                    forIndex.add( this.createStreamRequest( indexingContext, (File)document ) );
                }
                else
                {
                    throw new TractionRuntimeException( "Unrecognized or unsupported document type " + document );
                }
            }
            catch ( Exception e )
            {
                batch.onDocumentIndexError( this.tracker(), document, e );
            }
        }
    }

    /**
     * Adds a metadata-only document for every document in the batch.
     */
    private final void createDocumentsForMetadataOnly
        ( SolrIndexingContext<? extends BatchWithDocuments> indexingContext
        , UpdateRequest up
        ) throws SearchEngineDocumentTrackerModificationException
    {
        BatchWithDocuments batch = indexingContext.getBatch();
        for (Document document : batch.getDocuments( indexingContext.getContext()))
        {
            try
            {
                this.addSolrInputDocument( indexingContext, document, up );
            }
            catch ( Exception e )
            {
                batch.onDocumentIndexError( this.tracker(), document, e );
            }
        }
    }

    /**
     * Same as above, but skips documents whose getDocumentIdForSearchIndex is not in ids; the ids
     * must be in that form, without the collection added.
     */
    private final void createDocumentsForMetadataOnly
        ( SolrIndexingContext<? extends BatchWithDocuments> indexingContext
        , Set<String> ids
        , UpdateRequest up
        ) throws SearchEngineDocumentTrackerModificationException
    {
        BatchWithDocuments batch = indexingContext.getBatch();
        for (Document document : batch.getDocuments( indexingContext.getContext()))
        {
            String documentId = document.getDocumentIdForSearchIndex();

            if (!ids.contains( documentId ))
                continue;

            try
            {
                this.addSolrInputDocument( indexingContext, document, up );
            }
            catch ( Exception e )
            {
                batch.onDocumentIndexError( this.tracker(), document, e );
            }
        }
    }

    /**
     * Builds the metadata on a fresh SolrInputDocument. Modifiers run before the id is set, so an
     * id written by a modifier is replaced. This is the reverse of createStreamRequest, which sets
     * the id before modifiers run. Any type other than Entry or File throws.
     */
    private final void addSolrInputDocument
        ( SolrIndexingContext<? extends BatchWithDocuments> indexingContext
        , Document document
        , UpdateRequest up
        ) throws IndexingModifierException
    {
        if ( document instanceof Entry || document instanceof File )
        {
            SolrInputDocument inputDocument = new SolrInputDocument();

            SolrIndexingDocument<?> indexingDocument = this.getIndexingDocumentForMetadata
                ( document, indexingContext, inputDocument );

            this.applyIndexingModifiers( indexingDocument );

            indexingDocument.setField( "id", addCollectionToId( document.getDocumentIdForSearchIndex() ) );

            up.add( inputDocument );
        }
        else
        {
            throw new TractionRuntimeException( "Unrecognized or unsupported document type " + document );
        }
    }

    /**
     * Only the indexing id is known from a failed stream request, so the document is reported
     * through a TrackedDocumentId built from the id after removeCollectionFromId, with the
     * exception first converted by SolrErrorHandler.
     */
    private final void handleSolrIndexingError
        ( BatchWithDocuments batch
        , String indexingDocumentId
        , Exception e
        ) throws SearchEngineDocumentTrackerModificationException
    {
        e = SolrErrorHandler.getExceptionForIndexingError( e );

        String documentId = removeCollectionFromId( indexingDocumentId );

        batch.onDocumentIndexError( this.tracker(), TrackedDocumentId.createInstance( documentId ), e );
    }

    /**
     * Content documents write their fields into the streaming request's parameters, with
     * metadataOnly false.
     */
    private final SolrIndexingDocument<?> getIndexingDocumentForContent
        ( Document doc
        , SolrIndexingContext<?> indexingContext
        , TractionStreamingUpdateRequest req
        )
    {
        SolrStreamingUpdateRequestIndexingDocumentData data = new SolrStreamingUpdateRequestIndexingDocumentData(req);

        return getIndexingDocument( doc, indexingContext, data, false );
    }

    /**
     * Metadata documents write their fields into the SolrInputDocument, with metadataOnly true.
     */
    private final SolrIndexingDocument<?> getIndexingDocumentForMetadata
        ( Document doc
        , SolrIndexingContext<?> indexingContext
        , SolrInputDocument inputDocument
        )
    {
        SolrInputDocumentIndexingDocumentData data = new SolrInputDocumentIndexingDocumentData(inputDocument);

        return getIndexingDocument( doc, indexingContext, data, true );
    }

    private final SolrIndexingDocument<?> getIndexingDocument
        ( Document doc
        , SolrIndexingContext<?> indexingContext
        , SolrIndexingDocumentData<?> data
        , boolean metadataOnly
        )
    {
        // File is checked before Entry; any other type throws IllegalArgumentException, which the
        // callers' type checks keep from happening.
        if ( doc instanceof File )
        {
            return new SolrFileIndexingDocument( (File)doc, indexingContext, data, metadataOnly );
        }
        else if ( doc instanceof Entry )
        {
            return new SolrEntryIndexingDocument( (Entry)doc, indexingContext, data, metadataOnly );
        }
        else
        {
            throw new IllegalArgumentException
               ( "Don't know how to create a SolrIndexingDocument for a " + doc.getClass().getName() + "." );
        }
    }

    @Override
    protected final CollectionExistenceStatusCheckResult checkCollectionExistsImpl
        ( Context context
        , String collectionName
        , boolean recordedExistence
        )
    {
        SolrClient testClient = null;

        try
        {
            // A zero-row match-all query proves the collection answers without transferring
            // documents.
            testClient = this.createSearchClient();

            org.apache.solr.client.solrj.SolrQuery query = new org.apache.solr.client.solrj.SolrQuery();

            query.setQuery( "*:*" );

            query.setRows( 0 );

            testClient.query( query );

            // Only a successful probe updates the journal properties; a 404 reports the collection
            // missing without recording it here.
            this.saveCollectionExistsInJournalProps( context, true );

            return new ExistentCollectionResultExistence( collectionName );
        }
        catch( SolrException e )
        {
            // Any code other than 404, and any server or I/O error, gives a failed result that
            // carries the recorded existence.
            if ( e.code() == 404 )
            {
                return new NonExistentCollectionResultExistence( collectionName );
            }
            else
            {
                return new FailedCollectionExistenceStatusCheckResult( collectionName, recordedExistence, e );
            }
        }
        catch( SolrServerException | IOException e )
        {
            return new FailedCollectionExistenceStatusCheckResult( collectionName, recordedExistence, e );
        }
        catch( ConfigurationException e )
        {
            // A ConfigurationException raised while the client is built or queried gets its own
            // result type instead of a generic failure.
            return new ConfigurationErrorCollectionExistenceStatusCheckResult( collectionName, recordedExistence, e );
        }
        finally
        {
            IOUtil.close( testClient );
        }
    }
}
