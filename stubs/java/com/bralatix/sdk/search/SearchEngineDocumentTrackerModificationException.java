// Stand-in for the host server's SDK: the document tracker could not be changed.
package com.bralatix.sdk.search;

public class SearchEngineDocumentTrackerModificationException extends Exception {}
