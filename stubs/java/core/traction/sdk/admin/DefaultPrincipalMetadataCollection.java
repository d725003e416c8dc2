// Stand-in for the host server: an unchangeable principal metadata collection.
package core.traction.sdk.admin;

import com.bralatix.sdk.admin.PrincipalEncodingParts;
import com.bralatix.sdk.admin.PrincipalMetadataCollection;
import com.bralatix.sdk.admin.StandardPrincipalMetadataCollectionType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DefaultPrincipalMetadataCollection implements PrincipalMetadataCollection {
    private final PrincipalEncodingParts encodingParts;
    private final StandardPrincipalMetadataCollectionType type;
    private final Map<String, String> values;
    private final Date lastUpdated;

    private DefaultPrincipalMetadataCollection(PrincipalEncodingParts encodingParts, StandardPrincipalMetadataCollectionType type,
            Map<String, String> values, Date lastUpdated) {
        this.encodingParts = encodingParts;
        this.type = type;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        this.lastUpdated = lastUpdated;
    }

    public static PrincipalMetadataCollection createInstance(PrincipalEncodingParts encodingParts, StandardPrincipalMetadataCollectionType type,
            Map<String, String> values, Date lastUpdated) {
        return new DefaultPrincipalMetadataCollection(encodingParts, type, values, lastUpdated);
    }

    /** An empty collection that was never updated. */
    public static PrincipalMetadataCollection createEmptyInstance(PrincipalEncodingParts encodingParts, StandardPrincipalMetadataCollectionType type) {
        return new DefaultPrincipalMetadataCollection(encodingParts, type, Map.of(), new Date(0));
    }

    @Override
    public PrincipalEncodingParts getEncodingParts() {
        return encodingParts;
    }

    @Override
    public StandardPrincipalMetadataCollectionType getType() {
        return type;
    }

    @Override
    public Date getLastUpdated() {
        return lastUpdated;
    }

    @Override
    public boolean isExpired(long maxAgeMillis) {
        return System.currentTimeMillis() - lastUpdated.getTime() > maxAgeMillis;
    }

    @Override
    public GetProperty asGetProperty() {
        return SimpleProperties.asGetPutProperty(values);
    }

    @Override
    public Map<String, String> asMap() {
        return values;
    }

    @Override
    public PrincipalMetadataCollection withUpdates(Map<String, String> updates, Date lastUpdated) {
        Map<String, String> updated = new LinkedHashMap<>(values);
        updated.putAll(updates);
        return new DefaultPrincipalMetadataCollection(encodingParts, type, updated, lastUpdated);
    }

    @Override
    public PrincipalMetadataCollection withUpdatedDate(Date lastUpdated) {
        return new DefaultPrincipalMetadataCollection(encodingParts, type, values, lastUpdated);
    }
}
