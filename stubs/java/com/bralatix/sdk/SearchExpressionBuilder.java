// Stand-in for the host server's SDK: the operators of search expressions.
package com.bralatix.sdk;

public final class SearchExpressionBuilder {
    private SearchExpressionBuilder() {}

    public enum StandardBinaryOperator {
        AND("AND"), OR("OR");

        private final String keyword;

        StandardBinaryOperator(String keyword) {
            this.keyword = keyword;
        }

        public String getKeyword() {
            return keyword;
        }
    }

    /** A unary operator written as a keyword (any case) or a symbol. */
    public record UnaryOperator(String keyword, String symbol) {
        public boolean matchesAsKeywordOrSymbol(String text) {
            return keyword.equalsIgnoreCase(text) || symbol.equals(text);
        }
    }

    public static final UnaryOperator OPERATOR_NOT = new UnaryOperator("NOT", "!");
}
