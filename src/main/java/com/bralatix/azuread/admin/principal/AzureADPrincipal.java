/*
 * Models a Microsoft Graph directory principal by combining its member-of group and role ids, its
 * profile details and its profile picture. Member-of ids go through getMemberOfIds. That method
 * hands the synchronized memberOf field, a loader for stored collections, loadMemberOfFromAzureAD
 * and setMemberOf to getOrLoadMetadata. On the Graph path, the subclass's page request feeds
 * addMembersOf, which walks every page and sorts ids into group and role sets. Profile and picture
 * work is left to subclass hooks, and preload and refresh fetch member-of ids before calling their
 * subclass hooks.
 */
package com.bralatix.azuread.admin.principal;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.DirectoryObject;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DirectoryObjectCollectionWithReferencesPage;
import com.microsoft.graph.requests.DirectoryObjectCollectionWithReferencesRequestBuilder;
import com.bralatix.azuread.GraphQueryUtil;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalCacheFiller;
import com.bralatix.sdk.admin.StandardPrincipalMetadataCollectionType;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tsi.sdk.admin.principal.PrincipalUtil;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.props.ProfilePictureProperty;

public abstract class AzureADPrincipal<Z extends AzureADPrincipalProfile> extends AbstractAzureADPrincipal {
	
	/**
	 * Server-side filter for the group-only request; addMembersOf applies the same security-group
	 * rule itself when roles are fetched too.
	 */
	public static final String GROUP_FILTER_SECURITY_ENABLED = "securityEnabled eq true";
	/**
	 * Appended to the member-of URL as a type segment so Graph returns only group objects, which
	 * leaves roles out of the result.
	 */
	private static final String QUERY_PATH_SEGMENT_GROUPS_SCOPING = "microsoft.graph.group";
	/**
	 * Graph treats a filtered member-of call as an advanced query, so $count=true and the eventual
	 * consistency header are sent along with the $filter.
	 */
	private static final List<? extends Option> getMemberOfQueryOptionsForGroupsRequest() {
		return ImmutableList.of(new QueryOption("$count", "true"), new HeaderOption("ConsistencyLevel", "eventual"), new QueryOption("$filter", GROUP_FILTER_SECURITY_ENABLED));
	}
	
	/**
	 * Last member-of ids loaded or retrieved. It is null until the first load and is read and
	 * written only through the synchronized accessors.
	 */
	private Principal_.MemberOfGroupAndRoleIds memberOf;
	
	public AzureADPrincipal(AzureADType type, String id, Principal.ObjectType objectType, String encoding) {
		super(type, id, objectType, encoding);
	}

	@Override
	public final void getMemberOf(Context context, Collection<? super Principal> memberOf) {
		super.getMemberOf(context, memberOf);
		if (isVisible(context)) {
			for (String groupOid : getAzureAdMemberOfGroups())
				memberOf.add(groupObjectId2Principal(groupOid, false));
			for (String roleOid : getAzureAdMemberOfRoles())
				memberOf.add(groupObjectId2Principal(roleOid, true));
		}
	}

	@Override
	public final void getDetails(Context context, Map<String, String> map) {
		super.getDetails(context, map);
		boolean admin = context.getSecurityManager().checkAdminQ(null);
		boolean addressBook = context.getSecurityManager().checkAccessAddressBookQ();
		AzureADPrincipalProfile profile = getProfile();
		if (admin) {
			map.put("Microsoft Object ID", getId());
			map.put("Microsoft Object Type", profile.getObjectTypeDisplayName());
		}
		GetProperty extDetails = profile.getAllDetails();
		// errorMessage is the property written into the details collection when a Graph retrieval
		// failed.
		String errorMessage = extDetails.getProperty(AzureADPrincipalProfile.PROP_NAME_ERROR_MESSAGE);
		if (errorMessage != null) {
			if (admin)
				map.put(i18n.core("Error"), errorMessage);
			else
				map.put(i18n.core("Error"), "Failed to retrieve profile details for this " + getObjectType().getDisplayName() + ".");
		}
		getDetails(context, map, extDetails, admin, addressBook);
	}

	/**
	 * Reads the cached ids without loading, so it reports NEVER_REFRESHED until getMemberOfIds has
	 * stored a value.
	 */
	public Date getLastRefreshed() {
		Principal_.MemberOfGroupAndRoleIds currentMemberOf = getCurrentMemberOf();
		if (currentMemberOf == null)
			return Principal.NEVER_REFRESHED;
		else
			return currentMemberOf.getLastRefreshed();
	}
	
	/**
	 * Refreshes the profile and, for users, the profile picture if they are
	 * outdated. Both are attempted even if the first fails; any failures are
	 * thrown afterwards.
	 */
	public final boolean refreshProfileIfOutdated() throws IOException {
		// The first failure is kept and any later one is attached as suppressed, so the picture
		// refresh still runs after a profile failure.
		IOException error = null;
		boolean refreshedProfile;
		try {
			refreshedProfile = refreshAzureADProfileIfOutdated();
		} catch (IOException e) {
			refreshedProfile = true;
			error = e;
		}
		boolean refreshedPicture;
		// Only users have a picture refreshed; every other object reports no picture change.
		if (isUser()) {
			try {
				refreshedPicture = refreshAzureADProfilePictureIfOutdated();
			} catch (IOException e) {
				refreshedPicture = true;
				if (error == null)
					error = e;
				else
					error.addSuppressed(e);
			}
		} else {
			refreshedPicture = false;
		}
		if (error != null)
			throw error;
		else
			return (refreshedProfile || refreshedPicture);
	}
	
	/**
	 * Unconditional form of refreshProfileIfOutdated with the same error handling: both refreshes
	 * are attempted, and the first IOException is thrown with any later one suppressed.
	 */
	public final void refreshProfile() throws IOException {
		IOException error = null;
		try {
		refreshAzureADProfile();
		} catch (IOException e) {
			error = e;
		}
		if (isUser()) {
			try {
				refreshAzureADProfilePicture();
			} catch (IOException e) {
				if (error == null)
					error = e;
				else
					error.addSuppressed(e);
			}
		}
		if (error != null)
			throw error;
	}
	
	public final boolean removeExternalProfilePicture() throws IOException {
		return AzureADProfilePicture.remove(this);
	}
	
	public final Z getProfile() {
		// When only locally cached details may be used, returns whatever profile the subclass
		// already holds instead of letting it load one.
		if (useLocallyCachedDetailsOnly())
			return getProfileIfPresent();
		else
			return getOrLoadProfile();
	}

	protected abstract Z getProfileIfPresent();
	
	protected abstract Z getOrLoadProfile();
	
	public abstract AzureADProfilePicture getAzureADProfilePicture();
	
	/**
	 * Roles share one placeholder picture, and others get the instance kept for this principal;
	 * unlike getCustomProfilePicture, this path does not consult the external-picture allowance.
	 */
	public final AzureADProfilePicture getAzureADProfilePictureIfPresent() {
		if (isRole())
			return AzureADProfilePicture.getRolePlaceholder();
		else
			return AzureADProfilePicture.getInstance(this);
	}
	
	public final ProfilePictureProperty getCustomProfilePicture() {
		// Returns null when external pictures are not allowed for this principal in its user
		// directory, or when no picture exists.
		if (allowExternalProfilePicture()) {
			AzureADProfilePicture picture = getAzureADProfilePicture();
			if (picture == null)
				return null;
			return picture.getPictureProperty();
		} else {
			return null;
		}
	}
	
	public final ProfilePictureProperty getCustomProfilePictureIfPresent() {
		AzureADProfilePicture picture = getAzureADProfilePictureIfPresent();
		if (picture == null)
			return null;
		return picture.getPictureProperty();
	}
	
	public final Date getProfilePictureLastRefreshed() {
		AzureADProfilePicture picture = getAzureADProfilePicture();
		if (picture == null)
			return null;
		return picture.getLastRefreshed();
	}
	
	public final Set<String> getAzureAdMemberOfGroups() {
		// Passes a null freshness, so no particular freshness is requested; each of these
		// accessors runs its own getMemberOfIds lookup.
		return getMemberOfIds(null).getGroupIds();
	}

	public final Set<String> getAzureAdMemberOfRoles() {
		return getMemberOfIds(null).getRoleIds();
	}

	public final boolean isAzureADGroupMember(String groupOid) {
		// Role ids count as memberships here as well, so a role id returns true.
		if (getAzureAdMemberOfGroups().contains(groupOid) || getAzureAdMemberOfRoles().contains(groupOid))
			return true;
		else
			return false;
	}

	public final boolean allowExternalProfilePicture() {
		return PrincipalUtil.checkExternalProfilePictureAllowedQ(getType().getUserDirectory(), this);
	}

	protected final boolean isRole() {
		if (objectType == Principal_.StandardObjectTypeImpl.ROLE) {
			return true;
		} else {
			return false;
		}
	}

	protected abstract void getDetails(Context context, Map<String, String> map, GetProperty extDetails, boolean admin, boolean addressBook);

	@Override
	protected final void doPreload(PrincipalCacheFiller.Tracker tracker) {
		// Member-of ids are fetched at the tracker's requested freshness before the subclass
		// preloads its own data.
		getMemberOfIds(tracker.getRequestedFreshness());
		doPreloadOther(tracker);
	}
	
	@Override
	protected final void doRefresh(PrincipalCacheFiller.Tracker tracker) {
		// Same ordering as doPreload: member-of ids first, at the tracker's freshness, then the
		// subclass refresh.
		getMemberOfIds(tracker.getRequestedFreshness());
		doRefreshOther(tracker);
	}

	protected final AbstractAzureADPrincipal groupObjectId2Principal(String objectId) {
		return groupObjectId2Principal(objectId, false);
	}
	
	protected final AbstractAzureADPrincipal roleObjectId2Principal(String objectId) {
		return groupObjectId2Principal(objectId, true);
	}

	protected final AbstractAzureADPrincipal groupObjectId2Principal(String objectId, boolean role) {
		return getAzureADType().getGroupOrRolePrincipal(objectId, role);
	}

	protected final AbstractAzureADPrincipal userObjectId2Principal(String objectId) {
		return getAzureADType().getUserPrincipalForLookupResult(objectId);
	}
	
	protected final DirectoryObjectCollectionWithReferencesPage getMemberOfGroupsWithReferencesPage(DirectoryObjectCollectionWithReferencesRequestBuilder builder) {
		// When the type includes roles, every member-of object is requested with the group select
		// fields, and addMembersOf later drops non-security groups. Otherwise Graph itself narrows
		// the result to security-enabled groups.
		if (getAzureADType().includeRolesInMembersOf()) {
			return builder.buildRequest().select(GraphQueryUtil.getGroupLookupSelectFieldsSpec()).get();
		} else {
			String url = builder.getRequestUrlWithAdditionalSegment(QUERY_PATH_SEGMENT_GROUPS_SCOPING);
			// A new builder is needed because the type segment changes the request URL; the same
			// client is reused.
			builder = new DirectoryObjectCollectionWithReferencesRequestBuilder(url, builder.getClient(), null);
			return builder.buildRequest(getMemberOfQueryOptionsForGroupsRequest()).select(GraphQueryUtil.getGroupLookupSelectFieldsSpec()).get();
		}
	}
	
	protected final DirectoryObjectCollectionWithReferencesPage getMemberOfGroupsAndRolesWithReferencesPage(DirectoryObjectCollectionWithReferencesRequestBuilder builder) {
		// Unfiltered request with Graph's default fields, returning groups and roles alike.
		return builder.buildRequest().get();
	}
	
	protected abstract void doPreloadOther(PrincipalCacheFiller.Tracker tracker);
	
	protected abstract void doRefreshOther(PrincipalCacheFiller.Tracker tracker);
	
	@Override
	protected void getMembersInternalImpl(Context context, Collection<? super Principal> results, boolean enforcePermissions) {
		super.getMembersInternalImpl(context, results, enforcePermissions);
	}

	protected abstract DirectoryObjectCollectionWithReferencesPage getMemberOfGroupsWithReferencesPage();
	
	protected final Principal_.MemberOfGroupAndRoleIds getMemberOfIds(Date requestedFreshness) {
		try (Resource runningTimer = Meter.extIdentityGetOrRetrieveMemberOf.getTimer().start()) {
			// Timed call to getOrLoadMetadata. It receives the currently cached ids, the MEMBER_OF
			// collection type, the requested freshness, a loader for stored collections, the Graph
			// retrieval and setMemberOf, which caches the result in the field.
			return getOrLoadMetadata(getCurrentMemberOf(), StandardPrincipalMetadataCollectionType.MEMBER_OF, requestedFreshness, Principal_.MemberOfGroupAndRoleIds::load, this::loadMemberOfFromAzureAD, true, this::setMemberOf);
		}
	}
	
	protected abstract boolean refreshAzureADProfileIfOutdated() throws IOException;
	
	protected abstract boolean refreshAzureADProfilePictureIfOutdated() throws IOException;
	
	protected abstract void refreshAzureADProfile() throws IOException;
	
	protected abstract void refreshAzureADProfilePicture() throws IOException;
	
	abstract InputStream downloadLatestAzureADProfilePhoto() throws IOException;
	
	/**
	 * Failures are logged and rethrown, so ids gathered before a failure are never returned or
	 * saved as the principal's membership.
	 */
	private final Principal_.MemberOfGroupAndRoleIds loadMemberOfFromAzureAD() {
		// ImmutableSet builders ignore repeated ids, so an object listed on two pages is recorded
		// once.
		ImmutableSet.Builder<String> groupIds = ImmutableSet.builder();
		ImmutableSet.Builder<String> roleIds = ImmutableSet.builder();
		try (Resource runningTimer = startRetrievalTimer(Meter.extIdentityRetrieveMemberOf)) {
			DirectoryObjectCollectionWithReferencesPage memberOfAzureAdGroups = getMemberOfGroupsWithReferencesPage();
			// A null first page leaves both sets empty, so the principal is recorded with no
			// groups or roles.
			if (memberOfAzureAdGroups != null)
				addMembersOf(groupIds, roleIds, memberOfAzureAdGroups, getAzureADType().includeRolesInMembersOf());
        } catch (GraphServiceException e) {
        	Debug.logError(e, "Request to Microsoft servers to get member-of information for " + getId() + " failed with HTTP response status code " + e.getResponseCode() + ": " + e.getResponseMessage());
        	throw e;
        } catch (ClientException e) {
           	Debug.logError(e, "Request to Microsoft servers to get group members for " + getId() + " failed");
           	throw e;
        } catch (RuntimeException e) {
        	Debug.logError(e, "Unexpected failure looking up group members for " + getId() + " failed");
        	throw e;
        }
		return new Principal_.MemberOfGroupAndRoleIds(groupIds.build(), roleIds.build());
	}
	
	/**
	 * Every object with an id becomes a group profile, which is saved in the tracker only when the
	 * directory is for use. Pages are followed through their next-page link until there is none or
	 * Graph returns a null page.
	 */
	private final void addMembersOf(ImmutableSet.Builder<String> groupIds, ImmutableSet.Builder<String> roleIds, DirectoryObjectCollectionWithReferencesPage memberOfFromAzureAd, boolean resultsIncludeRoles) {
		List<DirectoryObject> objects = memberOfFromAzureAd.getCurrentPage();
		AzureADType azureAdType = getAzureADType();
		boolean saveInTracker = azureAdType.getUserDirectory().isForUse();
		AzureADGroupProfile profile;
		while (!objects.isEmpty()) {
			for (DirectoryObject object : objects) {
				if (object.id != null) {
					profile = AzureADGroupProfile.createInstance(azureAdType, object, saveInTracker);
					// Example with roles included: a page holding a role, a security group and a
					// non-security group puts the role in roleIds and the security group in
					// groupIds, and drops the third object.
					if (profile.isRole())
						roleIds.add(object.id);
					else if (!resultsIncludeRoles || profile.isSecurityGroup())
						groupIds.add(object.id);
				}
			}
			if (memberOfFromAzureAd == null) {
				break;
			} else {
				DirectoryObjectCollectionWithReferencesRequestBuilder builder = memberOfFromAzureAd.getNextPage();
				if (builder == null) {
					break;
				} else {
					// A null page turns objects into an empty list, which ends the outer loop.
					memberOfFromAzureAd = builder.buildRequest().get();
					if (memberOfFromAzureAd == null)
						objects = ImmutableList.of();
					else
						objects = memberOfFromAzureAd.getCurrentPage();
				}
			}
		}
	}

	/**
	 * Synchronized so that a value set by one thread is seen by others reading it in
	 * getLastRefreshed or getMemberOfIds.
	 */
	private final synchronized Principal_.MemberOfGroupAndRoleIds getCurrentMemberOf() {
		return this.memberOf;
	}
	
	private final synchronized void setMemberOf(Principal_.MemberOfGroupAndRoleIds newMemberOf) {
		this.memberOf = newMemberOf;
	}
	
}
