/*
 * Finds and builds Azure AD users, groups and directory roles as directory principals through
 * Microsoft Graph, on top of the caching principal type it extends. A lookup passes each query to
 * lookupImpl. That method picks a user, user-principal or group-and-role search and builds a Graph
 * request with the select fields and filter for that kind. It then walks the result pages and
 * hands each item to a collector, which turns it into a principal and adds it to the shared result
 * set until the limit is reached. Lookup principals are made from a type-qualified encoding of the
 * Graph object id, and some paths also create a user or group profile from the fetched object.
 * Email completion uses the same user paging, but with a collector that adds completions instead
 * of principals.
 */
package com.bralatix.azuread.admin.principal;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.models.DirectoryRole;
import com.microsoft.graph.models.Group;
import com.microsoft.graph.models.User;
import com.microsoft.graph.requests.DirectoryRoleCollectionPage;
import com.microsoft.graph.requests.DirectoryRoleCollectionRequest;
import com.microsoft.graph.requests.DirectoryRoleCollectionRequestBuilder;
import com.microsoft.graph.requests.DirectoryRoleRequest;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.GroupCollectionPage;
import com.microsoft.graph.requests.GroupCollectionRequest;
import com.microsoft.graph.requests.GroupCollectionRequestBuilder;
import com.microsoft.graph.requests.GroupRequest;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserCollectionRequest;
import com.microsoft.graph.requests.UserCollectionRequestBuilder;
import com.microsoft.graph.requests.UserRequest;
import com.bralatix.azuread.GraphQueryUtil;
import com.bralatix.azuread.admin.AzureADAuthenticator;
import com.bralatix.azuread.admin.AzureADLookupOptions;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.admin.CachingPrincipalType;
import com.bralatix.sdk.admin.EmailCompletion;
import com.bralatix.sdk.admin.LookupOptions;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.search.unified.CommonScoring;
import com.bralatix.sdk.search.unified.SearchResultScorer;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.meter.Meter;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.admin.DefaultPrincipalEncodingParts;
import tsi.sdk.admin.principal.PrincipalUtil;
import tsi.sdk.admin.principal.Principal_;

/** Principal services for Azure AD
 */
public final class AzureADType extends CachingPrincipalType {

	public static final String NAME = "azuread";
	
	/**
	 * Directory configuration key read by includeRolesInMembersOf; when it is unset, roles are
	 * included because the default passed is true.
	 */
	public static final String USER_DIRECTORY_PROP_NAME_ROLES_GROUPS = "azuread_roles_groups"; 
	public static final String USER_DIRECTORY_PROP_NAME_USER_LOOKUP_USE_SAMACCOUNTNAME = "azuread_user_lookup_use_sAMAccountName";
	public static final String USER_DIRECTORY_PROP_NAME_USER_LOOKUP_USE_ONPREMISESSAMACCOUNTNAME = "azuread_user_lookup_use_onPremisesSamAccountName";
	
	/**
	 * Chooses the profile side effect in getUserPrincipalForLookupResult: NONE creates no profile,
	 * REQUEST gets or loads a request-scoped profile, and PERSITENT creates one with the flag set
	 * to true.
	 */
	private static enum ProfileCollectionMode {
		NONE,
		REQUEST,
		PERSITENT
	}
	
	/**
	 * Comma-joined list of user fields for profile data, computed once from the directory
	 * configuration and used as the select list of full-profile user requests.
	 */
	private final String userFieldsSpecForProfileData;
	
	public AzureADType(Configuration config, UserDirectory directory) {
		super(config,directory);
		this.userFieldsSpecForProfileData = StringUtil.join(AzureADUserProfile.getSelectUserFieldsForProfileData(directory.getConfiguration()), ',');
	}
	
	/**
	 * Runs every query in turn into one TreeSet ordered by the default lookup comparator, so a
	 * principal found by two queries is kept once. Example: with maxResults 10 and queries a and
	 * b, if a alone yields 10 principals, b is never sent. The timer resource is closed by
	 * try-with-resources even when a Graph call throws.
	 */
	public final Set<Principal> lookup(Context ctx, Project proj, PrincipalType.LookupType lookupType, Set<String> queries,LookupOptions lookupOptions) {
		
		// A null lookup type is treated as a plain user lookup.
		if (lookupType == null) {
			lookupType = PrincipalType.LookupType.USER;
		}
		
		Set<Principal> result = new TreeSet<>(getDefaultLookupResultComparator(ctx, queries, lookupOptions));

		// Wraps the generic options with Azure AD settings for this directory; lookupImpl limits
		// each query by this object's maximum, while the loop below checks the generic one.
		final AzureADLookupOptions adLookupOptions = AzureADLookupOptions.getInstance(lookupOptions, directory);
		
		try(Resource timer = startExtQueryIdentityTimer(Meter.extIdentityLookup,proj,lookupType,queries,lookupOptions)) {
						
			for(String query : queries) {
				lookupImpl(ctx, lookupType, query, adLookupOptions, result);
				// Checked only between queries, so the count from earlier queries decides whether
				// later ones run at all.
				if (result.size() >= lookupOptions.getMaxResults()) {
					break;
				}
			}
			
		}
		
		return result;
	}

	/**
	 * Asks for at most one user whose email matches exactly, selecting full profile fields, and
	 * returns null when Graph gives no page or an empty page. A found user gets a persistent
	 * profile before its principal is returned.
	 */
	public final Principal findByEmailAddress(String emailAddress) {
		UserCollectionRequest ucr = createUserCollectionRequestWithFullProfileFields().filter(GraphQueryUtil.getUserQueryByExactEmailAddressFilter(emailAddress)).top(1);
		UserCollectionPage ucp = ucr.get();
		if (ucp == null) {
			return null;
		}
		User res = Iterables.getFirst(ucp.getCurrentPage(), null);
		if (res == null) {
			return null;
		}
		return getUserPrincipalForLookupResult(res, ProfileCollectionMode.PERSITENT);
	}
	
	/**
	 * Collects completions from every matching user, kept in insertion order. The result cap
	 * passed is Integer.MAX_VALUE, so the paging loop is not cut short by result count; the limit
	 * is carried in the completion options instead.
	 */
	protected final Set<EmailCompletion> completeEmailAddressesImpl(Context ctx, String query, int limit, boolean includeInactive) {

		final AzureADLookupOptions adLookupOptions = AzureADLookupOptions.getInstanceForEmailCompletions(directory, limit, includeInactive);
		final Set<EmailCompletion> result = new LinkedHashSet<>();

		addLookupUserResults(query, result, createUserCollectionRequestWithFullProfileFields(), adLookupOptions, emailCompletionCollector(query, adLookupOptions, result),Integer.MAX_VALUE);

		return result;
	}

	protected final Principal createCacheWrapperPrincipal(Principal.ObjectType objectType, String name, String encoding) {
		return new CachedAzureADPrincipal(this,name,objectType,encoding);
	}

	/**
	 * Groups and roles share AzureADGroupPrincipal; the last constructor argument is false for a
	 * group and true for a role, as in the next method.
	 */
	@Override
	public final AzureADGroupPrincipal createNormalPrincipalForGroup(Principal.ObjectType objectType, String objectName, String encoding) {
		return new AzureADGroupPrincipal(this,objectName,encoding,false);
	}

	@Override
	public final AzureADGroupPrincipal createNormalPrincipalForRole(Principal.ObjectType objectType, String objectName, String encoding) {
		return new AzureADGroupPrincipal(this,objectName,encoding,true);
	}

	@Override
	public final AzureADUserPrincipal createNormalPrincipalForUser(Principal.ObjectType objectType, String objectName, String encoding) {
		return new AzureADUserPrincipal(this,objectName,encoding);
	}

	public final boolean isPreferred() {
		return getUserDirectory().getPreferredPrincipalTypes().contains(this);
	}

	/**
	 * Builds a new Graph client with a fresh authentication provider on every call; each request
	 * factory below calls this, so each request gets its own client.
	 */
	public final GraphServiceClient<?> getGraphClient() {
		return GraphServiceClient.builder().authenticationProvider(getGraphAuthenticationProvider()).buildClient();
	}	
	
	public final String getUserPrincipalEncoding(User ugr) {
		return getUserPrincipalEncoding(ugr.id);
	}
	
	public final String getUserPrincipalEncoding(String uid) {
		// The encoding combines this type's name, the USER object type and the Graph object id;
		// the group and role variants differ only in object type.
		return DefaultPrincipalEncodingParts.forParts(getName(),Principal.StandardObjectType.USER,uid).getEncoding();
	}
	
	/**
	 * The principal comes from the user's encoding alone; the mode then decides whether a profile
	 * is made from the fetched User. The profile returned by those calls is not kept here, and
	 * NONE matches no case, so no profile is made.
	 */
	private final AbstractAzureADPrincipal getUserPrincipalForLookupResult(User ugr, ProfileCollectionMode collectProfileData) {
		
		final AbstractAzureADPrincipal result = (AbstractAzureADPrincipal)Principal_.create(directory, getUserPrincipalEncoding(ugr));
		
		switch(collectProfileData) {
			case REQUEST: {
				AzureADUserProfile.getOrLoadInstanceForRequest(this,ugr);
				break;
			}
			case PERSITENT: {
				AzureADUserProfile.createInstance(this,ugr,true);
				break;
			}
		}
		
		return result;
		
	}
	
	/**
	 * Unlike the User overload, this does no profile work.
	 */
	public final AbstractAzureADPrincipal getUserPrincipalForLookupResult(String uid) {
		return (AbstractAzureADPrincipal) Principal_.create(directory,getUserPrincipalEncoding(uid));
	}

	public final String getGroupPrincipalEncoding(Group ar) {
		return getGroupPrincipalEncoding(ar.id);
	}
	
	public final String getGroupPrincipalEncoding(String gid) {
		return DefaultPrincipalEncodingParts.forParts(getName(),Principal.StandardObjectType.GROUP,gid).getEncoding();
	}
	
	/**
	 * Besides resolving the principal from its encoding, creates a group profile from the fetched
	 * Group with the flag set to true; the String overload below does no profile work.
	 */
	public final AbstractAzureADPrincipal getGroupPrincipal(Group ar) {
		final AbstractAzureADPrincipal result = (AbstractAzureADPrincipal) Principal_.create(directory,getGroupPrincipalEncoding(ar));
		AzureADGroupProfile.createInstance(this, ar,true);
		return result;
	}
	
	public final AbstractAzureADPrincipal getGroupPrincipal(String gid) {
		return (AbstractAzureADPrincipal) Principal_.create(directory,getGroupPrincipalEncoding(gid));
	}
	
	public final String getRolePrincipalEncoding(DirectoryRole dr) {
		return getRolePrincipalEncoding(dr.id);
	}
	
	public final String getRolePrincipalEncoding(String rid) {
		return DefaultPrincipalEncodingParts.forParts(getName(),Principal.StandardObjectType.ROLE,rid).getEncoding();
	}
	
	/**
	 * Roles also get a profile of the group profile class, built from the DirectoryRole.
	 */
	public final AbstractAzureADPrincipal getRolePrincipal(DirectoryRole dr) {
		final AbstractAzureADPrincipal result = (AbstractAzureADPrincipal) Principal_.create(directory,getRolePrincipalEncoding(dr));
		AzureADGroupProfile.createInstance(this, dr,true);
		return result;
	}
	
	public final AbstractAzureADPrincipal getRolePrincipal(String rid) {
		return (AbstractAzureADPrincipal) Principal_.create(directory,getRolePrincipalEncoding(rid));
	}
	
	/**
	 * The same id gives different principals depending on isRole, because it is encoded with
	 * either the ROLE or the GROUP object type.
	 */
	public final AbstractAzureADPrincipal getGroupOrRolePrincipal(String objectId, boolean isRole) {
		return isRole 
				 ? getRolePrincipal(objectId)
				 : getGroupPrincipal(objectId);		
	}

	public final String getSelectUserFieldsSpecForProfileData() {
		return userFieldsSpecForProfileData;
	}

	/**
	 * When this property is false, group lookups skip directory roles entirely.
	 */
	public final boolean includeRolesInMembersOf() {
		return getUserDirectory().getConfiguration().getBooleanProperty(USER_DIRECTORY_PROP_NAME_ROLES_GROUPS,true);
	}

	/**
	 * Requests all profile fields; used where a profile is built from the result, as in email
	 * lookup and completion.
	 */
	public final UserCollectionRequest createUserCollectionRequestWithFullProfileFields() {
		return getGraphClient().users().buildRequest().select(getSelectUserFieldsSpecForProfileData());
	}

	/**
	 * Selects only the fields GraphQueryUtil derives from the lookup options, for principal
	 * searches that need no full profile.
	 */
	public final UserCollectionRequest createUserCollectionRequestWithMinimalProfile(AzureADLookupOptions options) {
		return getGraphClient().users().buildRequest().select(GraphQueryUtil.getUserLookupSelectFieldsSpec(options));
	}
	
	public final UserRequest createUserRequest(String objectId) {
		return getGraphClient().users(objectId).buildRequest().select(getSelectUserFieldsSpecForProfileData());
	}

	/**
	 * Always restricts to security-enabled groups; a non-blank query is joined to that filter with
	 * AND, giving the security filter AND the query's group filter. Page size is the lookup
	 * maximum.
	 */
	public final GroupCollectionRequest createGroupCollectionRequest(AzureADLookupOptions options, String query) {
		String filter = AzureADPrincipal.GROUP_FILTER_SECURITY_ENABLED;		
		if( StringUtils.isNotBlank(query) ) {
			 filter = StringUtil.join(ImmutableList.of(filter, GraphQueryUtil.getGroupFilter(query)), " AND ");
		}		
		return getGraphClient().groups().buildRequest().select(GraphQueryUtil.getGroupLookupSelectFieldsSpec()).filter(filter).top(options.getMaxResults());
	}

	public final GroupRequest createGroupRequest(String objectId) {
		return getGraphClient().groups(objectId).buildRequest().select(GraphQueryUtil.getGroupLookupSelectFieldsSpec());
	}

	/**
	 * No filter or page size is set on this request; roles are matched against the query on the
	 * client side in isDirectoryRoleSearchHit.
	 */
	public final DirectoryRoleCollectionRequest createRoleCollectionRequest(AzureADLookupOptions options,String query) {
		return getGraphClient().directoryRoles().buildRequest().select(GraphQueryUtil.getRoleLookupSelectFieldsSpec());
	}

	public final DirectoryRoleRequest createRoleRequest(String objectId) {
		return getGraphClient().directoryRoles(objectId).buildRequest().select(GraphQueryUtil.getRoleLookupSelectFieldsSpec());
	}

	/**
	 * Falls back to the localized default message when the configured one is blank or missing.
	 */
	protected String getExternallyManagedPasswordMessage() {
		final String cfgMsg = getConfiguredExternallyManagedPasswordMessage();
		if(StringUtils.isBlank(cfgMsg)) {
			return i18n.msg("@azuread","setting_userdirectory_ad_change_password_msg_default");
		} else {
			return cfgMsg;
		}
	}

    /**
     * Each call creates a new provider from this directory's settings.
     */
    final IAuthenticationProvider getGraphAuthenticationProvider() {
        return AzureADAuthenticator.createAuthenticationProvider(directory);
    }
    
	/**
	 * Runs one query into the shared result set. Migration lookups use the user-principal filter
	 * and build no profiles. Group lookups score with a simple filtering scorer, fill groups first
	 * and add roles only if room remains and roles are enabled. Every other lookup type is a user
	 * search that loads request-scoped profiles. The raw cast lets the scorer be typed for group
	 * profiles.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private final void lookupImpl(Context ctx, PrincipalType.LookupType lookupType, String query, final AzureADLookupOptions adLookupOptions, final Set<Principal> result) {
		// Compared with the size of the shared set, which already holds the results of earlier
		// queries.
		final int maxResults = adLookupOptions.getMaxResults();
		switch(lookupType) {
			case USER_PRINCIPAL_MIGRATION: addLookupUserPrincipalResults(query, result, createUserCollectionRequestWithMinimalProfile(adLookupOptions), adLookupOptions, userPrincipalCollector(result,adLookupOptions,ProfileCollectionMode.NONE),maxResults);
				break;
			case GROUP: {				
					final SearchResultScorer<? super AzureADGroupProfile> scorer = (SearchResultScorer) CommonScoring.getOrLoadSimpleFilteringScorer(ctx, query);
					addLookupGroupResults(scorer, result, createGroupCollectionRequest(adLookupOptions,query),groupPrincipalCollector(result),maxResults);
					// Example: with maxResults 25, finding 25 groups skips roles entirely, while 7
					// groups leave room for up to 18 roles.
					if (result.size() < maxResults) {
						if (includeRolesInMembersOf()) {
							addLookupRoleResults(scorer, result, createRoleCollectionRequest(adLookupOptions,query),rolePrincipalCollector(result),maxResults);
						}
					}
				}
				break;
			default: addLookupUserResults(query, result, createUserCollectionRequestWithMinimalProfile(adLookupOptions), adLookupOptions, userPrincipalCollector(result,adLookupOptions,ProfileCollectionMode.REQUEST),maxResults);
				break;
		}
	}

	private final AbstractAzureADPrincipal getGroupPrincipalFromGraphGroup(Group ar) {
		return getGroupPrincipal(ar);
	}
	
	private final AbstractAzureADPrincipal getGroupPrincipalFromGraphRole(DirectoryRole dr) {
		return getRolePrincipal(dr);
	}
	
	
	/**
	 * When the options require a Teampage account, the principal, and any profile for the mode, is
	 * created first and then dropped unless it has a traction user. Rejected users do not count
	 * toward the limit, so paging may go on further.
	 */
	private final Consumer<User> userPrincipalCollector(final Collection<? super AbstractAzureADPrincipal> results, AzureADLookupOptions adLookupOptions, ProfileCollectionMode collectProfileData) {
		if (adLookupOptions.getUsersRequireTeampageAccount()) {
			return (ugr)-> {
				AbstractAzureADPrincipal p = getUserPrincipalForLookupResult(ugr, collectProfileData);
				if (p.hasTractionUser()) {
					results.add(p);
				}
			};		
		} else {
			return (ugr)-> {
				results.add(getUserPrincipalForLookupResult(ugr,collectProfileData));				
			};
		}
	}

	private final Consumer<Group> groupPrincipalCollector(final Collection<? super AbstractAzureADPrincipal> results) {
		return (ar)-> results.add(getGroupPrincipal(ar));		
	}

	private final Consumer<DirectoryRole> rolePrincipalCollector(final Collection<? super AbstractAzureADPrincipal> results) {
		return (dr)-> results.add(getRolePrincipal(dr));
	}

	/**
	 * Groups are already filtered by Graph, so each one goes to the collector without scoring.
	 * Paging stops when a page is empty, no next page exists, a fetch returns null, or the result
	 * count reaches maxResults.
	 */
	private final <R> void addLookupGroupResults(SearchResultScorer<? super AzureADGroupProfile> scorer, Collection<? super R> results, GroupCollectionRequest gcr, Consumer<? super Group> onGroup, int maxResults) {
				
		GroupCollectionPage gcp = gcr.get();				
		if (gcp == null) {
			return;
		}
		
		nextPage:
		for(List<Group> arl = gcp.getCurrentPage(); !arl.isEmpty(); arl = gcp.getCurrentPage()) {
			
			for(Group ar : arl) {
								
				// already know match			
				onGroup.accept(ar);
				
				// Size is that of the whole shared collection, and adding a duplicate to a set
				// does not grow it.
				if (results.size() >= maxResults) {
					break nextPage;
				}
			}
						
			// Need another page?
			
			GroupCollectionRequestBuilder nextPageBuilder = gcp.getNextPage();
			if (nextPageBuilder == null) {
				return;
			}
			
			// Get next page
			
			gcp = nextPageBuilder.buildRequest().get();
			if (gcp == null) {
				return;
			}
						
		}		
	}
	
	/**
	 * Same paging as for groups, but each role is first checked by isDirectoryRoleSearchHit,
	 * because the role request carries no query filter; skipped roles never count toward the
	 * limit.
	 */
	private final <R> void addLookupRoleResults(SearchResultScorer<? super AzureADGroupProfile> scorer, Collection<? super R> results, DirectoryRoleCollectionRequest rcr, Consumer<? super DirectoryRole> onRole, int maxResults) {
		
		DirectoryRoleCollectionPage rcp = rcr.get();				
		if (rcp == null) {
			return;
		}
		
		nextPage:
		for(List<DirectoryRole> drl = rcp.getCurrentPage(); !drl.isEmpty(); drl = rcp.getCurrentPage()) {
			
			for(DirectoryRole dr: drl) {

				if (!isDirectoryRoleSearchHit(scorer, dr)) {
					continue;
				}
				
				// already know match
				onRole.accept(dr);				
								
				if (results.size() >= maxResults) {
					break nextPage;
				}
			}
						
			// Need another page?
			
			DirectoryRoleCollectionRequestBuilder nextPageBuilder = rcp.getNextPage();
			if (nextPageBuilder == null) {
				break;
			}
			
			// Get next page
			
			rcp = nextPageBuilder.buildRequest().get();
			if (rcp == null) {
				break;
			}
						
		}
		
	}
	
	/**
	 * Applies the user filter for a non-blank query, asks for pages of 100 and adds the count
	 * option, then pages until a page is empty, no next page exists, a fetch returns null, or
	 * results reach maxResults. Example: with 250 matching users, maxResults 20 and an accepting
	 * collector, paging stops inside the first page after the 20th user.
	 */
	private final <R> void addLookupUserResults(String query, Collection<? super R> results, UserCollectionRequest ucr, final AzureADLookupOptions adLookupOptions, Consumer<? super User> onUser, int maxResults) {
		
		// Null options fall back to the directory's default user lookup options.
		final AzureADLookupOptions effectiveAdLookupOptions = adLookupOptions == null ? AzureADLookupOptions.getInstanceForUserLookup(getUserDirectory()) : adLookupOptions;
		
		if(StringUtils.isNotBlank(query)) {
			ucr = ucr.filter(GraphQueryUtil.getUserFilter(query, effectiveAdLookupOptions));
		}
		
		// Page size per Graph request; the result limit is enforced separately inside the loop.
		ucr = ucr.top(100);
		
		// Advance query if necessary
		
		if (effectiveAdLookupOptions.getUserLookupIncludeOnPremisesSamAccountName()) {
			// Filtering on the on-premises account name is an advanced Graph query, which needs
			// the eventual consistency header together with the count option added below.
			GraphQueryUtil.applyEventualConsistency(ucr);
		}
		
		// The count option is added to every request, not only to advanced ones.
		ucr.addQueryOption(GraphQueryUtil.getQueryOptionForCount());										
		UserCollectionPage ucp = ucr.get();
		
		if (ucp == null) {
			return;
		}
		
		nextPage:
		for(List<User> uarl = ucp.getCurrentPage(); !uarl.isEmpty(); uarl = ucp.getCurrentPage()) {
			
			for(User ar: uarl) {
				
				// already know match
				onUser.accept(ar);
				if (results.size() >= maxResults) {
					break nextPage;
				}
			}
						
			// Need another page?
			
			UserCollectionRequestBuilder nextPageBuilder = ucp.getNextPage();
			if (nextPageBuilder == null) {
				break;
			}
			
			// Get next page
			
			ucp = nextPageBuilder.buildRequest().get();
			if (ucp == null) {
				break;
			}
						
		}		
		
		return;
		
	}

	/**
	 * Works like addLookupUserResults but with the user-principal filter. The options must not be
	 * null here, since they are read with no fallback.
	 */
	private final <R> void addLookupUserPrincipalResults(String query, Collection<? super R> results, UserCollectionRequest ucr, final AzureADLookupOptions adLookupOptions,Consumer<? super User> onUser, int maxResults) {
		
		if(StringUtils.isNotBlank(query)) {
			ucr = ucr.filter(GraphQueryUtil.getUserPrincipalFilter(query, adLookupOptions));
		}
		
		ucr = ucr.top(100);
		
		// Advance query if necessary
		
		if (adLookupOptions.getUserLookupIncludeOnPremisesSamAccountName()) {
			GraphQueryUtil.applyEventualConsistency(ucr);
		}
		
		ucr.addQueryOption(GraphQueryUtil.getQueryOptionForCount());										
		UserCollectionPage ucp = ucr.get();
		
		if (ucp == null) {
			return;
		}
		
		nextPage:
		for(List<User> uarl = ucp.getCurrentPage(); !uarl.isEmpty(); uarl = ucp.getCurrentPage()) {
			
			for(User ar: uarl) {
				
				// already know match
				onUser.accept(ar);
				if (results.size() >= maxResults) {
					break nextPage;
				}
			}
						
			// Need another page?
			
			UserCollectionRequestBuilder nextPageBuilder = ucp.getNextPage();
			if (nextPageBuilder == null) {
				break;
			}
			
			// Get next page
			
			ucp = nextPageBuilder.buildRequest().get();
			if (ucp == null) {
				break;
			}
						
		}		
		
		return;
		
	}
	
	/**
	 * A null scorer accepts every role. Otherwise a group profile is created from the role, and
	 * the role counts as a hit when its display name or its description scores above zero. When
	 * both score at or below zero, it is rejected.
	 */
	private final boolean isDirectoryRoleSearchHit(SearchResultScorer<? super AzureADGroupProfile> scorer, DirectoryRole dr) {
		
		if (scorer == null) {
			return true;
		}
		
		final AzureADGroupProfile gp = AzureADGroupProfile.createInstance(this, dr, true);					
		// Match display name or description
		if(scorer.getMatchScore(gp, gp.getDisplayName(), CommonScoring.STANDARD_SCORING_SCALE) <= 0 && scorer.getMatchScore(gp, gp.getDescription(), CommonScoring.STANDARD_SCORING_SCALE) <= 0) {
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * Adapts addEmailCompletions to the per-user consumer used by the paging loop.
	 */
	private final Consumer<User> emailCompletionCollector(String query, AzureADLookupOptions adLookupOptions, final Set<EmailCompletion> results) {
		return (ugr)-> addEmailCompletions(query,adLookupOptions, results, ugr);
	}

	/**
	 * Skips users without a traction user when the options require an account, and users with no
	 * email addresses. For the rest, it builds a profile and uses the full name, falling back to
	 * the display name when that is blank. It then passes the addresses and name to PrincipalUtil
	 * for matching against the query.
	 */
	private final void addEmailCompletions(String query, AzureADLookupOptions adLookupOptions, final Set<EmailCompletion> results, final User ugr) {
		
		if (adLookupOptions.getUsersRequireTeampageAccount()) {
			// Watch for access constraint
			final AbstractAzureADPrincipal p = getUserPrincipalForLookupResult(ugr,ProfileCollectionMode.NONE);
			if (!p.hasTractionUser()) {
				return;
			}
		} 
		
		final AzureADUserProfile up = AzureADUserProfile.createInstance(this,ugr, true);
		final Set<String> emailAddresses = up.getEmailAddresses();
		if (emailAddresses.isEmpty()) {				 
			return;
		}
		
		String displayName = up.getFullName();
		if (StringUtils.isBlank(displayName)) {
			displayName = up.getDisplayName();
		}

		// The encoding is passed as a supplier, so it is computed only if the mapped info asks for
		// it.
		final PrincipalUtil.MappedUserInfo mui = PrincipalUtil.MappedUserInfo.createInstance(()->up.getEncodingParts().getEncoding());			

		PrincipalUtil.addEmailCompletionMatches(query, adLookupOptions, results, mui, emailAddresses, displayName);
	}
	
}
