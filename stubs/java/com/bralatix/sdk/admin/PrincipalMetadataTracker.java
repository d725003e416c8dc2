// Stand-in for the host server's SDK: where principal metadata collections are kept (here in memory).
package com.bralatix.sdk.admin;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PrincipalMetadataTracker {
    private final Map<String, PrincipalMetadataCollection> saved = new ConcurrentHashMap<>();

    private static String key(PrincipalEncodingParts encodingParts, StandardPrincipalMetadataCollectionType type) {
        return encodingParts.getEncoding() + "|" + type;
    }

    /** The collection last saved for the principal and type, or null. */
    public PrincipalMetadataCollection load(PrincipalEncodingParts encodingParts, StandardPrincipalMetadataCollectionType type) throws IOException {
        return saved.get(key(encodingParts, type));
    }

    public void save(PrincipalMetadataCollection collection) throws IOException {
        saved.put(key(collection.getEncodingParts(), collection.getType()), collection);
    }

    /** Forgets the collection; true when there was one. */
    public boolean clear(PrincipalEncodingParts encodingParts, StandardPrincipalMetadataCollectionType type) throws IOException {
        return saved.remove(key(encodingParts, type)) != null;
    }
}
