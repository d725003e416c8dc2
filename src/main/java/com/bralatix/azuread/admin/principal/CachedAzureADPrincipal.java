package com.bralatix.azuread.admin.principal;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.IllegalPrincipalUserMappingException;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalCacheFiller;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.cache.CacheKey;
import com.bralatix.sdk.util.cache.CacheableObject;
import com.bralatix.sdk.util.cache.CacheableProfile;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import tsi.cache.CreateInstance;
import tsi.sdk.props.ProfilePictureProperty;

/**
 * An Azure AD principal that (except for the first methods) just forwards calls to another
 * AzureADPrincipal instance referenced with the given encoding.
 */
public final class CachedAzureADPrincipal extends AbstractAzureADPrincipal implements CreateInstance {

	// Constructor //
	
	/**
	 * @param type - associated with the directory the instance of which the 
	 *    cached principal is caching
	 * @param id - the directory-specific identifier for the Azure AD object
	 *    (e.g. ID of a user in Azure AD).
	 * @param objectType - the general type of object being referenced
	 * @param encoding - the Traction encoding for the principal whose methods are delegated
	 */
	public CachedAzureADPrincipal(AzureADType type, String id, Principal.ObjectType objectType, String encoding) {
		super(type, id, objectType, encoding);
	}
		
	/**
	 * Note this is not synchronized.
	 * 
	 * @return the timestamp of when the wrapped principal was last refreshed
	 */
	public final Date getLastRefreshed() {
		return wrappedInstance().getLastRefreshed();
	}
	
	@Override
	public final CacheableObject createInstance(CacheKey key, CacheableProfile prof) {
		// The key and profile are ignored; each call builds a fresh normal principal from this
		// wrapper's type, id and encoding.
		return newInstance();
	}
	
	// wrapped methods //
	
	@Override
	public final boolean contains(Principal other, Set<Object> skip) {
		// Non-Azure principals are rejected without loading the wrapped instance.
		if (other instanceof AbstractAzureADPrincipal) {
			return wrappedInstance().contains(other, skip);
		} 
		return false;
	}

	@Override
	public final boolean isVisible(Context context) {
		return wrappedInstance().isVisible(context);
	}

	@Override
	public final boolean isValid() {
		return wrappedInstance().isValid();
	}

	@Override
	public final String getDefaultAccountName() {
		return wrappedInstance().getDefaultAccountName();
	}

	@Override
	public final String getFullName() {
		return wrappedInstance().getFullName();
	}

	@Override
	public final Set<String> getEmailAddressesImpl() {
		return wrappedInstance().getEmailAddressesImpl();
	}

	@Override
	public final String getName() {
		return wrappedInstance().getName();
	}

	@Override
	public final String getDisplayName() {
		return wrappedInstance().getDisplayName();
	}

	@Override
	public final void getMembersInternalImpl(Context context, Collection<? super Principal> members, boolean enforcePermissions) {
		wrappedInstance().getMembersInternalImpl(context, members, enforcePermissions);
	}

	@Override
	public final void getMemberOf(Context context, Collection<? super Principal> memberOf) {
		wrappedInstance().getMemberOf(context, memberOf);
	}

	@Override
	public final void getDetails(Context context, Map<String,String> map) {
		wrappedInstance().getDetails(context, map);
	}

	@Override
	public void addUserProfileDetails(Context context, GetPutProperty properties) {
		wrappedInstance().addUserProfileDetails(context, properties);
	}
	
	@Override
	public final void checkValidForUserX(User user) throws IllegalPrincipalUserMappingException {
		wrappedInstance().checkValidForUserX(user);
	}
	
	/**
	 * Can never check the user for a cached azuread principal,
	 * as the user would need to reauthenticate through the 
	 * provider instead
	 * @return false
	 */
	@Override
	public final boolean canCheckUserSuppliedCredentials() {
		// Answered here without delegating, so the wrapped instance is never loaded for this
		// check.
		return false;
	}

	@Override
	public final Set<Principal> getAvailableMembersInternal() {
		return wrappedInstance().getAvailableMembersInternal();
	}
	
	@Override
	public final ProfilePictureProperty getCustomProfilePicture() {
		return wrappedInstance().getCustomProfilePicture();
	}
	
	@Override
	public final ProfilePictureProperty getCustomProfilePictureIfPresent() {
		return wrappedInstance().getCustomProfilePictureIfPresent();
	}

	@Override
	public final Date getProfilePictureLastRefreshed() {
		return wrappedInstance().getProfilePictureLastRefreshed();
	}
	
	@Override
	public final boolean refreshProfileIfOutdated() throws IOException {
		return wrappedInstance().refreshProfileIfOutdated();
	}
		
	@Override
	public final void refreshProfile() throws IOException {
		wrappedInstance().refreshProfile();
	}
	
	@Override
	public final boolean refreshExternalProfilePicture() throws IOException {
		return wrappedInstance().refreshExternalProfilePicture();
	}

	@Override
	public final boolean removeExternalProfilePicture() throws IOException {
		return wrappedInstance().removeExternalProfilePicture();
	}
		
	// Cache override methods
	
	@Override
	protected final boolean isCacheWrapper() {
		// Marks this principal as a wrapper, so cache handling treats the wrapped instance as the
		// real data.
		return true;
	}
	
	@Override
	protected final void doPreload(PrincipalCacheFiller.Tracker collectionTracker) {
		// Preloading is done by the wrapped instance, which this lookup may first load from the
		// cache.
		wrappedInstance().preload(collectionTracker);
	}

	@Override
	protected final void doRefresh(PrincipalCacheFiller.Tracker collectionTracker) {
		// A refresh builds a brand-new normal principal instead of refreshing the one currently
		// wrapped.
		refreshByCreatingNewCachedInstance(collectionTracker, newInstance(), this);
	}
	
	/**
	 * @return - a cached version of the Azure AD principal wrapped by the cached principal, or the 
	 *   wrapped principal itself if it doesn't support caching.
	 */
	private final AzureADPrincipal<?> wrappedInstance() {
		// Every forwarded call goes through this cache lookup, which may load the wrapped
		// principal on first use.
		return getOrLoadWrappedInstanceFromCache(AzureADPrincipal.class, this);
	}
	
	/**
	 * Creates a new instance of a normal AzureADPrincipal. This doesn't do any
	 * additional processing of the new instance.
	 *
	 * @exception IllegalArgumentException if an invalid object type is encountered
	 */
	private final AzureADPrincipal<?> newInstance() {
		// Only GROUP, ROLE and USER can be wrapped. Any other object type throws
		// IllegalArgumentException, with the type as the message.
		return switch (getObjectType()) {
		case Principal.StandardObjectType.GROUP -> getAzureADType().createNormalPrincipalForGroup(objectType.getPublishedType(), id, encoding);
		case Principal.StandardObjectType.ROLE -> getAzureADType().createNormalPrincipalForRole(objectType.getPublishedType(), id, encoding);
		case Principal.StandardObjectType.USER -> getAzureADType().createNormalPrincipalForUser(objectType.getPublishedType(), id, encoding);
		default -> throw new IllegalArgumentException(getObjectType().toString());
		};
	}
}
