// Stand-in for the host server's SDK: text transformations.
package com.bralatix.sdk.util;

import org.apache.commons.lang3.StringEscapeUtils;

public interface Transformer {
    String transform(String text);

    /** HTML to its text: block ends become line breaks, tags are dropped, entities decoded. */
    static Transformer htmlToTextOnly() {
        return html -> StringEscapeUtils.unescapeHtml4(html
                .replaceAll("(?is)<(script|style)\\b.*?</\\1>", "")
                .replaceAll("(?i)<(br|/p|/div|/h\\d|/li|/tr|/pre|/title)\\b[^>]*>", "\n")
                .replaceAll("<[^>]*>", ""));
    }
}
