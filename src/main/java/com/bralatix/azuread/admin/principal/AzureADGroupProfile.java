/*
 * Builds, caches and refreshes profile details for Azure AD groups and directory roles fetched
 * with the Microsoft Graph client. A lookup tries a profile cached on the current thread, then the
 * inherited tracker-backed helpers, and only then a Graph fetch. createMetadataCollection flattens
 * a fetched object into an immutable string map. That map is keyed by the directory type name, the
 * group-or-role object type and the Graph id. Principals whose directory is not for use take a
 * testing path that fetches without saving. A failed fetch becomes an error profile, merged with
 * earlier cached details when the normal loader supplies them.
 */
package com.bralatix.azuread.admin.principal;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonElement;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.DirectoryObject;
import com.microsoft.graph.models.DirectoryRole;
import com.microsoft.graph.models.Group;
import com.microsoft.graph.requests.DirectoryRoleRequest;
import com.microsoft.graph.requests.GroupRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalEncodingParts;
import com.bralatix.sdk.admin.PrincipalMetadataCollection;
import com.bralatix.sdk.admin.StandardPrincipalMetadataCollectionType;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.sdk.admin.DefaultPrincipalMetadataCollection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.sdk.admin.DefaultPrincipalEncodingParts;
import tsi.sdk.admin.principal.Principal_;

public final class AzureADGroupProfile
	extends AzureADPrincipalProfile
{
	public static final String		GROUP_TYPE_NAME				= "microsoft.graph.directoryGroup";
	public static final String		ROLE_TYPE_NAME				= "microsoft.graph.directoryRole";

	public static final String		GROUP_TYPE_ALT_NAME			= "#microsoft.graph.group";
	public static final String		ROLE_TYPE_ALT_NAME			= "#microsoft.graph.role";

	/**
	 * Pairs an OData type name with the principal object type; every lookup below falls back to
	 * NORMAL when nothing identifies a role.
	 */
	public static enum GroupType
	{
		NORMAL(GROUP_TYPE_NAME, Principal.StandardObjectType.GROUP),
		ROLE(ROLE_TYPE_NAME, Principal.StandardObjectType.ROLE);

		public final String				oDataTypeName;
		public final Principal.ObjectType	objectType;

		/**
		 * Only the standard ROLE object type gives ROLE; any other value, including null, gives
		 * NORMAL.
		 */
		static final GroupType get(Principal.ObjectType objectType)
		{
			if (Principal.StandardObjectType.ROLE == objectType)
			{
				return ROLE;
			}
			return NORMAL;
		}

		static final GroupType get(String requestedTypeName)
		{
			// removeStart strips a single leading "#", so "#microsoft.graph.directoryRole" becomes
			// ROLE's name and yields ROLE; a null name stays null and falls through to NORMAL.
			requestedTypeName = Strings.CS.removeStart(requestedTypeName,  "#");

			// The match is exact and case-sensitive against ROLE's name only, so every other
			// string resolves to NORMAL.
			if (ROLE.oDataTypeName.equals(requestedTypeName))
			{
				return ROLE;
			}
			return NORMAL;
		}

		static final GroupType get(DirectoryObject groupObject)
		{
			final JsonElement				typeField;

			typeField = groupObject.additionalDataManager().get(GRAPH_FIELD_NAME_TYPE);
			// Without a type field, the Java class of the fetched object decides: a DirectoryRole
			// is a role and anything else is a group.
			if (typeField == null)
			{
				if (groupObject instanceof DirectoryRole)
				{
					return ROLE;
				}

				return NORMAL;
			}
			if (typeField.isJsonObject())
			{
				// A JSON object is compared as its serialized text, which begins with a brace, so
				// this branch resolves to NORMAL.
				return get(typeField.toString());
			}
			if (typeField.isJsonPrimitive())
			{
				// A string primitive such as "#microsoft.graph.directoryRole" resolves through the
				// name lookup; JSON null and arrays reach the NORMAL default below.
				return get(typeField.getAsJsonPrimitive().getAsString());
			}
			return NORMAL;
		}

		private GroupType(String oDataTypeName, Principal.ObjectType objectType)
		{
			this.oDataTypeName = oDataTypeName;
			this.objectType = objectType;
		}
	}

	/**
	 * Taken from the encoding's object type when the profile is built, not from the stored Graph
	 * type property.
	 */
	private final GroupType				groupType;

	/**
	 * Prefers the tracked instance; when that has no details, a profile cached on this thread for
	 * the same encoding wins, and a null lookup counts as a miss.
	 */
	public static final AzureADGroupProfile getInstance(AzureADGroupPrincipal principal)
	{
		final AzureADGroupProfile			instance;
		final AzureADGroupProfile			loaded;

		instance = getInstanceOrPlaceholder(principal);

		//	An empty placeholder may mean the details are only cached for the
		//	current request, so look there before returning it.

		if (instance.getAllDetails().isEmpty())
		{
			loaded = getInstanceForRequest(principal.getEncoding());
			if (loaded != null)
			{
				return loaded;
			}
		}

		return instance;
	}

	public static final AzureADGroupProfile getInstanceOrPlaceholder(AzureADGroupPrincipal principal)
	{
		return getInstanceOrPlaceholder(principal, AzureADGroupProfile.class, AzureADGroupProfile::new);
	}

	public static final AzureADGroupProfile getOrLoadInstance(AzureADGroupPrincipal principal)
	{
		final AzureADType					type;

		Objects.requireNonNull(principal, "AzureADGroupPrincipal");

		//	Verify the encoding is valid.

		principal.getEncodingParts();

		// A directory in use goes through the normal tracker path with no requested freshness; any
		// other directory goes through the testing path, which fetches without saving.
		type = principal.getAzureADType();
		if (type.getUserDirectory().isForUse())
		{
			return getOrLoadInstanceNormal(principal, null);
		}

		return getOrLoadInstanceForTesting(principal);
	}

	public static final AzureADGroupProfile getInstanceForRequest(AzureADType type, Group group)
	{
		// Each request-scoped lookup derives its key from the principal encoding, so a Group, a
		// DirectoryRole or a raw encoding for the same object shares one cache entry.
		return Principal_.getThreadLocalCachedValue(getCacheKey(type.getGroupPrincipalEncoding(group)), AzureADGroupProfile.class);
	}

	public static final AzureADGroupProfile getInstanceForRequest(AzureADType type, DirectoryRole role)
	{
		return Principal_.getThreadLocalCachedValue(getCacheKey(type.getRolePrincipalEncoding(role)), AzureADGroupProfile.class);
	}

	public static final AzureADGroupProfile getInstanceForRequest(String encoding)
	{
		return Principal_.getThreadLocalCachedValue(getCacheKey(encoding), AzureADGroupProfile.class);
	}

	/**
	 * On a miss, the profile is built from the object already in hand and is not saved, so it
	 * lives only in the thread cache.
	 */
	public static final AzureADGroupProfile getOrLoadInstanceForRequest(AzureADType type, Group group)
	{
		return Principal_.getOrLoadThreadLocalCachedValue(getCacheKey(type.getGroupPrincipalEncoding(group)),
			   								 AzureADGroupProfile.class,
			   								 () -> createInstance(type, group, false));
	}

	public static final AzureADGroupProfile getOrLoadInstanceForRequest(AzureADType type, DirectoryRole role)
	{
		return Principal_.getOrLoadThreadLocalCachedValue(getCacheKey(type.getRolePrincipalEncoding(role)),
											   AzureADGroupProfile.class,
											   () -> createInstance(type, role, false));
	}

	/**
	 * Returns true when a profile was loaded or reloaded; for a test directory a forced refresh
	 * throws MessageException, and an unforced one returns false.
	 */
	public static final boolean refresh(AzureADGroupPrincipal principal, boolean forceRefresh)
		throws IOException
	{
		final AzureADGroupProfile	instance;

		Objects.requireNonNull(principal, "AzureADGroupPrincipal");

		if (!principal.getType().getUserDirectory().isForUse())
		{
			if (forceRefresh)
			{
				throw new MessageException("Can't force refresh of profile for " + principal.getDisplayName() + " since it is a test object.");
			}

			return false;
		}

		if (forceRefresh)
		{
			// Passing the current time as the requested freshness makes the loader treat older
			// stored details as insufficient; checkFailedToLoadX then acts on a failed load before
			// true is returned.
			instance = getOrLoadInstanceNormal(principal, new Date());
			instance.checkFailedToLoadX();

			return true;
		}

		// Without forcing, a fetch happens only when shouldLoadOrReload rejects the stored
		// details; a declined reload or a null Graph result both give false.
		instance = getNewOrRefreshedInstanceNormalOnly(principal);
		if (instance == null)
		{
			return false;
		}

		return true;
	}

	public static final AzureADGroupProfile createInstance(AzureADType type, DirectoryObject groupObject, boolean saveInTracker)
	{
		final PrincipalMetadataCollection details;

		details = createMetadataCollection(type, groupObject, new Date());
		// A failed save is logged and swallowed, so the caller still receives the profile built
		// from the fetched object.
		if (saveInTracker)
		{
			try
			{
				tracker().save(details);
			}
			catch (IOException | RuntimeException e)
			{
				Debug.logError(e, "There was an unexpected failure attempting to persist the profile details for " + details.getEncodingParts().getEncoding() + ".");
			}
		}

		return new AzureADGroupProfile(details);
	}

	public static final PrincipalMetadataCollection createMetadataCollection(AzureADType type, DirectoryObject groupObject, Date now)
	{
		final ImmutableMap.Builder<String, String>		properties;
		boolean										sawODataType;
		String										key;

		Objects.requireNonNull(type, "Azure AD type");
		Objects.requireNonNull(groupObject, "DirectoryObject");

		sawODataType = false;
		properties = ImmutableMap.builder();

		for (Map.Entry<String, JsonElement> e : groupObject.additionalDataManager().entrySet())
		{
			key = e.getKey();
			// Object id, context and response headers are skipped; the id reaches the encoding
			// through groupObject.id instead.
			if (Strings.CS.equalsAny(key, GRAPH_FIELD_NAME_OBJECT_ID, GRAPH_FIELD_NAME_CONTEXT, "graphResponseHeaders"))
			{
				continue;
			}

			JSONUtil.addProperty(key, e.getValue(), properties);
		}

		// Typed fields are added only when non-null; a group contributes display name,
		// description, creation time as text and the security flag, while a role has no creation
		// time or security flag here.
		if (groupObject instanceof Group)
		{
			final Group		g = (Group)groupObject;

			if (g.displayName != null)
			{
				properties.put(GRAPH_FIELD_NAME_DISPLAY_NAME, g.displayName);
			}
			if (g.description != null)
			{
				properties.put(GRAPH_FIELD_NAME_DESCRIPTION, g.description);
			}
			if (g.createdDateTime != null)
			{
				properties.put("createdDateTime", g.createdDateTime.toString());
			}
			if (g.securityEnabled != null)
			{
				properties.put(GRAPH_FIELD_SECURITY_ENABLED, NativeTypeConversion.booleanToString(g.securityEnabled));
			}
		}
		else if (groupObject instanceof DirectoryRole)
		{
			final DirectoryRole		r = (DirectoryRole)groupObject;

			if (r.displayName != null)
			{
				properties.put(GRAPH_FIELD_NAME_DISPLAY_NAME, r.displayName);
			}
			if (r.description != null)
			{
				properties.put(GRAPH_FIELD_NAME_DESCRIPTION, r.description);
			}
		}

		// The object type comes from GroupType.get(groupObject), so a Group whose type field names
		// a directory role is still encoded as a ROLE.
		return DefaultPrincipalMetadataCollection.createInstance(DefaultPrincipalEncodingParts.forParts(type.getName(),
																									    GroupType.get(groupObject).objectType,
																									    groupObject.id),
																 StandardPrincipalMetadataCollectionType.DETAILS,
																 properties.build(),
																 now);
	}

	/**
	 * The IOException is wrapped unchecked so this call fits the supplier passed to the testing
	 * cache; nothing is saved.
	 */
	private static final AzureADGroupProfile createInstanceForTesting(AzureADGroupPrincipal principal)
	{
		try
		{
			return createInstanceFromDirectoryObject(principal, false);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	private static final AzureADGroupProfile getNewOrRefreshedInstanceNormalOnly(AzureADGroupPrincipal principal)
		throws IOException
	{
		final PrincipalEncodingParts				encodingParts;
		final PrincipalMetadataCollection			details;

		encodingParts = principal.getEncodingParts();
		// The stored details are loaded first so shouldLoadOrReload can judge whether they are
		// missing or stale.
		details = loadMetadataCollection(encodingParts);

		if (shouldLoadOrReload(principal.getAzureADType(), details, null))
		{
			return createInstanceFromDirectoryObject(principal, true);
		}

		return null;
	}

	private static final AzureADGroupProfile getOrLoadInstanceForTesting(AzureADGroupPrincipal principal)
	{
		try
		{
			// An IOException from the testing cache becomes an error profile that is not saved.
			return getOrLoadInstanceForTesting(principal.getEncoding(), AzureADGroupProfile.class, () -> createInstanceForTesting(principal));
		}
		catch (IOException e)
		{
			return createErrorInstance(principal, e, false);
		}
	}

	private static final AzureADGroupProfile getOrLoadInstanceNormal(AzureADGroupPrincipal principal, Date requestedFreshness)
	{
		// The supplier fetches and saves a fresh profile. The two error callbacks build a profile
		// with no cached data or with the cached details plus the error, and the constructor wraps
		// details that were already tracked.
		return getOrLoadInstanceNormal(principal,
									   requestedFreshness,
									   () ->
									   {
										   try
										   {
											   return createInstanceFromDirectoryObject(principal, true);
										   }
										   catch (Throwable t)
										   {
											   //	Pass checked exceptions through the supplier unchanged.
											   throw sneakyThrow(t);
										   }
									   },
									   (e) -> createErrorInstance(principal, e, true),
									   (pmc, e) -> createErrorAndCachedInstance(principal, pmc, e),
									   AzureADGroupProfile::new);
	}

	/**
	 * The returned profile carries the fatal error; its details are saved only when saveInTracker
	 * is set, which the normal loader sets and the testing path does not.
	 */
	private static final AzureADGroupProfile createErrorInstance(AzureADGroupPrincipal principal,
																 IOException fatalError,
																 boolean saveInTracker)
	{
		final PrincipalMetadataCollection 	details;
		final AzureADGroupProfile				instance;

		details = createErrorMetadataCollection(principal, fatalError);
		instance = new AzureADGroupProfile(details, fatalError);
		if (saveInTracker)
		{
			save(details);
		}

		return instance;
	}

	private static final AzureADGroupProfile createErrorAndCachedInstance(AzureADGroupPrincipal principal,
																		  PrincipalMetadataCollection cachedDetails,
																		  IOException fatalError)
	{
		final PrincipalMetadataCollection 	details;
		final AzureADGroupProfile				instance;

		// The cached properties are copied with the error attached and always saved, so later
		// lookups see both the stale data and the failure.
		details = createCopyOfCollectionWithError(cachedDetails, fatalError);
		instance = new AzureADGroupProfile(details, fatalError);
		save(details);

		return instance;
	}

	private static final AzureADGroupProfile createInstanceFromDirectoryObject(AzureADGroupPrincipal principal,
																			   boolean saveInTracker)
		throws IOException
	{
		final DirectoryObject				object;

		object = getDirectoryObject(principal);
		// A null object from Graph yields a null profile, which the refresh path reports as false.
		if (object != null)
		{
			return createInstance(principal.getAzureADType(), object, saveInTracker);
		}

		return null;
	}

	private static final DirectoryObject getDirectoryObject(AzureADGroupPrincipal principal)
		throws IOException
	{
		// Roles and groups need different Graph request builders, but both share the same id,
		// timer and error mapping.
		if (principal.isRole())
		{
			final DirectoryRoleRequest			request;

			request = principal.getAzureADType().createRoleRequest(principal.getId());

			try
			{
				// try-with-resources closes the retrieval timer before any ClientException reaches
				// the catch, so failed calls are metered too.
				try (Resource runningTimer = principal.startRetrievalTimer(Meter.extIdentityRetrieveDetails))
				{
					return request.get();
				}
			}
			catch (ClientException e)
			{
				// A Graph ClientException is rethrown as an IOException naming the principal,
				// which is the type the loaders turn into error profiles.
				throw new IOException("Failed to retrieve profile details for " + principal, e);
			}
		}
		else
		{
			final GroupRequest					request;

			request = principal.getAzureADType().createGroupRequest(principal.getId());

			try
			{
				try (Resource runningTimer = principal.startRetrievalTimer(Meter.extIdentityRetrieveDetails))
				{
					return request.get();
				}
			}
			catch (ClientException e)
			{
				throw new IOException("Failed to retrieve profile details for " + principal, e);
			}
		}
	}

	private AzureADGroupProfile(PrincipalMetadataCollection details)
	{
		this(details, null);
	}

	private AzureADGroupProfile(PrincipalMetadataCollection details, IOException fatalError)
	{
		super(details, fatalError);

		this.groupType = GroupType.get(details.getEncodingParts().getObjectType());
	}

	public final boolean isGroup()
	{
		if (this.groupType == GroupType.NORMAL)
		{
			return true;
		}

		return false;
	}

	public final boolean isRole()
	{
		if (this.groupType == GroupType.ROLE)
		{
			return true;
		}

		return false;
	}

	@Override
	public final String getObjectTypeDisplayName()
	{
		final String objectType = this.metadataCollection.asGetProperty().getProperty(GRAPH_FIELD_NAME_TYPE);
		
		// defaultString turns a missing type property into "", which matches no case and falls to
		// the encoding-based role check.
		switch (StringUtils.defaultString(objectType))
		{
		// Both the plain and the "#"-prefixed names are accepted, because the stored property
		// keeps whatever text Graph sent.
		case ROLE_TYPE_NAME:
		case ROLE_TYPE_ALT_NAME:
			return "Role";
			
		case GROUP_TYPE_NAME:
		case GROUP_TYPE_ALT_NAME:
			return "Group";
			
		default:
			if (this.isRole())
			{
				return "Role";
			}
			
			return "Group";
		}
	}

	/**
	 * At the call site T is inferred as RuntimeException, and the erased cast lets any Throwable,
	 * checked or not, escape unchanged; the return type only lets callers write "throw
	 * sneakyThrow(t)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
		throws T
	{
		throw (T)thrown;
	}
}
