// Stand-in for the host server's SDK: operations over the tracked documents.
package com.bralatix.sdk.search;

public interface DocumentTrackerOperations {
    /** Listens to an operation over the tracked documents; the stand-in's operations report nothing. */
    interface OperationEvents {}
}
