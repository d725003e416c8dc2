// Stand-in for the host server's search SDK: the query helper an engine's own extends.
package core.traction.sdk.search;

import com.bralatix.sdk.search.QueryHelper;

public abstract class DefaultQueryHelper implements QueryHelper {
    public abstract boolean isKeywordOrSymbol(String text);

    public abstract boolean containsSpecialCharacters(String queryText);

    public abstract String getEscapedText(String queryText);

    /** A keyword is quoted, special characters escaped. */
    @Override
    public String getSafeLiteralQueryText(String text) {
        if (isKeywordOrSymbol(text)) return '"' + text + '"';
        return containsSpecialCharacters(text) ? getEscapedText(text) : text;
    }

    @Override
    public String createLiteralFieldScopedQueryTerm(String field, String value) {
        return field + ':' + getEscapedText(value);
    }
}
