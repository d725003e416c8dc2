// Stand-in for the host server's SDK: output formats of text.
package com.bralatix.sdk.util;

import org.apache.commons.lang3.StringEscapeUtils;

public enum TextFormat {
    /** Plain text, escaped for HTML. */
    TEXT_ONLY_FOR_HTML;

    public String getFormattedOutput(String text) {
        return StringEscapeUtils.escapeHtml4(text);
    }
}
