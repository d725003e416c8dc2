// Stand-in for the host server's SDK: an indexing modifier failed on a document.
package com.bralatix.sdk.search;

public class IndexingModifierException extends Exception {}
