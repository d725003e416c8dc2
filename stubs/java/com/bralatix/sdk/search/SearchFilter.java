// Stand-in for the host server's SDK: a filter of a search: its terms, all, any or none of which must match.
package com.bralatix.sdk.search;

import java.util.List;

public class SearchFilter {
    public enum Type {
        ALL, ANY, NONE
    }

    private final Type type;
    private final List<SearchFilterTerm> terms;

    public SearchFilter(Type type, List<SearchFilterTerm> terms) {
        this.type = type;
        this.terms = List.copyOf(terms);
    }

    public Type getType() {
        return type;
    }

    public List<SearchFilterTerm> getFilterTerms() {
        return terms;
    }
}
