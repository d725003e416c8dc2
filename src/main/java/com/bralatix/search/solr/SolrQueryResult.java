/*
 * Adapts a SolrJ QueryResponse to the SDK query-result API: counts, offsets, timings, raw
 * properties, spelling suggestions, facets and a result iterator. Facets are wrapped in
 * SolrFacetResult, whose buckets come from a lookahead SolrFacetBucketIterator that yields
 * SolrFacetBucket objects. Each bucket carries a display name from SolrEngine and a filter
 * rewritten so that backslash-escaped spaces become a quoted value. When rawResponse is null,
 * every accessor falls back to an empty or zero value.
 */
package com.bralatix.search.solr;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.http.HasResponseCode;
import com.bralatix.sdk.search.AbstractQueryResult;
import com.bralatix.sdk.search.Facet;
import com.bralatix.sdk.search.FacetBucket;
import com.bralatix.sdk.search.FacetResult;
import com.bralatix.sdk.search.SearchFailedException;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.SpellCheckResponse;
import org.apache.solr.common.SolrDocument;

public final class SolrQueryResult
        extends AbstractQueryResult<org.apache.solr.client.solrj.SolrQuery, QueryResponse, SolrDocument> {

    /**
     * Supplies property names to the inherited property lookup: result names come from the raw
     * response, and timing names come from a fixed set.
     */
    private final class SolrQueryResultGetProperty extends AbstractQueryResult.QueryResultGetProperty {
        private SolrQueryResultGetProperty() {
            super();
        }

        public final Set<String> getResultPropertyNames() {
            if (rawResponse == null)
                return Collections.emptySet();

            // Keys are read in the order the response lists them, and the LinkedHashSet keeps that
            // order while dropping repeated keys.
            Iterator<Map.Entry<String, Object>> iter = rawResponse.getResponse().iterator();
            Set<String> ret = new LinkedHashSet<>();
            while (iter.hasNext())
                ret.add(iter.next().getKey());
            return ret;
        }

        /**
         * Each name here must be handled in getTimingValueMs, or its value falls to the 0 default.
         */
        protected final Set<String> getTimingPropertyNames() {
            return new LinkedHashSet<>(Arrays.asList("query", "search", "total"));
        }
    }

    /**
     * Wraps one Solr FacetField, cast from the inherited rawFacet in each accessor.
     */
    private final class SolrFacetResult extends AbstractFacetResult {
        private SolrFacetResult(FacetField rawFacet) {
            super(rawFacet);
        }

        public final Facet getFacet() {
            return SolrEngine.get().getOrCreateFacet((FacetField) rawFacet);
        }

        /**
         * Returns the number of values the facet field holds, zero-count ones included, which may
         * be more than the number of buckets getBuckets yields.
         */
        public final long getHitCount() {
            return ((FacetField) rawFacet).getValueCount();
        }

        /**
         * All three score statistics return -1 for Solr facets.
         */
        public final int getMaxScore() {
            return -1;
        }

        public final int getMinScore() {
            return -1;
        }

        public final double getMeanScore() {
            return -1;
        }

        @Override
        public final SolrFacetBucketIterator getBuckets() {
            // Each call builds a new iterator, so display names are looked up again for every pass
            // over the buckets.
            return new SolrFacetBucketIterator(((FacetField) rawFacet).getValues());
        }
    }

    /**
     * Lookahead iterator: the next acceptable bucket is found before it is asked for, so hasNext
     * is just a null test.
     */
    private final class SolrFacetBucketIterator implements Iterator<FacetBucket> {
        private final List<FacetField.Count> wrapped;
        private Iterator<FacetField.Count> iter;
        private FacetBucket next;

        private SolrFacetBucketIterator(List<FacetField.Count> wrapped) {
            super();
            this.wrapped = wrapped;
            reset();
        }

        /**
         * Called from the constructor so that the first bucket is ready before hasNext is called.
         */
        private final void reset() {
            this.iter = wrapped.iterator();
            this.next = findNext();
        }

        /**
         * Skips buckets with a zero count, and also buckets whose display name comes back null.
         * Returns null when the values run out, which ends the iteration.
         */
        private final FacetBucket findNext() {
            while (iter.hasNext()) {
                FacetField.Count candidate = iter.next();

                if (candidate.getCount() == 0) {
                    // Skip 0-count buckets
                    continue;
                }

                String displayName = getFacetBucketDisplayName(candidate);

                if (displayName != null) {
                    return new SolrFacetBucket(candidate, displayName);
                }
            }

            return null;
        }

        /**
         * Moves the lookahead forward before returning, so each bucket is handed out once.
         */
        public final FacetBucket next() {
            if (next == null) {
                throw new NoSuchElementException();
            }

            FacetBucket ret = next;
            this.next = findNext();
            return ret;
        }

        public final boolean hasNext() {
            if (next == null) {
                return false;
            }

            return true;
        }

        public final void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Matches a whole filter of the form field:value where the value contains a backslash-escaped
     * space and no quote. For example, tag:foo\ bar splits into "tag:" and "foo\ bar".
     */
    private static final Pattern FILTER_VALUE_WITH_UNQUOTED_VALUE_AND_ESCAPED_SPACE = Pattern
            .compile("(.+:)([^\"]+\\\\ [^\"]+)");

    private final class SolrFacetBucket implements FacetBucket {
        private final FacetField.Count bucket;
        private final String displayName;

        private SolrFacetBucket(FacetField.Count bucket, String displayName) {
            super();
            this.bucket = bucket;
            this.displayName = displayName;
        }

        public final String getName() {
            return bucket.getName();
        }

        public final String getDisplayName() {
            return displayName;
        }

        public final long getHitCount() {
            return bucket.getCount();
        }

        /**
         * The filter comes from the bucket's filter query, normalised by getCleanFilter.
         */
        public final String getRawFilter() {
            return getCleanFilter(bucket.getAsFilterQuery());
        }

        public final CTractionUrl getUrlForFilteredSearch(TractionUrlGenerator urlgen) {
            // The URL for the context is copied first, so that setting the filter parameter leaves
            // the generator's URL unchanged.
            TractionUrl url = urlgen.getUrl(context).copy();
            url.setParameter("filter", getRawFilter());
            return url;
        }

        private final String getCleanFilter(String bucketQueryFilter) {
            // Only filters that contain a plain space can hold an escaped space, so blank filters
            // and filters without a space are returned unchanged.
            if (StringUtils.isBlank(bucketQueryFilter) || bucketQueryFilter.indexOf(' ') == -1)
                return bucketQueryFilter;

            // A value whose spaces are backslash-escaped instead of quoted is turned
            // into a quoted value.

            Matcher m = FILTER_VALUE_WITH_UNQUOTED_VALUE_AND_ESCAPED_SPACE.matcher(bucketQueryFilter);
            if (m.matches()) {
                // Continuing the example, tag:foo\ bar becomes tag:"foo bar". Filters that don't
                // match, such as ones already quoted, are returned as they are.
                return m.group(1) + "\"" + m.group(2).replaceAll("\\\\ ", " ") + "\"";
            }

            return bucketQueryFilter;
        }
    }

    public SolrQueryResult(Context context, SolrQuery query, QueryResponse response, Exception e, int sdkSortOrder) {
        super(context, query, response, e, sdkSortOrder);
    }

    /**
     * With no raw response there is no iterator and null is returned; createInstance also returns
     * null when the response has no result list.
     */
    public final SolrSearchResultIterator getSearchResultIterator() {
        if (rawResponse == null)
            return null;

        return SolrSearchResultIterator.createInstance(context, this, getSdkSortOrder());
    }

    public final long getCount() {
        // numFound is the total number of hits, not the size of the returned page; getOffset gives
        // the page's start position.
        return rawResponse == null ? 0 : rawResponse.getResults().getNumFound();
    }

    public final long getOffset() {
        return rawResponse == null ? 0 : rawResponse.getResults().getStart();
    }

    public final long getTotalTimeMs() {
        return rawResponse == null ? 0 : rawResponse.getElapsedTime();
    }

    public final boolean isRelaxed() {
        return false;
    }

    /**
     * Looks the name up at the top level of the response NamedList, the same keys that
     * getResultPropertyNames lists.
     */
    protected final Object getRawProperty(String name) {
        return rawResponse == null ? null : rawResponse.getResponse().get(name);
    }

    /**
     * Only exceptions that carry a response code can be friendly, and then only when they don't
     * ask to be reported. Any other exception becomes an unfriendly SolrSearchException with code
     * -1.
     */
    protected final SearchFailedException searchFailedExceptionFromException(Exception wrapped) {
        boolean friendly;
        int httpResponseCode;

        if (wrapped instanceof HasResponseCode) {
            HasResponseCode hrc = (HasResponseCode) wrapped;
            friendly = !hrc.shouldBeReported();
            httpResponseCode = hrc.getHttpResponseStatusCode();
        } else {
            friendly = false;
            httpResponseCode = -1;
        }

        return new SolrSearchException(wrapped.getMessage(), wrapped, friendly, httpResponseCode);
    }

    protected final AbstractQueryResult.QueryResultGetProperty createQueryResultGetProperty() {
        return new SolrQueryResultGetProperty();
    }

    protected final long getTimingValueMs(String name) {
        // "query" and "search" both report Solr's QTime, "total" reports the client-side elapsed
        // time, and any other name gives 0.
        return switch (name) {
        case "query", "search" ->
            rawResponse == null ? 0 : rawResponse.getQTime();
        case "total" ->
            getTotalTimeMs();
        default ->
            0L;
        };
    }

    public final List<String> getAlternativeQuerySuggestions() {
        if (rawResponse == null)
            return Collections.emptyList();
        SpellCheckResponse spellCheck = rawResponse.getSpellCheckResponse();
        if (spellCheck == null)
            return Collections.emptyList();

        // Alternatives from all suggestions are flattened into one list in response order, and
        // duplicates are kept.
        Iterator<SpellCheckResponse.Suggestion> suggestions = spellCheck.getSuggestions().iterator();
        List<String> ret = new ArrayList<String>();
        while (suggestions.hasNext())
            ret.addAll(suggestions.next().getAlternatives());
        return ret;
    }

    public final List<? extends FacetResult<org.apache.solr.client.solrj.SolrQuery, SolrDocument>> getAllFacetResults() {
        if (rawResponse == null)
            return Collections.emptyList();

        List<FacetField> facets = rawResponse.getFacetFields();

        if (CollectionsUtil.isNullOrEmpty(facets))
            return Collections.emptyList();

        List<SolrFacetResult> ret = new ArrayList<>();

        for (FacetField rawFacet : facets) {
            // Facets with no values are dropped before any wrapper is built.
            if (rawFacet.getValueCount() == 0 || CollectionsUtil.isNullOrEmpty(rawFacet.getValues()))
                continue;

            SolrFacetResult fr = new SolrFacetResult(rawFacet);
            // Facets whose buckets are all skipped, because of zero counts or null display names,
            // are left out. This builds a throwaway bucket iterator.
            if (fr.getBuckets().hasNext())
                ret.add(fr);
        }

        return ret;
    }

    private final String getFacetBucketDisplayName(FacetField.Count bucket) {
        // A null return here makes the bucket iterator skip the bucket.
        return SolrEngine.get().getFacetBucketDisplayName(context, bucket.getFacetField().getName(), bucket.getName());
    }
}
