// Stand-in for the host server's SDK: one term of a search filter, in the engine's query syntax.
package com.bralatix.sdk.search;

public record SearchFilterTerm(String encoding) {
    public String getEncoding() {
        return encoding;
    }
}
