// Stand-in for the host server: the base of the principals of a principal type. It keeps the host's
// principal cache (the normal principals that cache wrappers forward to), the in-memory metadata
// tracker, the per-request caches, the mapping of host users to principals (principals.properties in
// the host's system folder: user=encoding) and visibility by the viewer's rights.
package tsi.sdk.admin.principal;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.IllegalPrincipalUserMappingException;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalCacheFiller;
import com.bralatix.sdk.admin.PrincipalEncodingParts;
import com.bralatix.sdk.admin.PrincipalMetadataCollection;
import com.bralatix.sdk.admin.PrincipalMetadataTracker;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.StandardPrincipalMetadataCollectionType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.cache.CacheKey;
import com.bralatix.sdk.util.cache.CacheableObject;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import core.traction.Engine;
import core.traction.journal.admin.EntityProfilePictureManager;
import core.traction.journal.admin.ProfilePictureManager.StoredPicture;
import core.traction.journal.atom.User_;
import core.traction.sdk.admin.DefaultPrincipalMetadataCollection;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import tsi.cache.CreateInstance;
import tsi.sdk.admin.DefaultPrincipalEncodingParts;
import tsi.sdk.props.ProfilePictureProperty;
import tsi.util.ThreadLocalData_;

public abstract class Principal_ implements Principal, CacheableObject {
    /** How long metadata counts as fresh when no freshness is asked for. */
    private static final long METADATA_MAX_AGE_MILLIS = 24L * 60 * 60 * 1000;

    private static final PrincipalMetadataTracker TRACKER = new PrincipalMetadataTracker();
    private static final Map<String, CacheableObject> PRINCIPAL_CACHE = new ConcurrentHashMap<>();
    private static final ThreadLocal<Boolean> LOCAL_DETAILS_ONLY = ThreadLocal.withInitial(() -> false);

    public enum StandardObjectTypeImpl {
        USER(Principal.StandardObjectType.USER), GROUP(Principal.StandardObjectType.GROUP), ROLE(Principal.StandardObjectType.ROLE);

        private final Principal.ObjectType publishedType;

        StandardObjectTypeImpl(Principal.ObjectType publishedType) {
            this.publishedType = publishedType;
        }

        public Principal.ObjectType getPublishedType() {
            return publishedType;
        }
    }

    protected final PrincipalType type;
    protected final String id;
    protected final StandardObjectTypeImpl objectType;
    protected final String encoding;

    protected Principal_(PrincipalType type, String id, StandardObjectTypeImpl objectType, String encoding) {
        this.type = type;
        this.id = id;
        this.objectType = objectType;
        this.encoding = encoding;
    }

    protected static StandardObjectTypeImpl getObjectTypeImpl(Principal.ObjectType objectType) {
        for (StandardObjectTypeImpl impl : StandardObjectTypeImpl.values()) {
            if (impl.publishedType == objectType) return impl;
        }
        throw new IllegalArgumentException(String.valueOf(objectType));
    }

    /** The principal of {@code encoding}, made by the directory's principal type that the encoding names. */
    public static Principal create(UserDirectory directory, String encoding) {
        PrincipalEncodingParts parts = DefaultPrincipalEncodingParts.parse(encoding);
        PrincipalType principalType = directory.getPrincipalType(parts.getTypeName());
        if (principalType == null) throw new IllegalArgumentException("No principal type " + parts.getTypeName() + " in " + directory.getName());
        return principalType.createPrincipal(parts.getObjectType(), parts.getId(), encoding);
    }

    // Identity //

    public final PrincipalType getType() {
        return type;
    }

    public final String getId() {
        return id;
    }

    @Override
    public final String getEncoding() {
        return encoding;
    }

    public final PrincipalEncodingParts getEncodingParts() {
        return DefaultPrincipalEncodingParts.parse(encoding);
    }

    @Override
    public final Principal.ObjectType getObjectType() {
        return objectType.getPublishedType();
    }

    public final boolean isUser() {
        return objectType == StandardObjectTypeImpl.USER;
    }

    public final boolean isGroup() {
        return objectType == StandardObjectTypeImpl.GROUP;
    }

    public String toDisplayString() {
        return getDisplayName() + " (" + encoding + ")";
    }

    @Override
    public String toString() {
        return encoding;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Principal p && encoding.equalsIgnoreCase(p.getEncoding());
    }

    @Override
    public int hashCode() {
        return encoding.toLowerCase().hashCode();
    }

    // Host users //

    /** The host user mapped to this principal in principals.properties, or null. */
    @Override
    public User getTractionUser() {
        Properties mapping = new Properties();
        try (InputStream in = Files.newInputStream(Engine.config.getMappedSystemFile("principals.properties").toPath())) {
            mapping.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mapping.stringPropertyNames().stream().filter(user -> encoding.equalsIgnoreCase(mapping.getProperty(user)))
                .findFirst().map(User_::new).orElse(null);
    }

    public final boolean hasTractionUser() {
        return getTractionUser() != null;
    }

    public void checkValidForUserX(User user) throws IllegalPrincipalUserMappingException {
        User mapped = getTractionUser();
        if (mapped != null && !mapped.equals(user)) {
            throw new IllegalPrincipalUserMappingException(encoding + " belongs to the user " + mapped.getName());
        }
    }

    public boolean canCheckUserSuppliedCredentials() {
        return false;
    }

    public boolean isValid() {
        return true;
    }

    protected final String getUnknownNamePlaceholder() {
        return "(unknown " + getObjectType().getDisplayName().toLowerCase() + ")";
    }

    // Visibility: admins and address-book users see every principal, a user sees itself //

    public boolean isVisible(Context context) {
        return context.getSecurityManager().checkAccessAddressBookQ() || context.getUser().equals(getTractionUser());
    }

    public final boolean isVisibleMembers(Context context) {
        return isVisible(context);
    }

    // Names, details, memberships //

    public String getFullName() {
        return getDisplayName();
    }

    public abstract String getDefaultAccountName();

    public final Set<String> getEmailAddresses() {
        return getEmailAddressesImpl();
    }

    public Set<String> getEmailAddressesImpl() {
        return Set.of();
    }

    /** Adds the labelled details the viewer may see. */
    public void getDetails(Context context, Map<String, String> map) {}

    /** Adds the groups and roles this principal belongs to (the host keeps none of its own here). */
    public void getMemberOf(Context context, Collection<? super Principal> memberOf) {}

    /** Adds the members the viewer may see. */
    public final void getMembers(Context context, Collection<? super Principal> members) {
        getMembersInternalImpl(context, members, true);
    }

    protected void getMembersInternalImpl(Context context, Collection<? super Principal> results, boolean enforcePermissions) {}

    public Set<Principal> getAvailableMembersInternal() {
        return Set.of();
    }

    public Date getLastRefreshed() {
        return NEVER_REFRESHED;
    }

    /** Copies the profile fields that have a host name into the host user profile {@code properties}. */
    public void addUserProfileDetails(Context context, GetPutProperty properties) {
        addUserProfileDetailsImpl(context, properties, (User_) getTractionUser());
    }

    protected void addUserProfileDetailsImpl(Context context, GetPutProperty target, User_ toUpdate) {}

    protected final void addUserProfileProperties(Context context, GetPutProperty target, User_ toUpdate, GetProperty details,
            Function<String, String> hostName) {
        for (String name : details.getPropertyNames()) {
            String mapped = hostName.apply(name);
            if (mapped != null && details.getProperty(name) != null) target.setProperty(mapped, details.getProperty(name));
        }
    }

    // Refresh and pictures //

    public abstract boolean refreshProfileIfOutdated() throws IOException;

    public abstract void refreshProfile() throws IOException;

    public abstract boolean refreshExternalProfilePicture() throws IOException;

    public abstract boolean removeExternalProfilePicture() throws IOException;

    public abstract ProfilePictureProperty getCustomProfilePicture();

    public abstract ProfilePictureProperty getCustomProfilePictureIfPresent();

    public abstract Date getProfilePictureLastRefreshed();

    public final EntityProfilePictureManager<Principal_> getProfilePictureManager() {
        return new EntityProfilePictureManager<>(this, Engine.admin.getProfilePictureManager());
    }

    /** Called once a new picture is installed; the host's picture manager already holds it. */
    protected void onProfilePictureAdded(StoredPicture picture) throws IOException {
        // nothing more to do here
    }

    public final Resource startRetrievalTimer(Meter meter) {
        return meter.getTimer().start();
    }

    // The host's principal cache //

    protected boolean isCacheWrapper() {
        return false;
    }

    public final void preload(PrincipalCacheFiller.Tracker tracker) {
        doPreload(tracker);
    }

    public final void refresh(PrincipalCacheFiller.Tracker tracker) {
        doRefresh(tracker);
    }

    protected abstract void doPreload(PrincipalCacheFiller.Tracker tracker);

    protected abstract void doRefresh(PrincipalCacheFiller.Tracker tracker);

    private String cacheKey() {
        return type.getUserDirectory().getName() + "|" + encoding.toLowerCase();
    }

    /** The normal principal cached for this wrapper's encoding, made by {@code creator} when absent. */
    protected final <T> T getOrLoadWrappedInstanceFromCache(Class<T> wrappedType, CreateInstance creator) {
        return wrappedType.cast(PRINCIPAL_CACHE.computeIfAbsent(cacheKey(), key -> creator.createInstance(new CacheKey(key), null)));
    }

    /** Refreshes {@code fresh} and puts it in the cache in place of the principal {@code wrapper} forwarded to. */
    protected final void refreshByCreatingNewCachedInstance(PrincipalCacheFiller.Tracker tracker, Principal_ fresh, Principal_ wrapper) {
        fresh.refresh(tracker);
        PRINCIPAL_CACHE.put(wrapper.cacheKey(), fresh);
    }

    // Metadata //

    public static PrincipalMetadataTracker metadataTracker() {
        return TRACKER;
    }

    /** True when there are no details or they are older than the host keeps profiles (24 h). */
    public static boolean profileDetailsMissingOrExpired(PrincipalMetadataCollection details) {
        return details == null || details.isExpired(METADATA_MAX_AGE_MILLIS);
    }

    private static boolean isFresh(Date lastRefreshed, Date requestedFreshness) {
        return requestedFreshness == null ? System.currentTimeMillis() - lastRefreshed.getTime() <= METADATA_MAX_AGE_MILLIS
                : lastRefreshed.after(requestedFreshness);
    }

    /**
     * Returns {@code current} when fresh (refreshed after {@code requestedFreshness}, or within 24 h
     * when that is null); else the tracker's saved collection when fresh; else retrieves it (and saves
     * it when {@code save}). Whatever is returned but {@code current} is also given to {@code set}.
     */
    protected final <T extends Metadata> T getOrLoadMetadata(T current, StandardPrincipalMetadataCollectionType collectionType,
            Date requestedFreshness, Function<PrincipalMetadataCollection, T> load, Supplier<T> retrieve, boolean save, Consumer<T> set) {
        if (current != null && isFresh(current.getLastRefreshed(), requestedFreshness)) return current;
        PrincipalMetadataCollection saved = null;
        try {
            saved = TRACKER.load(getEncodingParts(), collectionType);
        } catch (IOException e) {
            Debug.logError(e, "Failed to load the " + collectionType + " of " + encoding);
        }
        T result;
        if (saved != null && isFresh(saved.getLastUpdated(), requestedFreshness)) {
            result = load.apply(saved);
        } else {
            result = retrieve.get();
            if (save) {
                try {
                    TRACKER.save(DefaultPrincipalMetadataCollection.createInstance(getEncodingParts(), collectionType, result.toProperties(),
                            result.getLastRefreshed()));
                } catch (IOException e) {
                    Debug.logError(e, "Failed to save the " + collectionType + " of " + encoding);
                }
            }
        }
        set.accept(result);
        return result;
    }

    /** Metadata kept for a principal, with when it was refreshed. */
    public abstract static class Metadata {
        private final Date lastRefreshed;

        protected Metadata(Date lastRefreshed) {
            this.lastRefreshed = lastRefreshed;
        }

        public final Date getLastRefreshed() {
            return lastRefreshed;
        }

        protected abstract Map<String, String> toProperties();

        static Set<String> ids(PrincipalMetadataCollection collection, String name) {
            return SimpleProperties.loadSet(collection.asGetProperty(), name);
        }
    }

    /** The groups and roles a principal belongs to. */
    public static final class MemberOfGroupAndRoleIds extends Metadata {
        private final Set<String> groupIds;
        private final Set<String> roleIds;

        public MemberOfGroupAndRoleIds(Set<String> groupIds, Set<String> roleIds) {
            this(groupIds, roleIds, new Date());
        }

        private MemberOfGroupAndRoleIds(Set<String> groupIds, Set<String> roleIds, Date lastRefreshed) {
            super(lastRefreshed);
            this.groupIds = groupIds;
            this.roleIds = roleIds;
        }

        public static MemberOfGroupAndRoleIds load(PrincipalMetadataCollection collection) {
            return new MemberOfGroupAndRoleIds(ids(collection, "groups"), ids(collection, "roles"), collection.getLastUpdated());
        }

        public Set<String> getGroupIds() {
            return groupIds;
        }

        public Set<String> getRoleIds() {
            return roleIds;
        }

        @Override
        protected Map<String, String> toProperties() {
            return Map.of("groups", StringUtil.join(groupIds, ','), "roles", StringUtil.join(roleIds, ','));
        }
    }

    /** The members of a group or role. */
    public static final class GroupMemberIds extends Metadata {
        private final Set<String> groupIds;
        private final Set<String> userIds;

        public GroupMemberIds(Set<String> groupIds, Set<String> userIds) {
            this(groupIds, userIds, new Date());
        }

        private GroupMemberIds(Set<String> groupIds, Set<String> userIds, Date lastRefreshed) {
            super(lastRefreshed);
            this.groupIds = groupIds;
            this.userIds = userIds;
        }

        public static GroupMemberIds load(PrincipalMetadataCollection collection) {
            return new GroupMemberIds(ids(collection, "groups"), ids(collection, "users"), collection.getLastUpdated());
        }

        public Set<String> getGroupIds() {
            return groupIds;
        }

        public Set<String> getUserIds() {
            return userIds;
        }

        @Override
        protected Map<String, String> toProperties() {
            return Map.of("groups", StringUtil.join(groupIds, ','), "users", StringUtil.join(userIds, ','));
        }
    }

    // Per-request caches //

    public static <T> T getThreadLocalCachedValue(String key, Class<T> valueType) {
        return ThreadLocalData_.getRequest().getInternalRequestState().getValue(key, valueType);
    }

    public static <T> T getOrLoadThreadLocalCachedValue(String key, Class<T> valueType, Supplier<? extends T> creator) {
        return ThreadLocalData_.getRequest().getInternalRequestState().getOrSetValue(key, valueType, creator);
    }

    /** True while the host asks for details from the data at hand only (no call to the directory). */
    protected final boolean useLocallyCachedDetailsOnly() {
        return LOCAL_DETAILS_ONLY.get();
    }

    /** Runs {@code work} with details from the data at hand only. */
    public static <T> T withLocallyCachedDetailsOnly(Supplier<T> work) {
        boolean before = LOCAL_DETAILS_ONLY.get();
        LOCAL_DETAILS_ONLY.set(true);
        try {
            return work.get();
        } finally {
            LOCAL_DETAILS_ONLY.set(before);
        }
    }
}
