// Stand-in for the host server's SDK: a document's id in the document tracker ("project.type.id").
package com.bralatix.sdk.search;

public record TrackedDocumentId(String id) {
    public static TrackedDocumentId createInstance(String id) {
        return new TrackedDocumentId(id);
    }

    public static TrackedDocumentId createInstanceFromSearchEngineResultData(String documentId, String type, int projectId) {
        return new TrackedDocumentId(projectId + "." + type + "." + documentId);
    }
}
