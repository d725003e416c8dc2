// Stand-in for the host server's search SDK: the base of a search engine. It makes the engine's
// settings and connector through the engine's factory methods, once, and holds what the host
// keeps per engine (published configuration, facets).
package core.traction.sdk.search;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.AbstractQueryResult;
import com.bralatix.sdk.search.AbstractSearchResult;
import com.bralatix.sdk.search.Facet;
import com.bralatix.sdk.search.IndexAdminData;
import com.bralatix.sdk.search.QueryHelper;
import com.bralatix.sdk.search.SearchConfig;
import com.bralatix.sdk.search.SearchConnector;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchQuery;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class SearchEngine_<C extends SearchConnector, F extends SearchConfig> extends SearchEngine {
    public enum OperationType {}

    private final Configuration configuration;
    private final Map<String, Facet> facets = new ConcurrentHashMap<>();
    private F searchConfig;
    private C searchConnector;
    private IndexAdminData indexAdminData;

    protected SearchEngine_(Configuration configuration) {
        this.configuration = configuration;
    }

    protected abstract boolean usageRequiresLicensed();

    public abstract boolean hasBeenMarkedEnabled();

    protected abstract boolean mayBeUsed();

    public abstract boolean isLicensed();

    public abstract boolean isPlusLicensed();

    /** Whether the host may use the engine: allowed, enabled for the journal, and licensed if it must be. */
    public final boolean isUsable() {
        return mayBeUsed() && hasBeenMarkedEnabled() && (!usageRequiresLicensed() || isLicensed());
    }

    public abstract SearchQuery<?, ?> createQuery(Context context, SearchQuery.Parameters params);

    public abstract SearchQuery<?, ?> createDefaultBaseQuery(Context context);

    public abstract SearchQuery<?, ?> getSingleDocumentBaseQuery(Context context, String docId);

    public abstract QueryHelper getQueryHelper();

    public abstract AbstractQueryResult<?, ?, ?> getCachedQueryResult(Scope scope, String varName);

    public abstract AbstractQueryResult<?, ?, ?> getCurrentQueryResult(Scope scope);

    public abstract AbstractSearchResult<?> getCurrentSearchResult(Scope scope);

    protected abstract ProductDisplay getProductDisplayImpl(Context context);

    protected abstract F createSearchConfiguration();

    protected abstract C createSearchConnector();

    protected abstract IndexAdminData createIndexAdminData();

    /** The request parameters kept in the engine's search URLs. */
    protected abstract Collection<String> getKeepCustomUrlParameterNames();

    protected abstract void requestOtherOperation(Context context, OperationType type, GetProperty props);

    public final synchronized F getSearchConfig() {
        if (searchConfig == null) searchConfig = createSearchConfiguration();
        return searchConfig;
    }

    @Override
    public final synchronized C getSearchConnector() {
        if (searchConnector == null) searchConnector = createSearchConnector();
        return searchConnector;
    }

    public final synchronized IndexAdminData getIndexAdminData() {
        if (indexAdminData == null) indexAdminData = createIndexAdminData();
        return indexAdminData;
    }

    public final ProductDisplay getProductDisplay(Context context) {
        return getProductDisplayImpl(context);
    }

    /** The engine's configuration as the host published it. */
    public final GetProperty getPublishedConfiguration(Context context) {
        return configuration;
    }

    protected final void applyParameters(Context context, SearchQuery.Parameters params, SearchQuery<?, ?> query) {
        if (params == null) return;
        query.setQuery(params.get("q") == null ? "" : params.get("q"));
        if (params.get("searchtype") != null) query.setSearchType(params.get("searchtype"));
        query.setTypes(params.get("type"));
        query.setFacets(params.get("facets"));
        params.getAll("filter").forEach(query::addFilter);
        query.setDateRange(date(params.get("start"), false), date(params.get("end"), true));
        query.setSortBy(params.get("sortby"));
        query.setIncludeTemplates(Boolean.parseBoolean(params.get("templates")));
        Map<String, String> attributes = new LinkedHashMap<>();
        params.getNames().stream().filter(n -> n.startsWith("attr.")).forEach(n -> attributes.put(n.substring(5), params.get(n)));
        if (!attributes.isEmpty()) query.setAttributes(new SearchQuery.Attributes(attributes));
    }

    /** An instant, or a day: its start, or for an end its last millisecond. */
    private static Date date(String value, boolean end) {
        if (value == null) return null;
        if (value.length() > 10) return Date.from(Instant.parse(value));
        LocalDate day = LocalDate.parse(value);
        Instant ret = (end ? day.plusDays(1) : day).atStartOfDay(ZoneOffset.UTC).toInstant();
        return Date.from(end ? ret.minusMillis(1) : ret);
    }

    /** The query limited to the project of the document ("project.type.id", with or without the collection). */
    protected final void applySingleProjectToSingleDocumentBaseQuery(SearchQuery<?, ?> query, String docId) {
        String id = getSearchConnector().removeCollectionFromId(docId);
        query.addFilter(SearchQuery.getFilter("p", id.substring(0, Math.max(0, id.indexOf('.')))));
    }

    public final Facet getOrCreateFacet(String name) {
        return facets.computeIfAbsent(name, Facet::new);
    }

    /** Projects by name, others as they are; null (hidden) for an unknown project. */
    public String getFacetBucketDisplayName(Context context, String facetName, String bucketName) {
        if (!"p".equals(facetName)) return bucketName;
        Project project = context.getJournal().getProject(NativeTypeConversion.stringToInt(bucketName, -1));
        return project == null ? null : project.name();
    }
}
