/*
 * Models an Azure AD group or directory role and its membership, read through the Microsoft Graph
 * client. Membership is a GroupMemberIds made of separate group-id and user-id sets. getMemberIds
 * obtains it through getOrLoadMetadata, passing the in-memory copy, a loader from stored metadata,
 * loadMemberIdsFromAzureAD for live retrieval, and setMemberIds to keep the result. The memberIds
 * field is read and written only by the two synchronized accessors. contains, both member
 * listings, getLastRefreshed and the preload and refresh hooks all go through getMemberIds.
 * Profile, picture and detail display are delegated to AzureADGroupProfile and
 * AzureADProfilePicture.
 */
package com.bralatix.azuread.admin.principal;

import com.google.common.collect.ImmutableSet;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.DirectoryObject;
import com.microsoft.graph.requests.DirectoryObjectCollectionWithReferencesPage;
import com.microsoft.graph.requests.DirectoryObjectCollectionWithReferencesRequestBuilder;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalCacheFiller;
import com.bralatix.sdk.admin.StandardPrincipalMetadataCollectionType;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import java.io.IOException;
import java.io.InputStream;
import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.admin.principal.PrincipalUtil;
import tsi.sdk.admin.principal.Principal_;

/**
 * Represents an Azure AD group.
 */
public final class AzureADGroupPrincipal
  extends AzureADPrincipal<AzureADGroupProfile>
{
  /**
   * Creates a group principal, or a directory role principal if role is set.
   */
  public AzureADGroupPrincipal ( AzureADType type, String encodedId, String encoding, boolean role )
  {
    // The chosen object type is what isRole checks later to pick role endpoints instead of group
    // endpoints.
    super ( type, encodedId, role ? Principal.StandardObjectType.ROLE : Principal.StandardObjectType.GROUP, encoding );
  }

  @Override
  public boolean contains ( Principal otherPrincipal, Set<Object> searchedEntities )
  {
    // Principals of any other kind are never contained. An Azure AD principal whose encoding
    // matches this one, ignoring case, counts as contained, so a group contains itself.
    if( otherPrincipal instanceof AbstractAzureADPrincipal )
    {
      if( getEncoding().equalsIgnoreCase ( otherPrincipal.getEncoding() ) )
      {
        return true;
      }

      return containsAzureADPrincipal ( (AbstractAzureADPrincipal) otherPrincipal );
    }

    return false;
  }

  private final boolean containsAzureADPrincipal ( AbstractAzureADPrincipal otherAzureAdPrincipal )
  {
    // The other principal's kind decides which id set is searched. Groups are looked up among
    // group ids and everyone else among user ids. A null freshness leaves the choice of whether to
    // reload to getOrLoadMetadata.
    return otherAzureAdPrincipal.isGroup()
        ? getMemberIds ( null ).getGroupIds().contains ( otherAzureAdPrincipal.getId() )
        : getMemberIds ( null ).getUserIds().contains ( otherAzureAdPrincipal.getId() );
  }

  @Override
  public final String getDisplayName()
  {
    // When the display name is blank, getName reads the same name again, so the result is then the
    // unknown-name placeholder.
    String displayName = getProfile().getDisplayName();
    if( StringUtils.isNotBlank ( displayName ) )
    {
      return displayName;
    }
    return getName();
  }

  @Override
  public final String getName()
  {
    String name = getProfile().getDisplayName();
    if( StringUtils.isNotBlank ( name ) )
    {
      return name;
    }
    else
    {
      return getUnknownNamePlaceholder();
    }
  }

  @Override
  public final String getDefaultAccountName()
  {
    return null; // Groups don't have usernames/account names.
  }

  @Override
  public final Date getLastRefreshed()
  {
    Principal_.GroupMemberIds currentMemberIds = getCurrentMemberIds();
    if( currentMemberIds == null )
    {
      // Membership hasn't been loaded yet.
      return NEVER_REFRESHED;
    }

    Date whenRefreshedOther = super.getLastRefreshed();
    Date whenRefreshedMemberIds = currentMemberIds.getLastRefreshed();
    // The older of the two times is reported. For example, if the other data was refreshed at
    // 10:00 and membership at 09:00, the answer is 09:00.
    return whenRefreshedMemberIds.before ( whenRefreshedOther ) ? whenRefreshedMemberIds : whenRefreshedOther;
  }

  @Override
  public final Set<Principal> getAvailableMembersInternal()
  {
    // A LinkedHashSet keeps all groups ahead of all users, in the order of the id sets.
    Set<Principal> membersPrincipals = new LinkedHashSet<>();
    Principal_.GroupMemberIds useMemberIds = getMemberIds ( null );
    useMemberIds.getGroupIds().stream().map ( this::groupObjectId2Principal ).forEach ( membersPrincipals::add );
    useMemberIds.getUserIds().stream().map ( this::userObjectId2Principal ).forEach ( membersPrincipals::add );
    return membersPrincipals;
  }

  @Override
  protected final void getMembersInternalImpl ( Context context, Collection<? super Principal> collectInto,
      boolean checkVisibility )
  {
    Principal_.GroupMemberIds useMemberIds = getMemberIds ( null );

    // The visibility check runs only when checkVisibility is true. Otherwise every group member
    // and then every user member is added.
    useMemberIds.getGroupIds().stream().map ( this::groupObjectId2Principal )
        .filter ( ( member ) -> !checkVisibility || member.isVisibleMembers ( context ) ).forEach ( collectInto::add );

    useMemberIds.getUserIds().stream().map ( this::userObjectId2Principal )
        .filter ( ( member ) -> !checkVisibility || member.isVisibleMembers ( context ) ).forEach ( collectInto::add );
  }

  @Override
  protected final void getDetails ( Context context, Map<String, String> collectInto, GetProperty translator,
      boolean authPort, boolean collabPort )
  {
    // Each Graph property is turned into a labelled entry. A property is kept only when the switch
    // sets a label for the requested ports. mailNickname needs collabPort, the named technical
    // fields need authPort, and unlisted names need either one.
    for( String propName : translator.getPropertyNames() )
    {
      String propValue = translator.getProperty ( propName );

      String newKey = null;

      // defaultString makes a null property name hit the default branch. There newKey becomes null
      // again, so the property is dropped.
      switch( StringUtils.defaultString ( propName ) )
      {
        case "errorMessage":
        case "@odata.type":
          // Skip these fields.
          break;

        case "description":
          newKey = i18n.core ( "Description" );
          break;

        case "displayName":
          newKey = "Display Name";
          break;

        case "createdDateTime":
          // The label is set before parsing. If the value is not an ISO offset date-time, the
          // warning is logged and the raw text is still stored under "Created At".
          if( authPort )
          {
            newKey = "Created At";
            try
            {
              propValue =
                  DateFormats.getDateFormat ( 0, 0 ).format (
                      Date.from ( OffsetDateTime.parse ( propValue ).toInstant() ) );
            }
            catch( RuntimeException e )
            {
              Debug.logWarning ( Debug.auth, e, "Failed to parse last renewal date/time " + propValue );
            }
          }
          break;

        case "renewedDateTime":
          if( authPort )
          {
            newKey = "Renewed At";
            try
            {
              propValue =
                  DateFormats.getDateFormat ( 0, 0 ).format (
                      Date.from ( OffsetDateTime.parse ( propValue ).toInstant() ) );
            }
            catch( RuntimeException e )
            {
              Debug.logWarning ( Debug.auth, e, "Failed to parse last renewal date/time " + propValue );
            }
          }
          break;

        case "securityEnabled":
          if( authPort )
          {
            newKey = "Security Enabled";
            // Text that stringToBoolean cannot read falls back to false and is shown as "No".
            propValue = NativeTypeConversion.stringToBoolean ( propValue, false )
                ? i18n.core ( "Yes" ) : i18n.core ( "No" );
          }
          break;

        case "mailEnabled":
          if( authPort )
          {
            newKey = "Mail Enabled";
            propValue = NativeTypeConversion.stringToBoolean ( propValue, false )
                ? i18n.core ( "Yes" ) : i18n.core ( "No" );
          }
          break;

        case "mailNickname":
          if( collabPort )
          {
            newKey = "Mail Nickname";
          }
          break;

        case "securityIdentifier":
          if( authPort )
          {
            newKey = "Security Identifier";
          }
          break;

        case "roleTemplateId":
          if( authPort )
          {
            newKey = "Role Template ID";
          }
          break;

        default:
          // Use the property name as is.
          if( collabPort || authPort )
          {
            newKey = propName;
          }
          break;
      }

      if( newKey != null )
      {
        collectInto.put ( newKey, propValue );
      }
    }
  }

  @Override
  protected final AzureADGroupProfile getProfileIfPresent()
  {
    return AzureADGroupProfile.getInstance ( this );
  }

  @Override
  protected final AzureADGroupProfile getOrLoadProfile()
  {
    return AzureADGroupProfile.getOrLoadInstance ( this );
  }

  @Override
  public final boolean refreshExternalProfilePicture() throws IOException
  {
    PrincipalUtil.checkExternalProfilePictureAllowedX ( this );

    return AzureADProfilePicture.refresh ( this, true, null );
  }

  @Override
  public final AzureADProfilePicture getAzureADProfilePicture()
  {
    AzureADProfilePicture profilePicture;
    // Roles always get the shared placeholder and never load a picture.
    if( isRole() )
    {
      profilePicture = AzureADProfilePicture.getRolePlaceholder();
    }
    else
    {
      profilePicture = AzureADProfilePicture.getOrLoadInstance ( this, null, null );
    }

    return profilePicture;
  }

  @Override
  protected final boolean refreshAzureADProfileIfOutdated() throws IOException
  {
    // Passing false refreshes only if the profile is outdated. The forced variant below passes
    // true.
    return AzureADGroupProfile.refresh ( this, false );
  }

  @Override
  protected final boolean refreshAzureADProfilePictureIfOutdated() throws IOException
  {
    // The callback hands each newly added picture to onProfilePictureAdded.
    // refreshExternalProfilePicture passes null and gets no callback.
    return AzureADProfilePicture.refresh ( this, false, ( p ) -> {
      onProfilePictureAdded ( p );
    } );
  }

  @Override
  protected final void refreshAzureADProfile() throws IOException
  {
    AzureADGroupProfile.refresh ( this, true );
  }

  @Override
  protected final void refreshAzureADProfilePicture() throws IOException
  {
    AzureADProfilePicture.refresh ( this, true, ( p ) -> {
      onProfilePictureAdded ( p );
    } );
  }

  @Override
  protected final void doPreloadOther ( PrincipalCacheFiller.Tracker tracker )
  {
    // Both hooks pass the tracker's requested freshness to getMemberIds, unlike the other callers,
    // which pass null.
    getMemberIds ( tracker.getRequestedFreshness() );
  }

  @Override
  protected final void doRefreshOther ( PrincipalCacheFiller.Tracker tracker )
  {
    getMemberIds ( tracker.getRequestedFreshness() );
  }

  @Override
  protected final DirectoryObjectCollectionWithReferencesPage getMemberOfGroupsWithReferencesPage()
  {
    // Roles give null. Groups query transitiveMemberOf, so groups this group belongs to only
    // indirectly are included.
    return isRole() ? null : getMemberOfGroupsWithReferencesPage(
            getAzureADType()
                .getGraphClient()
                .groups ( getId() )
                .transitiveMemberOf()
    );
  }

  @Override
  final InputStream downloadLatestAzureADProfilePhoto() throws IOException
  {
    return AzureADProfilePicture.downloadProfilePhoto ( this );
  }

  private final Principal_.GroupMemberIds loadMemberIdsFromAzureAD()
  {
    ImmutableSet.Builder<String> groupIdsBuilder = ImmutableSet.builder();
    ImmutableSet.Builder<String> userIdsBuilder = ImmutableSet.builder();

    // Failures are logged and rethrown, so a partial or empty membership is never returned or
    // saved as the group's members.
    try( Resource ignored = startRetrievalTimer ( Meter.extIdentityRetrieveMembers ) )
    {
      // Pages are read until a page is empty, has no next-page link, or comes back null.
      DirectoryObjectCollectionWithReferencesPage membersPage = getMembersFromAzureAD();

      List<DirectoryObject> currentPageMembers = membersPage.getCurrentPage();
      while( !currentPageMembers.isEmpty() )
      {
        for( DirectoryObject member : currentPageMembers )
        {
          // Members without an id cannot be recorded and are skipped.
          if( member.id == null )
          {
            continue;
          }

          switch( StringUtils.defaultString ( member.oDataType ) )
          {
            // Only members whose OData type matches the user type name go into the user set. Any
            // other or missing type goes into the group set. For example, a page holding a user, a
            // group and an entry with a null id gives one user id and one group id.
            case AzureADUserProfile.USER_TYPE_NAME:
              userIdsBuilder.add ( member.id );
              break;

            default:
              groupIdsBuilder.add ( member.id );
              break;
          }
        }

        DirectoryObjectCollectionWithReferencesRequestBuilder nextRequestBuilder = membersPage.getNextPage();
        if( nextRequestBuilder == null )
        {
          break;
        }

        // Each further page is another blocking request to Microsoft Graph.
        membersPage = nextRequestBuilder.buildRequest().get();
        if( membersPage == null )
        {
          break;
        }

        currentPageMembers = membersPage.getCurrentPage();
      }
    }
    catch( ClientException e )
    {
      Debug.logError ( e, "Request to Microsoft servers to get group members for " + getId() + " failed" );
      throw e;
    }
    catch( RuntimeException e )
    {
      Debug.logError ( e, "Unexpected failure looking up group members for " + getId() + " failed" );
      throw e;
    }

    // ImmutableSet drops ids repeated across pages, for example a user reached through two nested
    // groups.
    return new Principal_.GroupMemberIds ( groupIdsBuilder.build(), userIdsBuilder.build() );
  }

  private final DirectoryObjectCollectionWithReferencesPage getMembersFromAzureAD()
  {
    // Roles list only their direct members. Groups use transitiveMembers, so members of nested
    // groups are included.
    return isRole() ? getAzureADType().getGraphClient().directoryRoles ( getId() ).members()
        .buildRequest().get() : getAzureADType().getGraphClient().groups ( getId() )
            .transitiveMembers()
            .buildRequest().get();
  }

  private final Principal_.GroupMemberIds getMemberIds ( Date requestedFreshness )
  {
    // This timer covers the whole get-or-load. The retrieval timer inside loadMemberIdsFromAzureAD
    // measures only the Graph calls.
    try( Resource ignored = Meter.extIdentityGetOrRetrieveMembers.getTimer().start() )
    {
      return getOrLoadMetadata ( getCurrentMemberIds(),
          StandardPrincipalMetadataCollectionType.MEMBERS, requestedFreshness, Principal_.GroupMemberIds::load,
          this::loadMemberIdsFromAzureAD, true, this::setMemberIds );
    }
  }

  private final synchronized Principal_.GroupMemberIds getCurrentMemberIds()
  {
    return this.memberIds;
  }

  private final synchronized void setMemberIds ( Principal_.GroupMemberIds newMemberIds )
  {
    this.memberIds = newMemberIds;
  }

  /**
   * A null value means membership has not been loaded yet. getLastRefreshed relies on this to
   * report NEVER_REFRESHED.
   */
  private Principal_.GroupMemberIds memberIds;
}
