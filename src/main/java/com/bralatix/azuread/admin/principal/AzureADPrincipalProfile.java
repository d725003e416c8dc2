/*
 * Base for the stored profile details of a Graph-backed principal, held as a DETAILS metadata
 * collection and read by property names that match Graph fields. Its static helpers decide when
 * stored details are stale, load them from the shared metadata tracker, build collections carrying
 * an error message, and choose in getOrLoadInstanceNormal between stored details, a fresh
 * retrieval and an error instance. When the user directory is not for use, the tracker is
 * bypassed: getInstanceOrPlaceholder reads a thread-local cache, and getOrLoadInstanceNormal
 * always retrieves.
 */
package com.bralatix.azuread.admin.principal;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.admin.AbstractPrincipalMetadataCollectionBackedObject;
import com.bralatix.sdk.admin.PrincipalEncodingParts;
import com.bralatix.sdk.admin.PrincipalMetadataCollection;
import com.bralatix.sdk.admin.PrincipalMetadataTracker;
import com.bralatix.sdk.admin.StandardPrincipalMetadataCollectionType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.sdk.admin.DefaultPrincipalMetadataCollection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.io.function.IOSupplier;

import tsi.sdk.admin.principal.Principal_;

public abstract class AzureADPrincipalProfile extends AbstractPrincipalMetadataCollectionBackedObject {
	
	public static final String GRAPH_FIELD_NAME_CONTEXT = "@odata.context";
	public static final String GRAPH_FIELD_NAME_TYPE = "@odata.type";
	public static final String GRAPH_FIELD_NAME_OBJECT_ID = "id";
	public static final String GRAPH_FIELD_NAME_NAME = "name";
	public static final String GRAPH_FIELD_NAME_DISPLAY_NAME = "displayName";
	public static final String GRAPH_FIELD_NAME_DESCRIPTION = "description";
	public static final String PROP_NAME_ERROR_MESSAGE = "errorMessage";
	public static final String GRAPH_FIELD_SECURITY_ENABLED = "securityEnabled";
	
	public static final boolean shouldLoadOrReload(AzureADType type, PrincipalMetadataCollection details, Date requestedFreshness) {
		// If the directory is not for use, stored details are never relied on, so every call asks
		// for a retrieval.
		if (type.getUserDirectory().isForUse()) {
			return profileDetailsMissingOrExpired(details, requestedFreshness);
		} else {
			return true;
		}
	}
	
	private static final boolean profileDetailsMissingOrExpired(PrincipalMetadataCollection details, Date requestedFreshness) {
		if (details == null)
			return true;
		if (requestedFreshness != null) {
			// Example: freshness requested at 10000 ms against details updated at 7000 ms gives a
			// gap of 3000, which is over 2000, so they reload. Details updated at 8500 ms give a
			// gap of 1500 and are kept, and the check is the same in either direction.
			if (Math.abs(requestedFreshness.getTime() - details.getLastUpdated().getTime()) > 2 * 1000 /* ms */)
				return true;
			else
				return false;
		} else if (details.asGetProperty().hasProperty(PROP_NAME_ERROR_MESSAGE)) {
			// Details holding a stored error expire after 12 hours, 43,200,000 ms, counted from
			// the time the error was written.
			return details.isExpired(12l /* hours */ * 60l /* minutes/hour */ * 60l /* seconds/minute */ * 1000l /* ms/sec */);
		} else if (Principal_.profileDetailsMissingOrExpired(details)) {
			// Only when the shared check flags the details do they get the 24-hour limit of
			// 86,400,000 ms; details it does not flag are treated as fresh.
			return details.isExpired(24l /* hours */ * 60l /* minutes/hour */ * 60l /* seconds/minute */ * 1000l /* ms/sec */);

		} else {
			return false;
		}
	}
	
	public static final <Z extends AzureADPrincipalProfile> Z getInstanceOrPlaceholder(AzureADPrincipal<Z> principal, Class<Z> type, Function<PrincipalMetadataCollection, Z> createInstance) {
		// Outside a for-use directory, the thread-local value under getCacheKey is returned if
		// present, otherwise a profile over an empty DETAILS collection. In a for-use directory, a
		// missing or failed load also yields an empty collection.
		if (!principal.getType().getUserDirectory().isForUse()) {
			Z cached = Principal_.getThreadLocalCachedValue(getCacheKey(principal.getEncoding()), type);
			if (cached == null)
				return createInstance.apply(DefaultPrincipalMetadataCollection.createEmptyInstance(principal.getEncodingParts(), StandardPrincipalMetadataCollectionType.DETAILS));
			else
				return cached;
		}
		try (Resource runningTimer = Meter.extIdentityGetDetails.getTimer().start()) {
			PrincipalEncodingParts encodingParts = principal.getEncodingParts();
			PrincipalMetadataCollection cached = loadMetadataCollection(encodingParts);
			if (cached == null)
				return createInstance.apply(DefaultPrincipalMetadataCollection.createEmptyInstance(encodingParts, StandardPrincipalMetadataCollectionType.DETAILS));
			else
				return createInstance.apply(cached);
		}
	}
	
	public static final PrincipalMetadataCollection loadMetadataCollection(PrincipalEncodingParts encodingParts) {
		try {
			return tracker().load(encodingParts, StandardPrincipalMetadataCollectionType.DETAILS);
		} catch (IOException | RuntimeException e) {
			Debug.logError(e, "There was an unexpected failure attmepting to load the external principal profile details metadata for " + encodingParts.getEncoding() + ".");
			return null;
		}
	}
	
	protected static final String getCacheKey(String principalEncoding) {
		return "_AzureADPrincipalProfile:" + principalEncoding;
	}
	
	protected static final PrincipalMetadataTracker tracker() {
		return Principal_.metadataTracker();
	}

	protected static final void save(PrincipalMetadataCollection details) {
		try {
			tracker().save(details);
		} catch (IOException | RuntimeException e) {
			Debug.logError(e, "There was an unexpected failure attempting to persist the profile details for " + details.getEncodingParts().getEncoding() + ".");
		}
	}
	
	protected static final PrincipalMetadataCollection createErrorMetadataCollection(AzureADPrincipal<?> principal, Exception fatalError) {
		// The error message falls back to the exception's toString when getMessage is null, and
		// the new collection holds only that property.
		return DefaultPrincipalMetadataCollection.createInstance(principal.getEncodingParts(), StandardPrincipalMetadataCollectionType.DETAILS, ImmutableMap.of(PROP_NAME_ERROR_MESSAGE, Objects.toString(fatalError.getMessage(), fatalError.toString())), new Date());
	}
	
	protected static final PrincipalMetadataCollection createCopyOfCollectionWithError(PrincipalMetadataCollection cachedDetails, IOException fatalError) {
		// Keeps the cached properties, adds the error message and stamps the current time, so the
		// 12-hour error expiry starts now.
		return cachedDetails.withUpdates(ImmutableMap.of(PROP_NAME_ERROR_MESSAGE, Objects.toString(fatalError.getMessage(), fatalError.toString())), new Date());
	}
	
	protected static final <Z extends AzureADPrincipalProfile> Z getOrLoadInstanceForTesting(String principalEncoding, Class<Z> type, Supplier<Z> creator) throws IOException {
		try {
			return Principal_.getOrLoadThreadLocalCachedValue(getCacheKey(principalEncoding), type, creator);
		} catch (UncheckedIOException e) {
			// The supplier can only throw unchecked exceptions, so an IOException it wraps is
			// unwrapped and rethrown as checked.
			throw e.getCause();
		}
	}
	
	protected static final <Z extends AzureADPrincipalProfile> Z getOrLoadInstanceNormal(AzureADPrincipal<Z> principal, Date requestedFreshness, IOSupplier<Z> retriever, Function<IOException, Z> errorCreator, BiFunction<PrincipalMetadataCollection, IOException, Z> errorCachedCreator, Function<PrincipalMetadataCollection, Z> cachedCreator) {
		try (Resource runningTimer = Meter.extIdentityGetOrRetrieveDetails.getTimer().start()) {
			PrincipalEncodingParts encodingParts = principal.getEncodingParts();
			PrincipalMetadataCollection cached = loadMetadataCollection(encodingParts);
			// Fresh stored details are wrapped without retrieval; a null collection never reaches
			// cachedCreator, because null always counts as stale.
			if (!shouldLoadOrReload(principal.getAzureADType(), cached, requestedFreshness))
				return cachedCreator.apply(cached);
			else
				try {
					return retriever.get();
				} catch (IOException e) {
					return getErrorInstanceNormal(errorCreator, errorCachedCreator, cached, e);
				} catch (RuntimeException e) {
					// Runtime failures are wrapped so both error creators handle a single
					// exception type.
					return getErrorInstanceNormal(errorCreator, errorCachedCreator, cached, new IOException(e));
				}
		}

	}
	
	private static final <Z extends AzureADPrincipalProfile> Z getErrorInstanceNormal(Function<IOException, Z> errorCreator, BiFunction<PrincipalMetadataCollection, IOException, Z> errorCachedCreator, PrincipalMetadataCollection cached, IOException e) {
		// With nothing stored, the error instance is built from the exception alone; otherwise the
		// stored details are kept alongside the error.
		if (cached == null)
			return errorCreator.apply(e);
		else
			return errorCachedCreator.apply(cached, e);
	}
	
	protected AzureADPrincipalProfile(PrincipalMetadataCollection details, IOException fatalError) {
		super(details, fatalError);
	}
	
	public final String getObjectId() {
		// The object id comes from the principal's encoding, not from a stored Graph field.
		return metadataCollection.getEncodingParts().getId();
	}
	
	public final GetProperty getAllDetails() {
		return metadataCollection.asGetProperty();
	}
	
	public String getDisplayName() {
		return metadataCollection.asGetProperty().getProperty(GRAPH_FIELD_NAME_DISPLAY_NAME);
	}
	
	public String getDescription() {
		return metadataCollection.asGetProperty().getProperty(GRAPH_FIELD_NAME_DESCRIPTION);
	}
	
	public final boolean isSecurityGroup() {
		// Reports false when the securityEnabled property is absent.
		return getAllDetails().getBooleanProperty(GRAPH_FIELD_SECURITY_ENABLED, false);
	}
	
	public abstract String getObjectTypeDisplayName();
	
}
