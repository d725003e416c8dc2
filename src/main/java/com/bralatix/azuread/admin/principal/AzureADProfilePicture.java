package com.bralatix.azuread.admin.principal;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonElement;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.ProfilePhoto;
import com.microsoft.graph.requests.ProfilePhotoRequestBuilder;
import com.microsoft.graph.requests.ProfilePhotoStreamRequest;
import com.bralatix.azuread.GraphQueryUtil;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.admin.AbstractPrincipalMetadataCollectionBackedObject;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalEncodingParts;
import com.bralatix.sdk.admin.PrincipalMetadataCollection;
import com.bralatix.sdk.admin.StandardPrincipalMetadataCollectionType;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.journal.admin.EntityProfilePictureManager;
import core.traction.journal.admin.ProfilePictureManager.StoredPicture;
import core.traction.journal.file.FileFactory;
import core.traction.sdk.admin.DefaultPrincipalMetadataCollection;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.io.function.IOConsumer;
import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.function.IOSupplier;
import org.apache.commons.lang3.StringUtils;

import tsi.config.MimeTypeManager;
import tsi.sdk.admin.DefaultPrincipalEncodingParts;
import tsi.sdk.admin.principal.PrincipalUtil;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.props.ProfilePictureProperty;
import tsi.util.ThreadLocalData_;

/**
 * Representation of (user and group) profile pictures (and metadata). Provides access to profile pictures and metadata available from Azure AD.
 *
 */
public final class AzureADProfilePicture extends AbstractPrincipalMetadataCollectionBackedObject
{
    /**
     * Name of <code>String</code> property giving the eTag.
     */
    public static final String PROP_NAME_ETAG = "@odata.mediaEtag";

    /**
     * Name of <code>String</code> property giving the image content type.
     */
    public static final String PROP_NAME_CONTENT_TYPE = "@odata.mediaContentType";

    /**
     * Namespace holding Graph's raw photo properties. Both eTag lookups read from here.
     */
    private static final String PROP_NS_ORIGINAL = "original";
    /**
     * Namespace holding the saved ProfilePictureProperty that loadProfilePictureProperty reads
     * back.
     */
    private static final String PROP_NS_PROP = "prop";

    /**
     * One shared instance serves every role. Its encoding has an empty id and an empty property
     * map, so exists() is false and there is no stored picture.
     */
    private static final AzureADProfilePicture ROLE_PLACEHOLDER = createInstanceForNoPicture(DefaultPrincipalEncodingParts.forParts(AzureADType.NAME,
            Principal.StandardObjectType.ROLE, ""));

    private final ProfilePictureProperty prop;

    /**
     * Convenience method to get the profile picture manager for a principal. Will throw an <code>IOException</code> if there is no available profile picture manager for the
     * principal.
     *
     * @param principal a <code>Principal</code> object.
     *
     * @return a <code>ProfilePictureManager</code> supporting the principal (never <code>null</code>).
     *
     * @throws IOException if there is no available profile picture manager for the principal.
     */
    private static final EntityProfilePictureManager<Principal_> getProfilePictureManager(
            Principal_ principal) throws IOException
    {
        // A missing manager becomes an IOException. Inside downloadAndInstallLatestPicture it is
        // not wrapped again and propagates as is.
        EntityProfilePictureManager<Principal_> mgr = principal.getProfilePictureManager();
        if (mgr == null)
        {
            throw new IOException("Failed to get a profile picture manager for principal " + principal.getEncoding() + " (is this principal invalid?).");
        }
        return mgr;
    }

    /**
     * Gets the last saved profile picture information for the principal without contacting Azure. If no valid profile picture has been saved, <code>null</code> will be
     * returned.
     *
     * @param principal an <code>AzureADPrincipal</code>. Cannot be <code>null</code>.
     *
     * @return the last saved <code>AzureADProfilePicture</code> for the principal or <code>null</code> if no valid profile picture is known.
     */
    public static final AzureADProfilePicture getInstance(
            AzureADPrincipal<?> principal)
    {
        // Test directories never contact Azure. They read only what the test path stored in the
        // request state under the same key prefix.
        if (!principal.getType().getUserDirectory().isForUse())
        {
            return ThreadLocalData_.getRequest().getInternalRequestState().getValue("_test_AzureADProfilePicture:" + principal.getEncoding(),
                    AzureADProfilePicture.class);
        }
        // The timer is closed on every return path, including the early null returns.
        try (Resource runningTimer = Meter.extIdentityGetPicture.getTimer().start())
        {
            PrincipalEncodingParts encodingParts = principal.getEncodingParts();
            // A load failure is logged and reported as null, so it looks the same as nothing ever
            // having been saved.
            final PrincipalMetadataCollection lastSavedMetadata = loadMetadataCollection(encodingParts);
            if (lastSavedMetadata == null)
            {
                //nothing has been saved for this principal yet
                return null;
            }
            ProfilePictureProperty prop = loadProfilePictureProperty(lastSavedMetadata);
            // Error and no-picture collections carry no valid property, so both are reported as
            // null here.
            if (prop.isValid())
            {
                return new AzureADProfilePicture(lastSavedMetadata, null, prop);
            }
            return null; //no picture
        }
    }

    /**
     * Gets the profile picture for a user, loading and saving it from Azure if needed. If the saved profile picture information does not need to be reloaded for the requested
     * freshness, it will be returned. Otherwise, it will be refreshed from Azure. If the refresh fails, an instance carrying the error (and any previously cached information)
     * will be returned.
     * <p>
     * If any serious error occurs, the result will have an error message. This result should be checked using <code>checkValidX()</code> or <code>checkValidQ()</code> before
     * using the result.
     * </p>
     *
     * @param principal An <code>AzureADUserPrincipal</code>. Cannot be <code>null</code>.
     * @param requestedFreshness The least fresh acceptable profile picture.
     * @param onProfilePictureAdded An object to take additional actions after a new profile picture has been downloaded. May be <code>null</code>.
     *
     * @return an <code>AzureADProfilePicture</code>.
     */
    public static final AzureADProfilePicture getOrLoadInstance(AzureADUserPrincipal principal, Date requestedFreshness,
            IOConsumer<? super StoredPicture> onProfilePictureAdded)
    {
        if (principal.getType().getUserDirectory().isForUse())
        {
            return getOrLoadInstanceNormal(principal, requestedFreshness,
                    onProfilePictureAdded, p -> retrieveProfilePhotoMetadata(p)); //normal usage
        }
        // The test path ignores the requested freshness and the callback, and it never writes to
        // the tracker.
        return getOrLoadInstanceForTesting(principal, p -> retrieveProfilePhotoMetadata(p)); //testing
    }

    /**
     * Loads a new profile picture for a user if needed; forces a reload if requested. If the saved profile picture information does not need to be reloaded, this method
     * returns <code>false</code> without performing any refresh. Otherwise the profile picture is refreshed from Azure (and downloaded and saved in the application if it has
     * changed) and the method returns <code>true</code>.
     *
     * @param principal An <code>AzureADUserPrincipal</code>. Cannot be <code>null</code>.
     * @param forceRefresh A boolean indicating if the profile picture state is to be reloaded even if it is fresh.
     * @param onProfilePictureAdded An object to take additional actions after a new profile picture has been discovered and downloaded. May be <code>null</code>.
     *
     * @return <code>true</code> if the profile picture was reloaded; <code>false</code> if no reload was needed.
     *
     * @throws IOException if there was an error refreshing the profile picture.
     */
    public static final boolean refresh(AzureADUserPrincipal principal, boolean forceRefresh, IOConsumer<? super StoredPicture> onProfilePictureAdded)
            throws IOException
    {
        Objects.requireNonNull(principal, "AzureADUserPrincipal");
        if (!principal.getType().getUserDirectory().isForUse())
        {
            //unit testing
            if (forceRefresh)
            {
                // Test objects cannot be reloaded, so a forced refresh is rejected instead of
                // silently ignored.
                throw new MessageException("Can't force refresh of profile for " + principal.getDisplayName() + " since it is a test object.");
            }
            return false; //doesn't change, so nothing to do
        }
        else if (forceRefresh)
        {
            //normal usage (force)
            AzureADProfilePicture result = getOrLoadInstanceNormal(principal, new Date(), onProfilePictureAdded, p -> retrieveProfilePhotoMetadata(p));
            // getOrLoadInstanceNormal turns failures into an error instance instead of throwing,
            // so the error has to be rethrown here to honour this method's IOException contract.
            result.checkFailedToLoadX(); //ensure any error is also reported now
            return true; //changed
        }
        else
        {
            //normal usage (if needed)
            AzureADProfilePicture newOrRefreshed = getNewOrRefreshedInstanceNormal(principal, onProfilePictureAdded, p -> retrieveProfilePhotoMetadata(p));
            if (newOrRefreshed == null)
            {
                return false; //no need to refresh, so nothing changed
            }
            return true; //refreshed
        }
    }

    /**
     * Clears only the saved profile picture collection from the tracker, not any stored image.
     */
    public static final boolean remove(AzureADPrincipal<?> principal) throws IOException
    {
        return AzureADPrincipalProfile.tracker().clear(principal.getEncodingParts(), StandardPrincipalMetadataCollectionType.PROFILE_PICTURE);
    }

    /**
     * Gets the profile picture for a group, loading and saving it from Azure if needed. If the saved profile picture information does not need to be reloaded for the requested
     * freshness, it will be returned. Otherwise, it will be refreshed from Azure.
     * <p>
     * If you do not call <code>checkValidX()</code> or <code>checkValidQ()</code>, you cannot tell the difference between a missing picture and a failed response from the
     * Microsoft Graph.
     * </p>
     *
     * @param principal An <code>AzureADGroupPrincipal</code>. Cannot be <code>null</code>.
     * @param requestedFreshness The least fresh acceptable profile picture.
     * @param onProfilePictureAdded An object to take additional actions after a new profile picture has been downloaded. May be <code>null</code>.
     *
     * @return an <code>AzureADProfilePicture</code>.
     */
    public static final AzureADProfilePicture getOrLoadInstance(AzureADGroupPrincipal principal, Date requestedFreshness,
            IOConsumer<? super StoredPicture> onProfilePictureAdded)
    {
        if (principal.getType().getUserDirectory().isForUse())
        {
            return getOrLoadInstanceNormal(principal, requestedFreshness, onProfilePictureAdded, p -> retrieveProfilePhotoMetadata(p)); //normal usage
        }
        return getOrLoadInstanceForTesting(principal, p -> retrieveProfilePhotoMetadata(p)); //testing
    }

    /**
     * Loads a new profile picture for a group if needed; forces a reload if requested. If the saved profile picture information does not need to be reloaded, this method
     * returns <code>false</code> without performing any refresh. Otherwise the profile picture is refreshed from Azure (and downloaded and saved in the application if it has
     * changed) and the method returns <code>true</code>.
     *
     * @param principal An <code>AzureADGroupPrincipal</code>. Cannot be <code>null</code>.
     * @param forceRefresh A boolean indicating if the profile picture state is to be reloaded even if it is fresh.
     * @param onProfilePictureAdded An object to take additional actions after a new profile picture has been discovered and downloaded. May be <code>null</code>.
     *
     * @return <code>true</code> if the profile picture was reloaded; <code>false</code> if no reload was needed.
     *
     * @throws IOException if there was an error refreshing the profile picture.
     */
    public static final boolean refresh(AzureADGroupPrincipal principal, boolean forceRefresh, IOConsumer<? super StoredPicture> onProfilePictureAdded) throws IOException
    {
        Objects.requireNonNull(principal, "AzureADGroupPrincipal");
        if (!principal.getType().getUserDirectory().isForUse())
        {
            //unit testing
            if (forceRefresh)
            {
                throw new MessageException("Can't force refresh of profile picture for " + principal.getDisplayName() + " since it is a test object.");
            }
            return false; //doesn't change, so nothing to do
        }
        else if (forceRefresh)
        {
            //normal usage (force)
            AzureADProfilePicture result = getOrLoadInstanceNormal(principal, new Date(), onProfilePictureAdded, p -> retrieveProfilePhotoMetadata(p));
            result.checkFailedToLoadX(); //ensure any error is also reported now
            return true; //changed
        }
        else
        {
            //normal usage (if needed)
            AzureADProfilePicture newOrRefreshed = getNewOrRefreshedInstanceNormal(principal, onProfilePictureAdded, p -> retrieveProfilePhotoMetadata(p));
            if (newOrRefreshed == null)
            {
                return false; //no need to refresh, so nothing changed
            }
            return true; //refreshed
        }
    }

    /**
     * Gets an "abstract" profile picture for roles. This isn't a real profile picture, but this allows any profile picture related code to safely return a placeholder
     * profile picture for roles.
     *
     * @return the shared placeholder <code>AzureADProfilePicture</code> for roles.
     */
    public static final AzureADProfilePicture getRolePlaceholder()
    {
        return ROLE_PLACEHOLDER;
    }

    /**
     * Downloads the current user profile photo from Azure.
     *
     * <p>
     * Most callers should use <code>getInstance()</code> and <code>refresh()</code> instead of calling this method to ensure that profile photos and metadata are managed well
     * within the application.
     * </p>
     *
     * @param principal an <code>AzureADUserPrincipal</code>. Cannot be <code>null</code>
     *
     * @return an <code>InputStream</code>.
     *
     * @throws IOException if it fails to retrieve the profile photo from Azure.
     *
     */
    public static final InputStream downloadProfilePhoto(AzureADUserPrincipal principal) throws IOException
    {
        return getProfilePhoto(principal, principal.getAzureADType().getGraphClient().users(principal.getId()).photo());
    }

    /**
     * Downloads the current group principal profile picture from Azure.
     *
     * <p>
     * Most callers should use <code>getInstance()</code> and <code>refresh()</code> instead of calling this method to ensure that profile pictures and metadata are managed well
     * within the application.
     * </p>
     *
     * @param principal an <code>AzureADGroupPrincipal</code>. Cannot be <code>null</code>; must not be a role.
     *
     * @return an <code>InputStream</code>.
     *
     * @throws IOException if it fails to retrieve the group profile picture from Azure.
     *
     */
    public static final InputStream downloadProfilePhoto(AzureADGroupPrincipal principal) throws IOException
    {
        // Roles are rejected with an unchecked exception, not an IOException.
        if (principal.isRole())
        {
            throw new IllegalArgumentException(principal + " is a role, not an ordinary group.");
        }
        ProfilePhotoRequestBuilder reqBuilder = principal.getAzureADType().getGraphClient().groups(principal.getId()).photo();
        return getProfilePhoto(principal, reqBuilder);
    }

    /* ***************************************************
     * Test case support methods
     * ***************************************************/

    /**
     * Creates a test instance of <code>AzureADProfilePicture</code> without saving it in the tracker. Errors are rethrown as <code>UncheckedIOException</code>s.
     *
     * @return an <code>AzureADProfilePicture</code>.
     *
     */
    private static final AzureADProfilePicture createInstanceForTesting(AzureADPrincipal<?> principal, IOSupplier<ProfilePhoto> retrievePhotoMetadata)
    {
        try
        {
            return createInstance(principal, null, null, retrievePhotoMetadata.get(), false); //testing path
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Special version of <code>getOrLoadInstance()</code> for use in a test environment. The profile picture is kept in the internal request state rather than in the tracker,
     * and is created with the supplied creator if not yet present.
     *
     * @param <P> The current principal type.
     * @param principalEncoding the encoding of the principal.
     * @param creator creates the profile picture if it is not yet in the request state.
     *
     * @return an <code>AzureADProfilePicture</code>.
     *
     * @throws IOException if the creator failed with an I/O error.
     */
    private static final AzureADProfilePicture getOrLoadInstanceForTesting(String principalEncoding, Supplier<AzureADProfilePicture> creator)
            throws IOException
    {
        try
        {
            return ThreadLocalData_.getRequest().getInternalRequestState().getOrSetValue("_test_AzureADProfilePicture:" + principalEncoding, AzureADProfilePicture.class,
                    creator);
        }
        catch (UncheckedIOException e)
        {
            // The supplier cannot throw checked exceptions, so createInstanceForTesting wraps
            // them. They are unwrapped here to restore the original IOException.
            throw e.getCause();
        }
    }

    private static final <P extends AzureADPrincipal<?>> AzureADProfilePicture getOrLoadInstanceForTesting(
            P principal, IOFunction<P, ProfilePhoto> getProfilePhotoMetadata)
    {
        try
        {
            return getOrLoadInstanceForTesting(principal.getEncoding(), () -> createInstanceForTesting(principal, () -> getProfilePhotoMetadata.apply(principal)));
        }
        catch (IOException e)
        {
            // Test errors are not saved in the tracker (false).
            return createErrorInstance(principal, e, false);
        }
    }

    /**
     * Normal (non-test) implementation of <code>getOrLoadInstance()</code>.
     *
     * @return an <code>AzureADProfilePicture</code>.
     *
     */
    private static final <P extends AzureADPrincipal<?>> AzureADProfilePicture getOrLoadInstanceNormal(
            P principal, Date requestedFreshness, IOConsumer<? super StoredPicture> onProfilePictureAdded,
            IOFunction<P, ProfilePhoto> getProfilePhotoMetadata)
    {
        // The retriever receives the cached collection so an unchanged eTag can reuse the stored
        // file. It saves to the tracker (true); persistence failures are only logged.
        return getOrLoadInstanceNormal(principal, requestedFreshness,
                cached -> createInstanceFromMetadataAndPicture(principal, requestedFreshness, onProfilePictureAdded, () -> getProfilePhotoMetadata.apply(principal), cached, true),
                error -> createErrorInstance(principal, error, true),
                (cached, error) -> createErrorAndCachedInstance(principal, cached, error),
                cached -> createInstance(principal, cached));
    }

    private static final AzureADProfilePicture getOrLoadInstanceNormal(AzureADPrincipal<?> principal, Date requestedFreshness,
            IOFunction<PrincipalMetadataCollection, AzureADProfilePicture> retriever,
            Function<IOException, AzureADProfilePicture> errorCreator,
            BiFunction<PrincipalMetadataCollection, IOException, AzureADProfilePicture> errorCachedCreator,
            Function<PrincipalMetadataCollection, AzureADProfilePicture> cachedCreator)
    {
        try (Resource runningTimer = Meter.extIdentityGetOrRetrievePicture.getTimer().start())
        {
            PrincipalEncodingParts encodingParts = principal.getEncodingParts();
            final PrincipalMetadataCollection cached = loadMetadataCollection(encodingParts);
            // When the cache is fresh enough for the requested date, no Graph call is made.
            if (!AzureADPrincipalProfile.shouldLoadOrReload(principal.getAzureADType(), cached, requestedFreshness))
            {
                return cachedCreator.apply(cached);
            }

            AzureADProfilePicture picture;
            try
            {
                picture = retriever.apply(cached);
            }
            catch (IOException e)
            {
                //error trying to get metadata
                if (cached == null)
                {
                    //hasn't ever checked for a profile picture before
                    return errorCreator.apply(e);
                }
                //something had previously been loaded and we need to preserve it as much as possible
                return errorCachedCreator.apply(cached, e);
            }
            return picture;
        }
    }

    private static final <P extends AzureADPrincipal<?>> AzureADProfilePicture getNewOrRefreshedInstanceNormal(
            P principal, IOConsumer<? super StoredPicture> onProfilePictureAdded, IOFunction<P, ProfilePhoto> getProfilePhotoMetadata)
            throws IOException
    {
        PrincipalEncodingParts encodingParts = principal.getEncodingParts();
        final PrincipalMetadataCollection lastSavedPictureMetadataCollection = loadMetadataCollection(encodingParts);

        // A null freshness is passed, leaving the reload decision to shouldLoadOrReload's default
        // rule for the saved collection.
        if (AzureADPrincipalProfile.shouldLoadOrReload(principal.getAzureADType(), lastSavedPictureMetadataCollection, null))
        {
            // The fetched metadata is compared against the last saved collection, so an unchanged
            // eTag avoids a new download.
            return createInstance(principal, onProfilePictureAdded, lastSavedPictureMetadataCollection, getProfilePhotoMetadata.apply(principal), true);
        }
        return null;
    }

    private static final ProfilePhoto retrieveProfilePhotoMetadata(AzureADUserPrincipal principal) throws IOException
    {
        try (Resource runningTimer = principal.startRetrievalTimer(Meter.extIdentityRetrievePictureMetadata))
        {
            return retrieveProfilePhotoMetadata(principal, principal.getAzureADType().getGraphClient().users(principal.getId()).photo());
        }
    }

    private static final ProfilePhoto retrieveProfilePhotoMetadata(AzureADGroupPrincipal principal) throws IOException
    {
        try (Resource runningTimer = principal.startRetrievalTimer(Meter.extIdentityRetrievePictureMetadata))
        {
            return retrieveProfilePhotoMetadata(principal, principal.getAzureADType().getGraphClient().groups(principal.getId()).photo());
        }
    }

    private static final InputStream getProfilePhoto(AzureADPrincipal<?> principal, ProfilePhotoRequestBuilder reqBuilder) throws IOException
    {
        try
        {
            ProfilePhotoStreamRequest streamReq = reqBuilder.content().buildRequest();
            // The caller owns the returned stream and must close it.
            return streamReq.get();
        }
        catch (ClientException e)
        {
            throw new IOException("Failed to retrieve profile photo for " + principal, e);
        }
    }

    private static final ProfilePhoto retrieveProfilePhotoMetadata(AzureADPrincipal<?> principal, ProfilePhotoRequestBuilder reqBuilder) throws IOException
    {
        try
        {
            // Graph answers with photo metadata only, not image bytes. The image itself is fetched
            // separately through the content request.
            return reqBuilder.buildRequest().get();
        }
        catch (GraphServiceException e)
        {
            // A not-found response means the principal has no photo. That is a normal outcome,
            // reported as null, which later yields a no-picture instance.
            if (GraphQueryUtil.wasNotFound(e))
            {
                //didn't have a profile picture (so good)
                return null;
            }
            // Any other service failure, and any client failure, becomes an IOException naming the
            // principal.
            throw new IOException("Failed to retrieve profile photo metadata for " + principal, e);
        }
        catch (ClientException e)
        {
            throw new IOException("Failed to retrieve profile photo metadata for " + principal, e);
        }
    }

    private static final AzureADProfilePicture createInstanceFromMetadataAndPicture(AzureADPrincipal<?> principal, Date requestedFreshness,
            IOConsumer<? super StoredPicture> onProfilePictureAdded,
            IOSupplier<ProfilePhoto> retrievePhotoMetadata, PrincipalMetadataCollection cached, boolean saveInTracker) throws IOException
    {
        // Metadata is fetched inside this call, so a retrieval failure propagates as IOException
        // before anything is saved.
        AzureADProfilePicture profilePicture = createInstanceAndInstallPicture(principal, onProfilePictureAdded, cached, retrievePhotoMetadata.get());
        if (saveInTracker)
        {
            try
            {
                // A failure to persist is logged but not thrown. The caller still gets the freshly
                // built instance.
                AzureADPrincipalProfile.tracker().save(profilePicture.metadataCollection);
            }
            catch (IOException | RuntimeException e)
            {
                Debug.logError(e, "There was an unexpected failure attempting to persist the profile picture for " + principal + ".");
            }
        }
        return profilePicture;
    }

    static final void save(PrincipalMetadataCollection details)
    {
        try
        {
            AzureADPrincipalProfile.tracker().save(details);
        }
        catch (IOException | RuntimeException e)
        {
            // Persistence failures are logged, never thrown, so callers always get their in-memory
            // instance.
            Debug.logError(e, "There was an unexpected failure attempting to persist the profile picture metadata for " + details.getEncodingParts().getEncoding() + ".");
        }
    }

    private static final AzureADProfilePicture createErrorInstance(AzureADPrincipal<?> principal, IOException fatalError, boolean saveInTracker)
    {
        PrincipalMetadataCollection details = DefaultPrincipalMetadataCollection.createInstance(principal.getEncodingParts(), StandardPrincipalMetadataCollectionType.PROFILE_PICTURE, ImmutableMap.of(AzureADPrincipalProfile.PROP_NAME_ERROR_MESSAGE, Objects.toString(fatalError.getMessage(), fatalError.toString())), new Date());
        ProfilePictureProperty prop = loadProfilePictureProperty(details);
        AzureADProfilePicture instance = new AzureADProfilePicture(details, fatalError, prop);
        if (saveInTracker)
        {
            save(details);
        }
        return instance;
    }

    private static final AzureADProfilePicture createErrorAndCachedInstance(AzureADPrincipal<?> principal, PrincipalMetadataCollection cached, IOException fatalError)
    {
        // The error copy is always saved, unlike createErrorInstance, which saves only on request.
        PrincipalMetadataCollection details = AzureADPrincipalProfile.createCopyOfCollectionWithError(cached, fatalError);
        ProfilePictureProperty prop = loadProfilePictureProperty(details);
        AzureADProfilePicture instance = new AzureADProfilePicture(details, fatalError, prop);
        save(details);
        return instance;
    }

    /**
     * cached must not be null, because loadProfilePictureProperty rejects null.
     */
    private static final AzureADProfilePicture createInstance(AzureADPrincipal<?> principal, PrincipalMetadataCollection cached)
    {
        return new AzureADProfilePicture(cached, null, loadProfilePictureProperty(cached));
    }

    private static final AzureADProfilePicture createInstance(AzureADPrincipal<?> principal, IOConsumer<? super StoredPicture> onProfilePictureAdded,
            PrincipalMetadataCollection lastSavedMetadata, ProfilePhoto profileMetadata, boolean saveInTracker) throws IOException
    {
        AzureADProfilePicture profilePicture = createInstanceAndInstallPicture(principal, onProfilePictureAdded, lastSavedMetadata, profileMetadata);
        if (saveInTracker)
        {
            try
            {
                AzureADPrincipalProfile.tracker().save(profilePicture.metadataCollection);
            }
            catch (IOException | RuntimeException e)
            {
                Debug.logError(e, "There was an unexpected failure attempting to persist the profile picture for " + principal + ".");
            }
        }
        return profilePicture;
    }

    /**
     * Builds the stored layout. The "prop" namespace holds the picture property, and the
     * "original" namespace holds Graph's raw additional data, including the media eTag and content
     * type.
     */
    private static final PrincipalMetadataCollection createMetadataCollection(AzureADPrincipal<?> principal, ProfilePhoto originalProfilePhotoMetadata,
            ProfilePictureProperty profileProp, Date now)
    {
        //copy the properties to the "prop" namespace
        Map<String, String> properties = new LinkedHashMap<>();
        GetPutProperty props = SimpleProperties.asGetPutProperty(properties);
        profileProp.saveInstance(props.getNamespace(AzureADProfilePicture.PROP_NS_PROP));

        //copy the raw options to the "original" namespace
        ImmutableMap.Builder<String, String> originalProperties = ImmutableMap.builder();
        for (Map.Entry<String, JsonElement> e : originalProfilePhotoMetadata.additionalDataManager().entrySet())
        {
            // Each JSON value from Graph's additional data is converted into string properties
            // under its key.
            JSONUtil.addProperty(e.getKey(), e.getValue(), originalProperties);
        }
        props.getNamespace(AzureADProfilePicture.PROP_NS_ORIGINAL).copyFrom(originalProperties.build());

        return DefaultPrincipalMetadataCollection.createInstance(principal.getEncodingParts(), StandardPrincipalMetadataCollectionType.PROFILE_PICTURE,
                ImmutableMap.copyOf(properties), now);
    }

    /**
     * Loads the last saved profile picture metadata collection for a principal. If none has been saved, <code>null</code> will be returned.
     * <p>
     * If any error occurs attempting to load the metadata, it is logged and <code>null</code> will be returned.
     * </p>
     *
     * @param encodingParts a source principal encoding parts.
     *
     * @return a <code>PrincipalMetadataCollection</code>, or <code>null</code> if none was saved or it could not be loaded.
     *
     */
    private static final PrincipalMetadataCollection loadMetadataCollection(
            PrincipalEncodingParts encodingParts)
    {
        try
        {
            return AzureADPrincipalProfile.tracker().load(encodingParts, StandardPrincipalMetadataCollectionType.PROFILE_PICTURE);
        }
        catch (IOException | RuntimeException e)
        {
            Debug.logError(e, "There was an unexpected failure attmepting to load the external principal profile picture metadata for " + encodingParts.getEncoding()
                    + ".");
            return null;
        }
    }

    /**
     * A null saved eTag always counts as changed. A saved eTag compared with a missing current
     * eTag also counts as changed, because equals(null) is false.
     */
    private static final boolean hasChanged(ProfilePhoto photoMetadata, String lastETag)
    {
        if (lastETag == null)
        {
            //nothing was saved before, so treat it as changed
            return true;
        }
        //compare to state that was last seen
        return !lastETag.equals(getETag(photoMetadata));
    }

    /**
     * Decides whether a fresh download is needed. No metadata means no picture, and nothing is
     * downloaded. Otherwise the picture is downloaded again when the eTag differs, when the saved
     * property is invalid, or when the stored file can no longer be found. Only when all three
     * checks pass is the saved picture reused.
     */
    private static final AzureADProfilePicture createInstanceAndInstallPicture(AzureADPrincipal<?> principal,
            IOConsumer<? super StoredPicture> onProfilePictureAdded,
            PrincipalMetadataCollection lastSavedMetadata, ProfilePhoto photoMetadata)
            throws IOException
    {
        if (photoMetadata == null)
        {
            //no profile picture it seems (so bail out immediately)
            return createInstanceForNoPicture(principal.getEncodingParts());
        }

        //do we have a more recent copy than the last that was downloaded?
        if (hasChanged(photoMetadata, getETag(lastSavedMetadata)))
        {
            return downloadAndInstallLatestPicture(principal, onProfilePictureAdded, photoMetadata);
        }
        //use the version we know is there
        ProfilePictureProperty prop = loadProfilePictureProperty(lastSavedMetadata);
        if (!prop.isValid())
        {
            //for some reason don't have a valid profile picture
            return downloadAndInstallLatestPicture(principal, onProfilePictureAdded, photoMetadata);
        }
        StoredPicture stored = AzureADProfilePicture.getProfilePictureManager(principal).getPicture(prop.getFileName());
        if (stored == null)
        {
            //download it again (since it is missing)
            return downloadAndInstallLatestPicture(principal, onProfilePictureAdded, photoMetadata);
        }
        //return the last saved version as it is still valid
        return new AzureADProfilePicture(lastSavedMetadata.withUpdatedDate(new Date()), null, prop);
    }

    /**
     * Creates an <code>AzureADProfilePicture</code> for principals that currently do not have any profile picture.
     *
     * @param encodingParts a source principal encoding parts.
     *
     * @return an <code>AzureADProfilePicture</code> object. Never <code>null</code>.
     *
     */
    private static final AzureADProfilePicture createInstanceForNoPicture(PrincipalEncodingParts encodingParts)
    {
        // The empty property map leaves no eTag, so exists() returns false and getStoredPicture
        // returns null.
        return new AzureADProfilePicture(DefaultPrincipalMetadataCollection.createInstance(encodingParts, StandardPrincipalMetadataCollectionType.PROFILE_PICTURE,
                ImmutableMap.of(), new Date()), null, ProfilePictureProperty.loadInstanceFromStoredEncoding(SimpleProperties.emptyGetProperty(), encodingParts));
    }

    /**
     * The first try only wraps runtime failures from the download. If it throws, downloadedPicture
     * is never assigned and the finally block below is not reached. Once the download succeeds,
     * the temp file is deleted in every outcome, so nothing may use it after addPicture returns.
     */
    private static final AzureADProfilePicture downloadAndInstallLatestPicture(AzureADPrincipal<?> principal,
            IOConsumer<? super StoredPicture> onProfilePictureAdded, ProfilePhoto photoMetadata) throws IOException
    {
        TempFile downloadedPicture;
        try
        {
            // Download metadata (name and content type) is derived from Graph's metadata before
            // the stream is opened.
            downloadedPicture = getDownloadedPicture(principal, photoMetadata);
        }
        catch (RuntimeException e)
        {
            throw new IOException("There was an unexpected failure attmepting to download the profile photo for " + principal.toDisplayString() + ".", e);
        }

        try
        {
            StoredPicture stored = AzureADProfilePicture.getProfilePictureManager(principal).addPicture(downloadedPicture);
            ProfilePictureProperty prop = ProfilePictureProperty.createInstanceForExternalPrincipal(principal.getEncodingParts(), stored);

            //do any immediate fixups
            if (onProfilePictureAdded != null)
            {
                try
                {
                    // An IOException from the callback is only logged, and the new picture stays
                    // installed. A RuntimeException from the callback falls through to the outer
                    // catch and becomes an IOException, even though addPicture has already run.
                    onProfilePictureAdded.accept(stored);
                }
                catch (IOException e)
                {
                    Debug.logWarning(Debug.extidentity, e, "Unexpected failure in post-processing after adding new profile picture " + stored);
                }
            }
            // The new collection records the Graph eTag in the "original" namespace. That is where
            // hasChanged compares it on the next refresh.
            return new AzureADProfilePicture(createMetadataCollection(principal, photoMetadata, prop, new Date()), null, prop);
        }
        catch (RuntimeException e)
        {
            throw new IOException("There was an unexpected failure attmepting to install profile photo for " + principal, e);
        }
        finally
        {
            downloadedPicture.delete();
        }
    }

    private static final TempFile getDownloadedPicture(
            AzureADPrincipal<?> principal, ProfilePhoto photoMetadata) throws IOException
    {
        FileData metadata = createProfilePhotoMetadata(principal, photoMetadata);
        // The download stream and the timer are closed once the temp file has been created from
        // the stream, or on failure.
        try (Resource runningTimer = principal.startRetrievalTimer(Meter.extIdentityRetrievePicture);
                InputStream download = principal.downloadLatestAzureADProfilePhoto())
        {
            FileFactory.TempFileParameters params = new FileFactory.SimpleTempFileParameters(
                    download, //from stream
                    metadata, //metadata
                    false,
                    ThreadLocalData_.getUser(), //this is the user
                    JavaFileUtil.stripExtension(metadata.getFilename()), //some name we can use as a base
                    metadata.getExtension()); //with this extension

            return Engine.files.createNewTempFile(params);
        }
    }

    /**
     * Creates the application metadata for a downloaded profile picture. This logic attempts to pick a decent filename for the profile picture - not the best name in the
     * world, but reasonable.
     *
     * @param principal the principal the profile picture is being created for. Cannot be <code>null</code>.
     * @param photoMetadata the profile picture metadata as returned by Azure AD. Cannot be <code>null</code>.
     *
     * @return an <code>FileData</code> object. Never <code>null</code>.
     *
     */
    private static final FileData createProfilePhotoMetadata(AzureADPrincipal<?> principal, ProfilePhoto photoMetadata)
    {
        // The content type is null if Graph did not report one. The extension then comes from
        // whatever MimeTypeManager gives for it.
        String contentType = getImageContentType(photoMetadata);
        String ext = MimeTypeManager.getExtFromMimeType(contentType);

        // The filename is the principal's default profile picture name plus "." and the extension
        // derived from the content type.
        return FileData.createFromFileNameAndContentType(
                PrincipalUtil.getDefaultFileNameForProfilePicture(principal) + "." + ext, //filename
                contentType);
    }

    private static final String getImageContentType(ProfilePhoto photoMetadata)
    {
        JsonElement json = photoMetadata.additionalDataManager().get(PROP_NAME_CONTENT_TYPE);
        if (json == null)
        {
            return null;
        }
        return json.getAsString();
    }

    private static final String getETag(ProfilePhoto photoMetadata)
    {
        JsonElement json = photoMetadata.additionalDataManager().get(PROP_NAME_ETAG);
        if (json == null)
        {
            return null;
        }
        return json.getAsString();
    }

    private static final String getETag(PrincipalMetadataCollection pictureMetadataCollection)
    {
        if (pictureMetadataCollection == null)
        {
            return null;
        }
        // Reads the eTag saved in the "original" namespace. A null collection means nothing was
        // saved, so null is returned.
        return pictureMetadataCollection.asGetProperty().getNamespace(PROP_NS_ORIGINAL).getProperty(PROP_NAME_ETAG);
    }

    private static final ProfilePictureProperty loadProfilePictureProperty(PrincipalMetadataCollection pictureMetadataCollection)
    {
        //only valid if there is metadata
        Objects.requireNonNull(pictureMetadataCollection, "profile picture metadata");
        return ProfilePictureProperty.loadInstanceFromProperties(pictureMetadataCollection.asGetProperty().getNamespace(PROP_NS_PROP),
                pictureMetadataCollection.getEncodingParts());
    }

    private AzureADProfilePicture(PrincipalMetadataCollection pictureMetadataCollection, IOException fatalError, ProfilePictureProperty prop)
    {
        super(pictureMetadataCollection, fatalError);
        this.prop = prop;
    }

    /**
     * Gets all the properties saved for the profile picture. Changes are not allowed to this object.
     *
     * @return a <code>GetProperty</code> object.
     *
     */
    public final GetProperty getAllProperties()
    {
        return metadataCollection.asGetProperty();
    }

    /**
     * Returns the values for the original profile picture properties provided by Azure AD. Changes are not allowed to this object.
     *
     * @return a <code>GetProperty</code> object.
     *
     */
    public final GetProperty getOriginalProperties()
    {
        return getAllProperties().getNamespace(PROP_NS_ORIGINAL);
    }

    /**
     * Gets the version identifier as of the last time the metadata were updated.
     *
     * @return a <code>String</code>.
     *
     */
    public final String getVersionId()
    {
        // The version changes whenever the collection's update date changes, including when an
        // unchanged picture is reused.
        return NativeTypeConversion.longToString(metadataCollection.getLastUpdated().getTime());
    }

    /**
     * Gets the eTag for the current profile picture.
     *
     * @return a <code>String</code> containing the eTag. <code>null</code> if unknown or if there is no profile picture.
     *
     */
    public final String getETag()
    {
        return getOriginalProperties().getProperty(AzureADProfilePicture.PROP_NAME_ETAG);
    }

    /**
     * Checks if a profile picture exists, i.e. if there is a non-blank eTag.
     *
     * @return a boolean. <code>true</code> if a profile picture currently exists. <code>false</code> if there is no profile picture for this principal.
     *
     */
    public final boolean exists()
    {
        // Null, empty and whitespace-only eTags all mean no picture, which covers no-picture
        // instances and error instances.
        if (StringUtils.isBlank(getETag()))
        {
            return false;
        }
        return true;
    }

    /**
     * Checks whether the saved profile picture information records an error.
     *
     * @return <code>false</code> if the only saved property is an error message; <code>true</code> otherwise.
     *
     */
    public final boolean checkValidQ()
    {
        // An error is recognised only when errorMessage is the sole saved property. For example,
        // {errorMessage: "x"} gives false, while {errorMessage: "x", any other key} gives true.
        Map<? super String, ?> rawProps = metadataCollection.asMap();
        if (rawProps.size() == 1)
        {
            Object errorMessage = rawProps.get(AzureADPrincipalProfile.PROP_NAME_ERROR_MESSAGE);
            if (errorMessage != null)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if the profile picture information is in an error state. A principal not having any profile picture is not an error.
     *
     * @throws IOException if the profile picture information is in an error state. If this method returns normally then it has not encountered any error condition.
     *
     */
    public final void checkValidX() throws IOException
    {
        Map<? super String, ?> rawProps = metadataCollection.asMap();
        if (rawProps.size() == 1)
        {
            Object errorMessage = rawProps.get(AzureADPrincipalProfile.PROP_NAME_ERROR_MESSAGE);
            if (errorMessage != null)
            {
                // Any failure recorded on this instance is reported first through
                // checkFailedToLoadX. The saved message is thrown only if that call returns
                // normally.
                checkFailedToLoadX();
                throw new IOException(errorMessage.toString());
            }
        }
    }

    /**
     * Returns the name of the locally stored file for the profile picture.
     *
     * @return a <code>String</code>. May be <code>null</code> if there is no profile picture or unknown.
     *
     */
    public final String getFilename()
    {
        return prop.getFileName();
    }

    public final ProfilePictureProperty getPictureProperty()
    {
        return prop;
    }

    /**
     * If the profile picture has been downloaded then this method will retrieve the current downloaded profile picture.
     *
     * @return a <code>StoredPicture</code> object or <code>null</code> if there is no profile picture.
     *
     * @throws IOException if the profile picture information is in an error state or the lookup fails.
     */
    public final StoredPicture getStoredPicture() throws IOException
    {
        //report any recorded error first
        checkValidX();
        // Lookup goes through the engine's shared manager using the saved encoding parts and
        // filename, not the principal's own manager used when installing.
        if (exists())
        {
            return Engine.admin.getProfilePictureManager().getPicture(metadataCollection.getEncodingParts(), getFilename());
        }

        //no profile picture
        return null;
    }

    public final Date getLastRefreshed()
    {
        // This date is also moved forward when an unchanged picture is reused after a check.
        return metadataCollection.getLastUpdated();
    }
}
