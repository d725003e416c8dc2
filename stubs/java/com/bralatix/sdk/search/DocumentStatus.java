// Stand-in for the host server's SDK: a tracked document's state in the search index.
package com.bralatix.sdk.search;

public enum DocumentStatus {
    PENDING, INDEXED, ERROR
}
