// Stand-in for the host server's SDK: the length of search snippets.
package com.bralatix.sdk.util;

public enum SnippetSize {
    SHORT(100), MEDIUM(200), LONG(400);

    private final int maxResultLength;

    SnippetSize(int maxResultLength) {
        this.maxResultLength = maxResultLength;
    }

    public int getMaxResultLength() {
        return maxResultLength;
    }
}
