// Stand-in for the host server's SDK: the status of a journal document.
package com.bralatix.sdk;

public enum Status {
    PUBLISHED('p'), DELETED('x');

    private final char c;

    Status(char c) {
        this.c = c;
    }

    public char getChar() {
        return c;
    }
}
