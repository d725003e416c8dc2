// Stand-in for the host server's SDK: the length of search snippets.
package com.bralatix.sdk.util;

public enum SnippetSize {
    MEDIUM(200);

    private final int maxResultLength;

    SnippetSize(int maxResultLength) {
        this.maxResultLength = maxResultLength;
    }

    public int getMaxResultLength() {
        return maxResultLength;
    }
}
