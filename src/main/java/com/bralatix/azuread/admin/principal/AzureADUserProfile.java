package com.bralatix.azuread.admin.principal;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.User;
import com.microsoft.graph.requests.UserRequest;
import com.bralatix.azuread.admin.AzureADLookupOptions;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.admin.ExternalUserProfile;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalEncodingParts;
import com.bralatix.sdk.admin.PrincipalMetadataCollection;
import com.bralatix.sdk.admin.StandardPrincipalMetadataCollectionType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.sdk.admin.DefaultPrincipalMetadataCollection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.admin.DefaultPrincipalEncodingParts;
import tsi.sdk.admin.principal.Principal_;

/**
 * The Azure AD version of the cacheable Traction profile for a user.
 */
public final class AzureADUserProfile extends AzureADPrincipalProfile implements ExternalUserProfile {

	// Graph user fields that we are interested in capturing
	public static final String GRAPH_FIELD_NAME_PRIMARY_EMAIL_ADDRESS = "mail";
	public static final String GRAPH_FIELD_NAME_OTHER_EMAIL_ADDRESSES = "otherMails";
	public static final String GRAPH_FIELD_NAME_PREFERRED_LANGUAGE = "preferredLanguage";
	public static final String GRAPH_FIELD_NAME_USER_PRINCIPAL_NAME = "userPrincipalName";
	public static final String GRAPH_FIELD_NAME_SAM_ACCOUNT_NAME = "sAMAccountName";
	public static final String GRAPH_FIELD_NAME_ON_PREMISES_SAM_ACCOUNT_NAME = "onPremisesSamAccountName";
	public static final String GRAPH_FIELD_NAME_STREET_ADDRESS = "streetAddress";
	public static final String GRAPH_FIELD_NAME_CITY = "city";
	public static final String GRAPH_FIELD_NAME_STATE = "state";
	public static final String GRAPH_FIELD_NAME_COUNTRY = "country";
	public static final String GRAPH_FIELD_NAME_POSTAL_CODE = "postalCode";
	public static final String GRAPH_FIELD_NAME_MOBILE_PHONE = "mobilePhone";
	public static final String GRAPH_FIELD_NAME_BUSINESS_PHONES = "businessPhones";
	public static final String GRAPH_FIELD_NAME_FAX_NUMBER = "faxNumber";
	public static final String GRAPH_FIELD_NAME_LAST_NAME = "surname";
	public static final String GRAPH_FIELD_NAME_FIRST_NAME = "givenName";
	public static final String GRAPH_FIELD_NAME_COMPANY_NAME = "companyName";
	public static final String GRAPH_FIELD_NAME_DEPARTMENT = "department";
	public static final String GRAPH_FIELD_NAME_OFFICE_LOCATION = "officeLocation";
	public static final String GRAPH_FIELD_NAME_JOB_TITLE = "jobTitle";
	public static final String GRAPH_FIELD_NAME_USER_TYPE = "userType";
	public static final String USER_DIRECTORY_PROP_NAME_USER_PROFILE_FIELDS = "azuread_user_profile_fields";
	public static final String USER_TYPE_NAME = "#microsoft.graph.user";

	/**
	 * @param principal - non-null
	 */
	public static final AzureADUserProfile getInstance(AzureADUserPrincipal principal) {
		AzureADUserProfile profile = getInstanceOrPlaceholder(principal);
		// An empty placeholder means nothing is cached yet, so the per-request thread-local cache
		// is tried by encoding. If that also misses, the empty placeholder is returned as is.
		if (profile.getAllDetails().isEmpty()) {
			AzureADUserProfile fromRequest = getInstanceForRequest(principal.getEncoding());
			if (fromRequest != null) {
				return fromRequest;
			}
		}
		return profile;
	}

	/**
	 * Used internally when we only want to return a non-null result if it is cached.
	 * <p>
	 * If there isn't a cached version of the instance, then we will have a
	 * placeholder instance that isn't loaded.
	 */
	public static final AzureADUserProfile getInstanceOrPlaceholder(AzureADUserPrincipal principal) {
		return getInstanceOrPlaceholder(principal, AzureADUserProfile.class, AzureADUserProfile::new);
	}

	/**
	 * @param principal - non-null
	 */
	public static final AzureADUserProfile getOrLoadInstance(AzureADUserPrincipal principal) {
		Objects.requireNonNull(principal, "AzureADPrincipal");
		// Directories not marked for use take the testing path, whose instances are not saved in
		// the tracker.
		if (principal.getType().getUserDirectory().isForUse()) {
			return getOrLoadInstanceNormal(principal, null);
		}
		return getOrLoadInstanceForTesting(principal);
	}

	public static final AzureADUserProfile getInstanceForRequest(AzureADType type, User user) {
		return Principal_.getThreadLocalCachedValue(getCacheKey(type.getUserPrincipalEncoding(user)), AzureADUserProfile.class);
	}

	public static final AzureADUserProfile getInstanceForRequest(String encoding) {
		return Principal_.getThreadLocalCachedValue(getCacheKey(encoding), AzureADUserProfile.class);
	}

	public static final AzureADUserProfile getOrLoadInstanceForRequest(AzureADType type, User user) {
		return Principal_.getOrLoadThreadLocalCachedValue(
				getCacheKey(type.getUserPrincipalEncoding(user)),
				AzureADUserProfile.class,
				() -> createInstance(type, user, false));
	}

	/**
	 * Creates a new AzureADUserProfile for the given object without persisting it in
	 * the tracker. This is only suitable for use for test objects
	 * provided by the "fake" directory.
	 * <p>
	 * In the case of an IOException the error is logged and rethrown unchecked, so the
	 * caller can make an error instance.
	 * <p>
	 * <strong>This should generally just be used by test code.</strong> Avoiding
	 * persistence improves performance since the result may be immediately
	 * discarded.
	 *
	 * @param principal - non-null
	 */
	private static final AzureADUserProfile createInstanceForTesting(AzureADUserPrincipal principal) {
		try {
			return createInstanceFromDirectoryObject(principal, false);
		} catch (IOException error) {
			Debug.logError(error, "Failed to create an " + AzureADUserProfile.class.getSimpleName() + " for " +
					principal);
			throw new UncheckedIOException(error);
		}
	}

	/**
	 * Refreshes the profile in the given tracker as required.
	 *
	 * @param principal    - for which to attempt a refresh
	 * @param forceRefresh - if true then the refresh will be attempted even if it
	 *                     is not required according to the usual logic
	 * @return true if an attempt was made to refresh the profile, false if a
	 *         refresh check wasn't performed. A successful or unsuccessful refresh
	 *         will still return true as long as it was performed; an error will
	 *         not be thrown in these cases
	 * @throws IOException if the attempted refresh fails unexpectedly
	 */
	public static final boolean refresh(AzureADUserPrincipal principal, boolean forceRefresh) throws IOException {
		Objects.requireNonNull(principal, "AzureADPrincipal");
		// Fake-directory principals are never refreshed. A forced refresh is an error, while an
		// unforced one just reports that no check was done.
		if (!principal.getType().getUserDirectory().isForUse()) {
			if (forceRefresh) {
				throw new MessageException("Can't force refresh of profile for " +
						principal.getDisplayName() + " since it is a test object.");
			}
			return false;
		}
		if (forceRefresh) {
			// Passing "now" as the requested freshness asks for a reload of any collection last
			// updated before this call.
			AzureADUserProfile result = getOrLoadInstanceNormal(principal, new Date());
			// Load failures are returned as an error instance rather than thrown (see
			// getOrLoadInstanceNormal), so the result has to be checked here.
			result.checkFailedToLoadX();
			return true;
		}
		// Without force, true is returned only when the usual staleness check caused a reload.
		AzureADUserProfile newOrRefreshed = getNewOrRefreshedInstanceNormalOnly(principal);
		if (newOrRefreshed == null) {
			return false;
		}
		return true;
	}

	/**
	 * Used internally by the SDK to create a new AzureADUserProfile for the given
	 * information in an efficient manner that avoids re-retrieving the
	 * information.
	 * 
	 * @param type          - of the directory to which the user information
	 *                      belongs
	 * @param userObject    - the directory information for the corresponding user
	 *                      principal
	 * @param saveInTracker - if the new instance should be saved in the external
	 *                      profile tracker
	 */
	public static final AzureADUserProfile createInstance(AzureADType type, User userObject, boolean saveInTracker) {
		// A single timestamp becomes the collection's lastUpdated, which later staleness checks
		// compare against.
		PrincipalMetadataCollection details = createMetadataCollection(type, userObject, new Date());
		if (saveInTracker) {
			save(details);
		}
		return new AzureADUserProfile(details);
	}

	/**
	 * Returns a set of all of the Azure AD fields needed to load a user profile. 
	 * This can be used when loading a user from the graph service with a $select expression.
	 * 
	 * @param directoryConfiguration - the user directory configuration
	 */
	public static final Set<String> getSelectUserFieldsForProfileData(GetProperty directoryConfiguration) {
		// ImmutableSet drops repeats, so a configured field that is also always needed is selected
		// once. Insertion order is kept.
		ImmutableSet.Builder<String> fields = ImmutableSet.builder();
		// always need these
		fields.add(GRAPH_FIELD_NAME_OBJECT_ID, //
				GRAPH_FIELD_NAME_DISPLAY_NAME, //
				GRAPH_FIELD_NAME_PRIMARY_EMAIL_ADDRESS, //
				GRAPH_FIELD_NAME_PREFERRED_LANGUAGE, //
				GRAPH_FIELD_NAME_USER_PRINCIPAL_NAME);

		// other fields captured in the profile that we retrieve
		fields.addAll(SimpleProperties.loadSet(directoryConfiguration, USER_DIRECTORY_PROP_NAME_USER_PROFILE_FIELDS));

		// add extra SAM account name fields depending if we use them in user lookup
		if (AzureADLookupOptions.userLookupIncludeSAMAccountName(directoryConfiguration)) {
			fields.add(GRAPH_FIELD_NAME_SAM_ACCOUNT_NAME);
		}
		if (AzureADLookupOptions.userLookupIncludeOnPremisesSamAccountName(directoryConfiguration)) {
			fields.add(AzureADUserProfile.GRAPH_FIELD_NAME_ON_PREMISES_SAM_ACCOUNT_NAME);
		}

		return fields.build();
	}

	/**
	 * Creates a new or refreshed instance of {@link AzureADUserProfile} for the
	 * given user principal if the stored details need to be loaded or reloaded,
	 * saving it in the tracker, without using thread local caching or any testing
	 * logic.
	 * 
	 * @param principal - non-null
	 * @return the new instance, or null if no new or refreshed instance needed to
	 *         be created
	 * @throws IOException
	 */
	private static final AzureADUserProfile getNewOrRefreshedInstanceNormalOnly(AzureADUserPrincipal principal)
			throws IOException {
		PrincipalEncodingParts encodingParts = principal.getEncodingParts();
		PrincipalMetadataCollection details = loadMetadataCollection(encodingParts);
		// A null freshness means only the usual staleness rules decide whether to reload.
		if (shouldLoadOrReload(principal.getAzureADType(), details, null)) {
			return createInstanceFromDirectoryObject(principal, true);
		}
		return null;
	}

	/**
	 * Used for the cases where we're using the fake directory for testing and the
	 * metadata collection represents an external map object. This passes through to
	 * the basic implementation of getOrLoadInstance but passes in a custom factory
	 * based on the testing logic.
	 *
	 * @param principal - non-null
	 */
	private static final AzureADUserProfile getOrLoadInstanceForTesting(AzureADUserPrincipal principal) {
		try {
			return getOrLoadInstanceForTesting(principal.getEncoding(), AzureADUserProfile.class,
					() -> createInstanceForTesting(principal));
		} catch (IOException error) {
			// Testing errors produce an error instance that is not saved in the tracker.
			return createErrorInstance(principal, error, false);
		}
	}

	/**
	 * Returns the profile's instance if it has already been loaded for the
	 * principal, or loads the instance. This may throw an exception if there is an
	 * error while loading the instance for the first time, or refreshing an
	 * outdated instance.
	 * 
	 * @param principal          - non-null
	 * @param requestedFreshness - if not null then the profile will be attempted to
	 *                           be loaded or refreshed if the metadata collection
	 *                           for the principal was last refreshed prior to this
	 *                           time (it may not actually be attempted; a refresh
	 *                           should've already happened to meet the request)
	 */
	private static final AzureADUserProfile getOrLoadInstanceNormal(AzureADUserPrincipal principal,
			Date requestedFreshness) {
		// Load failures come back as instances, not exceptions. With no cached details, an
		// error-only instance is created and saved. With cached details, the cached data is kept
		// and the error is added, so stale but usable details stay visible.
		return getOrLoadInstanceNormal(//
				principal, //
				requestedFreshness, //
				() -> {
					try {
						return createInstanceFromDirectoryObject(principal, true);
					} catch (IOException error) {
						// rethrown unchecked so the original IOException reaches the caller
						throw rethrowUnchecked(error);
					}
				}, //
				error -> createErrorInstance(principal, error, true), //
				(cached, error) -> createErrorAndCachedInstance(principal, cached, error), //
				AzureADUserProfile::new);
	}

	/**
	 * Used when we fail to load the user from AD and want to create an instance
	 * that consists of just an error message and no cached data. This makes sure
	 * that we have a profile for the user that can provide something on failure
	 * rather than just failing.
	 *
	 * @param principal    - non-null
	 * @param fatalError   - the error that prevented loading the principal
	 *                       (non-null)
	 * @param saveInTracker - whether the newly created instance should be saved in
	 *                       the tracker or not
	 */
	private static final AzureADUserProfile createErrorInstance(AzureADUserPrincipal principal, IOException fatalError,
			boolean saveInTracker) {
		PrincipalMetadataCollection details = createErrorMetadataCollection(principal, fatalError);
		AzureADUserProfile instance = new AzureADUserProfile(details, fatalError);
		if (saveInTracker) {
			save(details);
		}
		return instance;
	}

	/**
	 * When an IOException is thrown while refreshing an existing profile with a
	 * cached collection of details, we want to reuse the cached data and just add
	 * the error information.
	 * 
	 * @param principal    - that we were trying to create an instance for (non-null)
	 * @param cachedDetails - the cached details (non-null)
	 * @param fatalError   - the exception thrown during the attempted refresh
	 */
	private static final AzureADUserProfile createErrorAndCachedInstance(AzureADUserPrincipal principal,
			PrincipalMetadataCollection cachedDetails, IOException fatalError) {
		PrincipalMetadataCollection details = createCopyOfCollectionWithError(cachedDetails, fatalError);
		AzureADUserProfile instance = new AzureADUserProfile(details, fatalError);
		// Always saved, unlike createErrorInstance, so the recorded error replaces the tracker
		// entry that holds the cached details.
		save(details);
		return instance;
	}

	/**
	 * @param principal    - non-null
	 * @param saveInTracker - whether the collection should be saved in the tracker
	 * @return the new instance
	 * @throws IOException
	 */
	private static final AzureADUserProfile createInstanceFromDirectoryObject(AzureADUserPrincipal principal,
			boolean saveInTracker) throws IOException {
		return createInstance(principal.getAzureADType(), getDirectoryObject(principal), saveInTracker);
	}

	/**
	 * @param principal - non-null
	 * @return the full Azure AD directory object for the given principal
	 * @throws IOException
	 */
	private static final User getDirectoryObject(AzureADUserPrincipal principal) throws IOException {
		UserRequest request = principal.getAzureADType().createUserRequest(principal.getId());
		// try-with-resources stops the retrieval timer whether get() returns or throws.
		try (Resource runningTimer = principal.startRetrievalTimer(Meter.extIdentityRetrieveDetails)) {
			return request.get();
		} catch (ClientException clientError) {
			throw new IOException("Failed to retrieve profile details for " + principal, clientError);
		}
	}

	/**
	 * Reads the Graph user object and creates a new
	 * PrincipalMetadataCollection with the given relevant user profile fields,
	 * which has its lastUpdated field set to the provided timestamp.
	 *
	 * @param type       - of the Azure AD directory from which the directory object
	 *                   comes (non-null)
	 * @param userObject - non-null
	 * @param now        - is the timestamp value to use for the new collection
	 */
	private static final PrincipalMetadataCollection createMetadataCollection(AzureADType type, User userObject, Date now) {
		Objects.requireNonNull(type, "Azure AD type");
		Objects.requireNonNull(userObject, "DirectoryObject");

		// Get the properties from the directory object
		ImmutableMap.Builder<String, String> properties = ImmutableMap.builder();
		// Null Graph fields are left out rather than stored, so the getters return null for fields
		// that are absent or were not selected.
		if (userObject.displayName != null) {
			properties.put(GRAPH_FIELD_NAME_DISPLAY_NAME, userObject.displayName);
		}
		if (userObject.givenName != null) {
			properties.put(GRAPH_FIELD_NAME_FIRST_NAME, userObject.givenName);
		}
		if (userObject.surname != null) {
			properties.put(GRAPH_FIELD_NAME_LAST_NAME, userObject.surname);
		}
		if (userObject.mail != null) {
			properties.put(GRAPH_FIELD_NAME_PRIMARY_EMAIL_ADDRESS, userObject.mail);
		}
		if (userObject.otherMails != null && !userObject.otherMails.isEmpty()) {
			int i = 0;
			for (String otherMail : userObject.otherMails) {
				// Each extra address gets its own key with a zero-based index appended, e.g. two
				// other addresses are stored as "otherMails0" and "otherMails1". The indexes keep
				// the keys unique, so ImmutableMap.Builder.build() never sees duplicates.
				properties.put(GRAPH_FIELD_NAME_OTHER_EMAIL_ADDRESSES + i, otherMail);
				i++;
			}
		}
		if (userObject.mobilePhone != null) {
			properties.put(GRAPH_FIELD_NAME_MOBILE_PHONE, userObject.mobilePhone);
		}
		if (userObject.businessPhones != null && !userObject.businessPhones.isEmpty()) {
			int i = 0;
			for (String businessPhone : userObject.businessPhones) {
				// Stored as "businessPhones0", "businessPhones1", and so on. Only index 0 has an
				// internal equivalent (see getUserProfileDetailsPropertyName).
				properties.put(GRAPH_FIELD_NAME_BUSINESS_PHONES + i, businessPhone);
				i++;
			}
		}
		if (userObject.jobTitle != null) {
			properties.put(GRAPH_FIELD_NAME_JOB_TITLE, userObject.jobTitle);
		}
		if (userObject.companyName != null) {
			properties.put(GRAPH_FIELD_NAME_COMPANY_NAME, userObject.companyName);
		}
		if (userObject.department != null) {
			properties.put(GRAPH_FIELD_NAME_DEPARTMENT, userObject.department);
		}
		if (userObject.officeLocation != null) {
			properties.put(GRAPH_FIELD_NAME_OFFICE_LOCATION, userObject.officeLocation);
		}
		if (userObject.streetAddress != null) {
			properties.put(GRAPH_FIELD_NAME_STREET_ADDRESS, userObject.streetAddress);
		}
		if (userObject.city != null) {
			properties.put(GRAPH_FIELD_NAME_CITY, userObject.city);
		}
		if (userObject.state != null) {
			properties.put(GRAPH_FIELD_NAME_STATE, userObject.state);
		}
		if (userObject.country != null) {
			properties.put(GRAPH_FIELD_NAME_COUNTRY, userObject.country);
		}
		if (userObject.postalCode != null) {
			properties.put(GRAPH_FIELD_NAME_POSTAL_CODE, userObject.postalCode);
		}
		if (userObject.preferredLanguage != null) {
			properties.put(GRAPH_FIELD_NAME_PREFERRED_LANGUAGE, userObject.preferredLanguage);
		}
		if (userObject.userPrincipalName != null) {
			properties.put(GRAPH_FIELD_NAME_USER_PRINCIPAL_NAME, userObject.userPrincipalName);
		}
		if (userObject.userType != null) {
			properties.put(GRAPH_FIELD_NAME_USER_TYPE, userObject.userType);
		}
		if (userObject.onPremisesSamAccountName != null) {
			properties.put(GRAPH_FIELD_NAME_ON_PREMISES_SAM_ACCOUNT_NAME, userObject.onPremisesSamAccountName);
		}
		// The collection is keyed by directory name, USER type and the Graph id, so userObject.id
		// must be set.
		return DefaultPrincipalMetadataCollection.createInstance( //
				DefaultPrincipalEncodingParts.forParts(
						type.getName(), //
						Principal.StandardObjectType.USER, //
						userObject.id), // the external ID of the user
				StandardPrincipalMetadataCollectionType.DETAILS, //
				properties.build(), //
				now);
	}

	// Constructor //

	/**
	 * @param details - non-null
	 */
	private AzureADUserProfile(PrincipalMetadataCollection details) {
		// A null error marks a successful load.
		this(details, null);
	}

	/**
	 * @param details    - non-null
	 * @param fatalError - the error that prevented creation of the profile, null
	 *                   for success
	 */
	private AzureADUserProfile(PrincipalMetadataCollection details, IOException fatalError) {
		super(details, fatalError);
	}

	/**
	 * Convenience method for mapping Azure AD property names to the internal Traction
	 * profile details values. This is so that we can use common accessors
	 * to get the property when it is needed and order the display of the property
	 * in the UI.
	 *
	 * @param propertyName - an azure ad directory object property name
	 * @return null if the property doesn't currently have an internal equivalent
	 */
	public static final String getUserProfileDetailsPropertyName(String propertyName) {
		// A null name becomes "", which matches no case, so null in gives null out.
		return switch (StringUtils.defaultString(propertyName)) {
		// Azure AD user properties
		case GRAPH_FIELD_NAME_NAME, GRAPH_FIELD_NAME_DISPLAY_NAME ->
			"longname";
		case GRAPH_FIELD_NAME_FIRST_NAME ->
			"firstname";
		case GRAPH_FIELD_NAME_LAST_NAME ->
			"lastname";
		case GRAPH_FIELD_NAME_JOB_TITLE ->
			"jobtitle";
		case GRAPH_FIELD_NAME_COMPANY_NAME ->
			"org_name";
		case GRAPH_FIELD_NAME_DEPARTMENT ->
			"org_department";
		case GRAPH_FIELD_NAME_OFFICE_LOCATION ->
			"org_office";
		// Only the first business phone maps to "phone"; "businessPhones1" and later fall through
		// to null.
		case GRAPH_FIELD_NAME_BUSINESS_PHONES + "0" ->
			"phone";
		case GRAPH_FIELD_NAME_MOBILE_PHONE ->
			"mobile";
		case GRAPH_FIELD_NAME_STREET_ADDRESS ->
			"org_address";
		case GRAPH_FIELD_NAME_CITY ->
			"org_city";
		case GRAPH_FIELD_NAME_STATE ->
			"org_state";
		case GRAPH_FIELD_NAME_COUNTRY ->
			"org_country";
		case GRAPH_FIELD_NAME_POSTAL_CODE ->
			"org_postalcode";
		default -> null;
		};
	}

	/**
	 * @return the last updated timestamp of the metadata collection
	 */
	@Override
	public final Date getLastRefreshed() {
		// don't need to synchronize this as we aren't retrieving multiple separate
		// fields
		return metadataCollection.getLastUpdated();
	}

	/**
	 * @return the first name property, or null
	 */
	@Override
	public final String getFirstName() {
		return metadataCollection.asGetProperty().getProperty(GRAPH_FIELD_NAME_FIRST_NAME);
	}

	/**
	 * @return the last name property, or null
	 */
	@Override
	public final String getLastName() {
		return metadataCollection.asGetProperty().getProperty(GRAPH_FIELD_NAME_LAST_NAME);
	}

	@Override
	public final Set<String> getEmailAddresses() {
		Set<String> emailAddresses = new LinkedHashSet<String>();
		GetProperty props = metadataCollection.asGetProperty();
		CollectionsUtil.addIfNotNull(props.getProperty(GRAPH_FIELD_NAME_PRIMARY_EMAIL_ADDRESS), emailAddresses);
		// The LinkedHashSet keeps the primary address first and drops repeats, so an address
		// listed both as mail and in otherMails appears once.
		CollectionsUtil.addFromIterator(getMultipleProperties(GRAPH_FIELD_NAME_OTHER_EMAIL_ADDRESSES), emailAddresses);
		return emailAddresses;
	}

	@Override
	public final String getName() {
		return metadataCollection.asGetProperty().getProperty(GRAPH_FIELD_NAME_USER_PRINCIPAL_NAME);
	}

	/**
	 * @return the user principal name; because there isn't an "id" or
	 *         "alias" field available on an Azure AD DirectoryObject, use the user
	 *         principal name (which is basically the same thing)
	 */
	@Override
	public final String getPreferredUserName() {
		// Returns the same value as getName().
		return metadataCollection.asGetProperty().getProperty(GRAPH_FIELD_NAME_USER_PRINCIPAL_NAME);
	}

	@Override
	public final String getCountry() {
		return metadataCollection.asGetProperty().getProperty(GRAPH_FIELD_NAME_COUNTRY);
	}

	@Override
	public final String getObjectTypeDisplayName() {
		return "User";
	}

	/**
	 * Throws the given exception without requiring it to be declared.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so the cast is unchecked and erased,
		// and the original checked exception is thrown unchanged. The RuntimeException return type
		// exists only so callers can write "throw rethrowUnchecked(e)", which tells the compiler
		// the branch ends; this method never returns normally.
		throw (T) thrown;
	}
}
