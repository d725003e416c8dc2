// Stand-in for the host server's SDK: a search query's state (text, type, filters, dates, facets,
// sort, the search tag's attributes) and the helpers an engine's query builds its request with.
package com.bralatix.sdk.search;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.StringUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

public abstract class SearchQuery<Q, D> {
    public enum RequestedMode {
        NORMAL, SUGGESTIONS
    }

    public enum ActualMode {
        NORMAL, SUGGESTIONS, INTERNAL
    }

    /**
     * A search as the host reads it from a request: q, searchtype (simple or adv), type, filter
     * (repeatable; "any:" or "none:" before terms joined by '|'), start, end, facets, sortby,
     * templates, mode, and the search tag's attributes as attr.name.
     */
    public static final class Parameters {
        private final Map<String, List<String>> values;

        public Parameters(Map<String, List<String>> values) {
            this.values = values;
        }

        public String get(String name) {
            List<String> all = getAll(name);
            return all.isEmpty() ? null : all.get(0);
        }

        public List<String> getAll(String name) {
            return values.getOrDefault(name, List.of());
        }

        public Set<String> getNames() {
            return values.keySet();
        }

        public RequestedMode getRequestedMode() {
            return get("mode") == null ? null : ObjectsUtil.enumFromString(RequestedMode.class, get("mode"), RequestedMode.NORMAL);
        }
    }

    public record Boosts(double projectCurrent, double projectFavorite, double userFollow, double selfGoalOwner, double selfGoalMember, double selfTaskAssignee) {}

    public record DefaultSuggestionBooster(Map<Project, Double> projectBoosts, Map<User, Double> followedAuthorBoosts) {
        public boolean isEmpty() {
            return projectBoosts.isEmpty() && followedAuthorBoosts.isEmpty();
        }
    }

    /** The search tag's attributes. */
    public static final class Attributes {
        private final Map<String, String> values;

        public Attributes(Map<String, String> values) {
            this.values = values;
        }

        String get(String name) {
            return values.get(name);
        }

        /** Each comma-separated, non-blank part of the attribute's value. */
        public void foreachSplitValue(String name, Consumer<String> action) {
            if (values.get(name) != null) Arrays.stream(values.get(name).split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(action);
        }
    }

    /** The query's properties as templates read them. */
    public abstract static class SearchQueryGetProperty implements GetProperty {
        private final SearchQuery<?, ?> query;

        protected SearchQueryGetProperty(SearchQuery<?, ?> query) {
            this.query = query;
        }

        protected abstract String getCustomProperty(String name);

        @Override
        public String getProperty(String name) {
            return "query".equals(name) ? query.getQuery() : getCustomProperty(name);
        }
    }

    protected final Context context;
    protected final ActualMode mode;
    protected String query;
    private String searchType = "simple";
    protected String types;
    protected String facets;
    protected final List<SearchFilter> filters = new ArrayList<>();
    protected Date start;
    protected Date end;
    protected String sortby;
    protected Attributes attributes;
    private boolean includeTemplates;

    protected SearchQuery(Context context, ActualMode mode) {
        this.context = context;
        this.mode = mode;
    }

    public abstract SearchEngine getEngine();

    public abstract AbstractQueryResult<Q, ?, D> run(CJournalRequest jrequest);

    public abstract Q createQuery(CJournalRequest jrequest);

    protected abstract void addStatusFilter(Q query, Status status, boolean include);

    /** The engine's sort for the host's sortby (newest, oldest, rank, or the engine's own). */
    protected abstract String translateSortBy(String sortby);

    public void setQuery(String query) {
        this.query = query;
    }

    public final String getQuery() {
        return query;
    }

    public final void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public final boolean isAdvancedQuery() {
        return "adv".equals(searchType);
    }

    public final void setTypes(String types) {
        this.types = types;
    }

    public final void setFacets(String facets) {
        this.facets = facets;
    }

    public final void setDateRange(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public final void setSortBy(String sortby) {
        this.sortby = translateSortBy(sortby);
    }

    public final void setAttributes(Attributes attributes) {
        this.attributes = attributes;
    }

    public final void setIncludeTemplates(boolean includeTemplates) {
        this.includeTemplates = includeTemplates;
    }

    /** The filters replaced by {@code filter}, or none when it is blank. */
    public final void setFilter(String filter) {
        filters.clear();
        if (filter != null && !filter.isBlank()) addFilter(filter);
    }

    public final void addFilter(String filter) {
        SearchFilter.Type type = SearchFilter.Type.ALL;
        for (SearchFilter.Type t : List.of(SearchFilter.Type.ANY, SearchFilter.Type.NONE)) {
            if (filter.startsWith(t.name().toLowerCase() + ":")) {
                type = t;
                filter = filter.substring(t.name().length() + 1);
            }
        }
        filters.add(new SearchFilter(type, Arrays.stream(filter.split("\\|")).map(SearchFilterTerm::new).toList()));
    }

    protected final boolean isInternal() {
        return mode == ActualMode.INTERNAL;
    }

    protected final boolean includeTemplates() {
        return includeTemplates;
    }

    protected final void checkCreateQueryX() {
        if (query == null) throw new MessageException("There is no search text.");
    }

    protected final List<String> getQueryTerms() {
        List<String> ret = new ArrayList<>();
        NativeTypeConversion.string2list(query.replace(',', ' '), ret);
        return ret;
    }

    /** {@code field:value}, the value quoted when it holds more than letters, digits, '.', '_' and '-'. */
    public static String getFilter(String field, Object value) {
        String text = String.valueOf(value);
        return field + ':' + (text.matches("[\\w.-]+") ? text : '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"');
    }

    protected final Function<String, String> getFilterProvider(String field) {
        return value -> getFilter(field, value);
    }

    /** The facets asked for, else type and project. */
    protected final Set<String> getRequestedFacetNames() {
        List<String> names = new ArrayList<>();
        NativeTypeConversion.string2list(facets == null ? "type,p" : facets, names);
        return new LinkedHashSet<>(names);
    }

    protected static String getQueryConjunction(Iterator<String> terms) {
        return join(terms, " AND ");
    }

    protected static String getQueryDisjunction(Iterator<String> terms) {
        return join(terms, " OR ");
    }

    private static String join(Iterator<String> terms, String operator) {
        List<String> all = new ArrayList<>();
        terms.forEachRemaining(term -> { if (term != null && !term.isBlank()) all.add(term); });
        if (all.isEmpty()) return null;
        return all.size() == 1 ? all.get(0) : "(" + StringUtil.join(all, operator) + ")";
    }

    /** The creationdate range, open where a date is null; null when both are. */
    protected static String createDateRangeFilterEncoding(Date start, Date end) {
        if (start == null && end == null) return null;
        return "creationdate:[" + (start == null ? "*" : start.toInstant()) + " TO " + (end == null ? "*" : end.toInstant()) + "]";
    }

    /** The projects the user may access. */
    protected final String getAccessFilterQuery() {
        return "p:(" + StringUtil.join(Journal.get().getProjects().stream().map(Project::getId).iterator(), " OR ") + ")";
    }

    /** What the user may read there: all but others' private documents. */
    protected final String getReadFilterQuery() {
        return "(*:* -_private_b:true) OR authorid:" + context.getUser().getId();
    }

    /** Deleted documents are left out. */
    protected final void addStatusFilters(Q query) {
        addStatusFilter(query, Status.DELETED, false);
    }

    protected final boolean hasNonEmptyAttributeValue(String name) {
        return attributes != null && attributes.get(name) != null && !attributes.get(name).isBlank();
    }

    protected final boolean attr2boolean(String name) {
        return hasNonEmptyAttributeValue(name) && Boolean.parseBoolean(attributes.get(name).trim());
    }

    /** The request's project is boosted as the current one. */
    protected final DefaultSuggestionBooster getSuggestionBooster(CJournalRequest jrequest, Boosts boosts) {
        Project current = jrequest == null ? null : jrequest.getProject();
        return new DefaultSuggestionBooster(current == null ? Map.of() : Map.of(current, boosts.projectCurrent()), Map.of());
    }

    /** 0 relevance, 1 newest first, 2 oldest first. */
    protected final int getSdkSortOrder() {
        if (sortby == null || sortby.length() < 2 || !sortby.endsWith("creationdate")) return 0;
        return sortby.startsWith("-") ? 1 : 2;
    }
}
