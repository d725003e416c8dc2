// Stand-in for the host server's SDK: common scorers.
package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.Context;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class CommonScoring {
    public static final double STANDARD_SCORING_SCALE = 1.0;

    private CommonScoring() {}

    /**
     * The scorer that keeps a text when each word of {@code query} begins a word of the text (any case):
     * it scores the whole scale then, else 0. A blank query keeps every text.
     */
    public static SearchResultScorer<Object> getOrLoadSimpleFilteringScorer(Context ctx, String query) {
        List<String> terms = words(query);
        return (item, text, scale) -> {
            List<String> textWords = words(text);
            return terms.stream().allMatch(term -> textWords.stream().anyMatch(word -> word.startsWith(term))) ? scale : 0;
        };
    }

    private static List<String> words(String text) {
        return text == null ? List.of()
                : Arrays.stream(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")).filter(w -> !w.isEmpty()).toList();
    }
}
