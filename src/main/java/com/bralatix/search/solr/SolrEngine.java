/*
 * Solr implementation of the search engine, registered under the "solr" name and tied to
 * SolrConnector and SolrConfig. It builds queries with the SolrQuery factories followed by the
 * inherited applyParameters step. It supplies its configuration, connector and index admin data
 * when the base class asks, and reads current results from the page scope. License and enablement
 * questions are handed to SolrUtil. For product display it reads the server's spec version from
 * Solr's system info endpoint.
 */
package com.bralatix.search.solr;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.Facet;
import com.bralatix.sdk.search.IndexAdminData;
import com.bralatix.sdk.search.QueryHelper;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.util.httpclient.HttpBrowser;
import com.bralatix.sdk.util.httpclient.HttpCredentials;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.search.shared.tag.SearchEngineResultDocuments;
import com.bralatix.search.shared.tag.SearchEngineSearchTag;

import core.traction.sdk.search.SearchEngine_;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;

public class SolrEngine extends SearchEngine_<SolrConnector, SolrConfig> {
    /**
     * Fetches the registered engine by name and casts it, so it relies on the registry holding a
     * SolrEngine under SolrConfig.ENGINE_NAME.
     */
    public static final SolrEngine get() {
        return (SolrEngine)SearchEngine.get(SolrConfig.ENGINE_NAME);
    }

    /**
     * Returns null when the scope has no current Solr query result, and otherwise the raw SolrJ
     * response behind that result.
     */
    public static final QueryResponse getCurrentQueryResponse(Scope scope) {
        final SolrQueryResult result = SearchEngineSearchTag.getCurrentResult(scope, SolrQueryResult.class);
        if (result == null) {
            return null;
        }
        
        return result.getRawResponse();
    }

    private final SolrQueryHelper queryHelper;

    public SolrEngine(Configuration config) {
        super(config);
        // One query helper is created per engine after the base constructor runs; it is reused for
        // single-document queries and returned by getQueryHelper.
        this.queryHelper = SolrQueryHelper.createInstance(this);
    }
    
    @Override
    protected final boolean usageRequiresLicensed() {
        return false;
    }

    @Override
    public final boolean hasBeenMarkedEnabled() {
        return SolrUtil.hasBeenMarkedEnabled();
    }
    
    @Override
    protected final boolean mayBeUsed() {
        return SolrUtil.mayBeUsed();
    }

    @Override
    public final boolean isLicensed() {
        return SolrUtil.isLicensed();
    }
    
    @Override
    public final boolean isPlusLicensed() {
        return SolrUtil.isPlusLicensed();
    }
    
    @Override
    public final SolrQuery createQuery(Context context, SearchQuery.Parameters params) {
        // The query mode comes from the request parameters; applyParameters then fills in the rest
        // of the parameters on the new query.
        final SolrQuery ret = SolrQuery.createInstance(context, params.getRequestedMode());
        applyParameters(context, params, ret);
        return ret;
    }
    
    @Override
    public final SolrQuery createDefaultBaseQuery(Context context) {
        return SolrQuery.createInstanceNormal(context);
    }

    protected final ProductDisplay getProductDisplayImpl(Context context) {
        final GetProperty publishedConfiguration = this.getPublishedConfiguration(context);
        // The server name defaults to "Apache Solr" when the published configuration has no
        // server_name. A failed version lookup is logged and leaves the version null instead of
        // failing the display.
        final String serverName = SimpleProperties.loadString(publishedConfiguration, "server_name", "Apache Solr");
        String versionId = null;

        try {
            versionId = this.getSolrServerVersion(context);
        } catch (final IOException | InterruptedException e) {
            Debug.logWarning(Debug.extsearch, e, "Failed to retrieve product version for " + this);
        }

        return new ProductDisplay(serverName, versionId);
    }

    public final SolrQuery createInternalQuery(Context context, SearchQuery.Parameters params) throws AuthenticationException {
        // Internal queries are restricted to server administrators.
        context.getSecurityManager().checkServerAdminX();
        final SolrQuery ret = SolrQuery.createInstanceInternal(context);
        applyParameters(context, params, ret);
        return ret;
    }

    /**
     * Get the version of solr that we are communicating with.
     * @param context
     * @return The returned value is assumed to be semantic versioning compatible
     * @throws IOException
     * @throws InterruptedException
     */
    private final String getSolrServerVersion(Context context) throws IOException, InterruptedException {
        final HttpBrowser browser = context.getWebBrowser();

        final SolrConfig config = this.getSearchConfig();
        // Returns null without sending any request when no configuration exists or the connection
        // details are incomplete.
        if (!config.exists() || !config.hasConnectionProperties()) {
            return null;
        }

        // This will be a root-based route like
        // http://localhost:8983/solr/admin/info/system?wt=json
        // Therefore, we must do this from the server root, not just client
        // connect!
        final URI uri = this.getSearchConfig().getClientConnectRoot().resolve("admin/info/system?wt=json");
        final HttpGet get = new HttpGet(uri);
        
        // Credentials are registered for this exact URI only when the configuration supplies them.
        final HttpCredentials credentials = this.getSearchConfig().getCredentials();
        if (credentials != null) {
            browser.setCredentials(uri, credentials);
        }

        // The response body is cast to a JSON object; a null body is reported as an IOException,
        // like every other unexpected shape.
        final JsonObject json = (JsonObject)browser.requestJson(get).getResponseBody();
        if (json == null) {
            throw new IOException("Unexpected response format.");
        }

        // Expected shape:
        // json = {"lucene": {"solr-spec-version": "..."}}
        final JsonElement luceneProperties = json.get("lucene");
        // A missing or non-object "lucene" member ends the lookup with an IOException, and so does
        // a missing solr-spec-version inside it.
        if (luceneProperties == null || !luceneProperties.isJsonObject()) {
            throw new IOException("Unexpected response format.");
        }

        final JsonElement specVersion = luceneProperties.getAsJsonObject().get("solr-spec-version");
        if (specVersion == null) {
            throw new IOException("Unexpected response format.");
        }

        // Returns the member as a string, with no parsing or checking of its format.
        return specVersion.getAsString();
    }

    @Override
    protected final SolrConfig createSearchConfiguration() {
        // Built with the no-argument constructor, so the settings are read from the settings file
        // whenever the base class asks for a configuration.
        return new SolrConfig();
    }

    @Override
    protected final SolrConnector createSearchConnector() {
        return new SolrConnector(this);
    }

    @Override
    public final SolrQueryResult getCachedQueryResult(Scope scope, String varName) {
        return scope.getGlobalVariable(varName, SolrQueryResult.class);
    }

    @Override
    public final SolrQueryResult getCurrentQueryResult(Scope scope) {
        return SearchEngineSearchTag.getCurrentResult(scope, SolrQueryResult.class);
    }

    @Override
    public final SolrSearchResult getCurrentSearchResult(Scope scope) {
        return SearchEngineResultDocuments.getCurrentSearchResult(scope, SolrSearchResult.class);
    }
    
    @Override
    public final SolrQuery getSingleDocumentBaseQuery(Context context, String docId) {
        // Starts from the normal base query and switches it to the "adv" search type before
        // setting a literal id-field term from the query helper. The inherited project restriction
        // is then applied last, using the same docId.
        final SolrQuery q = createDefaultBaseQuery(context);
        q.setSearchType("adv");
        
        q.setQuery(queryHelper.createLiteralFieldScopedQueryTerm("id", docId));
        
        this.applySingleProjectToSingleDocumentBaseQuery(q, docId);
        
        return q;
    }
    
    public final Facet getOrCreateFacet(FacetField rawFacet) {
        // Keyed only by the facet's field name; the counts in rawFacet are not read here.
        return this.getOrCreateFacet(rawFacet.getName());
    }
    
    @Override
    protected IndexAdminData createIndexAdminData() {
        return new SolrIndexAdminData(this);
    }
    
    @Override
    protected final Collection<String> getKeepCustomUrlParameterNames() {
        // Returns an immutable empty list, so callers must not add to it.
        return Collections.emptyList();
    }
    
    @Override
    protected final void requestOtherOperation(Context context, OperationType type, GetProperty props) {
        // Do nothing: no other operations are supported.
    }

    @Override
    public final QueryHelper getQueryHelper() {
        return this.queryHelper;
    }
}
