// Stand-in for the host server's SDK: writes text into an engine's query syntax.
package com.bralatix.sdk.search;

public interface QueryHelper {
    /** {@code text} as a term that matches itself. */
    String getSafeLiteralQueryText(String text);

    /** A term matching {@code value} exactly in {@code field}. */
    String createLiteralFieldScopedQueryTerm(String field, String value);
}
