/*
 * Represents a directory user as a principal. Names and e-mail addresses come from a lazily loaded
 * user profile, falling back to the linked application user or a placeholder. Profile details are
 * filtered into labelled entries according to whether the viewer is an admin, is using an
 * address-book view, or is the user itself. Refresh methods hand off to the profile and picture
 * helpers, either forcing a reload or reloading only when outdated. Group membership is read
 * through the Graph client's transitive memberOf request for this user's id, and a user has no
 * members of its own.
 */
package com.bralatix.azuread.admin.principal;

import com.microsoft.graph.requests.DirectoryObjectCollectionWithReferencesPage;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalCacheFiller;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;

import core.traction.journal.atom.User_;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.admin.DefaultPrincipalEncodingParts;
import tsi.sdk.admin.principal.PrincipalUtil;

public final class AzureADUserPrincipal
	extends AzureADPrincipal<AzureADUserProfile>
{

  /**
   * Creates the principal encoding identifying a user by object-ID.
   *
   * @param oid User object-ID.
   *
   * @return Principal encoding.
   */
  public static final String createEncodingForUserOid(String oid)
  {
    // The encoding combines the type name, the standard USER object type and the oid. A null oid
    // throws NullPointerException with the message "user OID" before any encoding happens.
    return DefaultPrincipalEncodingParts
        .createEncoding(AzureADType.NAME, Principal.StandardObjectType.USER, Objects.requireNonNull(oid, "user OID"));
  }

  /**
   * Maps a profile property name to the label shown in the details, or returns null to hide it.
   * Contact addresses appear only in address-book views, user type and account names appear only
   * to admins, and the user principal name appears to admins or to the user itself. For example,
   * "city" with addressBook false returns null, so getDetails skips it.
   */
  private static final String getDetailsKey(String prop, boolean admin, boolean addressBook, boolean self)
  {
    // defaultString turns a null property into "", which falls through to the default branch
    // instead of throwing NullPointerException in the switch.
    switch (StringUtils.defaultString(prop)) {

    case "errorMessage":
      return null;

    // Both properties share the label "Name", so whichever getDetails reaches second overwrites
    // the first in the map.
    case "displayName":
    case "name":
      return "Name";

    case "givenName":
      return "Given Name / First Name";

    case "surname":
      return "Family Name / Surname";

    case "jobTitle":
      return "Job Title";

    case "companyName":
      return "Company";

    case "department":
      return "Department";

    case "officeLocation":
      return "Office Location";

    case "mail":
      return (addressBook ? "Primary Email Address" : null);

    // Indexes 0 to 4 get labels numbered 1 to 5. An index of 5 or more reaches the default branch
    // and is shown under its raw name, and only to address-book or admin views.
    case "otherMails0":
      return (addressBook ? "Alternative Email Address (1)" : null);

    case "otherMails1":
      return (addressBook ? "Alternative Email Address (2)" : null);

    case "otherMails2":
      return (addressBook ? "Alternative Email Address (3)" : null);

    case "otherMails3":
      return (addressBook ? "Alternative Email Address (4)" : null);

    case "otherMails4":
      return (addressBook ? "Alternative Email Address (5)" : null);

    case "mobilePhone":
      return "Mobile Phone";

    // Only index 0 is labelled primary. Indexes 1 to 5 keep the same number in their label.
    case "businessPhones0":
      return "Business Phone (Primary)";

    case "businessPhones1":
      return "Alternative Business Phone (1)";

    case "businessPhones2":
      return "Alternative Business Phone (2)";

    case "businessPhones3":
      return "Alternative Business Phone (3)";

    case "businessPhones4":
      return "Alternative Business Phone (4)";

    case "businessPhones5":
      return "Alternative Business Phone (5)";

    case "faxNumber":
      return "Fax";

    case "streetAddress":
      return (addressBook ? "Street Address" : null);

    case "city":
      return (addressBook ? "City" : null);

    case "state":
      return (addressBook ? "State / Province" : null);

    case "country":
      return (addressBook ? "Country" : null);

    case "postalCode":
      return (addressBook ? "Postal Code" : null);

    case "preferredLanguage":
      return "Preferred Locale";

    case "userType":
      return (admin ? "User Type" : null);

    case "userPrincipalName":
      return ((admin || self) ? "User Principal Name" : null);

    case "sAMAccountName":
      return (admin ? "sAMAccountName" : null);

    case "onPremisesSamAccountName":
      return (admin ? "On-Premises sAMAccountName" : null);

    default:
      // Unknown properties pass through under their own name for address-book or admin views and
      // are hidden otherwise.
      return ((addressBook || admin) ? prop : null);

    }
  }

  public AzureADUserPrincipal(AzureADType type, String id, String uniqueId)
  {
    super(type, id, Principal.StandardObjectType.USER, uniqueId);
  }

  @Override
  public final boolean contains(Principal otherPrincipal, Set<Object> searchedEntities)
  {
    // A user has no members, so it contains only itself. The searched set is not needed.
    return equals(otherPrincipal);
  }

  @Override
  public final String getDisplayName()
  {
    // A blank display name defers to getName, which can itself fall back further.
    String displayName = getProfile().getDisplayName();
    if (StringUtils.isNotBlank(displayName))
      return displayName;
    else
      return getName();
  }

  @Override
  public final String getFullName()
  {
    final AzureADUserProfile profile = getProfile();
    final String fullName = profile.getFullName();
    // The fallback is the profile's display name, not getDisplayName(), so a blank full name with
    // a blank display name yields that blank value.
    return (StringUtils.isBlank(fullName) ? profile.getDisplayName() : fullName);
  }

  @Override
  public final String getName()
  {
    String name = getProfile().getName();
    if (StringUtils.isNotBlank(name))
      return name;

    // With no profile name, the linked application user's name is used; if there is no linked
    // user, the placeholder is returned.
    final User tractionUser = getTractionUser();
    if (tractionUser != null)
      return tractionUser.getName();
    else
      return getUnknownNamePlaceholder();
  }

  @Override
  public final String getDefaultAccountName()
  {
    return getProfile().getPreferredUserName();
  }

  @Override
  public final Set<String> getEmailAddressesImpl()
  {
    return getProfile().getEmailAddresses();
  }

  @Override
  protected final void getDetails(Context ctx, Map<String, String> details, GetProperty info, boolean admin, boolean addressBook)
  {
    // self is false when this principal has no linked user, since the context user is compared
    // with null.
    final boolean self = ctx.getUser().equals(this.getTractionUser());

    for (String prop : info.getPropertyNames()) {
      final String key = getDetailsKey(prop, admin, addressBook, self);
      // A null label means the viewer may not see this property.
      if (key == null) continue;

      // The value may be null and is stored as null.
      String value = info.getProperty(prop);

      // show the preferred language as a readable locale name
      if ("preferredLanguage".equals(prop) && value != null && (admin || self))
        value = Locale.forLanguageTag(value).getDisplayName();

      // The label is always non-null for preferredLanguage, but only admins or the user itself get
      // the readable form. Other viewers see the raw tag; for example, "en-US" becomes "English
      // (United States)" in an English default locale.
      details.put(key, value);
    }
  }

  protected final void addUserProfileDetailsImpl(Context ctx, GetPutProperty target, User_ toUpdate)
  {
    // Passes every profile detail, together with a function that gives each detail its property
    // name.
    super.addUserProfileProperties(ctx, target, toUpdate, getProfile().getAllDetails(), AzureADUserProfile::getUserProfileDetailsPropertyName);
  }

  public final boolean canCheckUserSuppliedCredentials()
  {
    // This principal never checks user-supplied credentials.
    return false;
  }

  @Override
  protected final AzureADUserProfile getProfileIfPresent()
  {
    return AzureADUserProfile.getInstance(this);
  }

  @Override
  protected final AzureADUserProfile getOrLoadProfile()
  {
    return AzureADUserProfile.getOrLoadInstance(this);
  }

  @SuppressWarnings("resource")
  @Override
  public final boolean refreshExternalProfilePicture() throws IOException
  {
    // The permission check runs before the forced refresh is attempted.
    PrincipalUtil.checkExternalProfilePictureAllowedX(this);
    // true forces the refresh, and the callback runs when a picture is added.
    return AzureADProfilePicture.refresh(this, true, this::onProfilePictureAdded);
  }

  @Override
  public final AzureADProfilePicture getAzureADProfilePicture()
  {
    return AzureADProfilePicture.getOrLoadInstance(this, null, this::onProfilePictureAdded);
  }

  @Override
  protected final boolean refreshAzureADProfileIfOutdated() throws IOException
  {
    // false refreshes only if the stored profile is outdated, unlike refreshAzureADProfile, which
    // passes true.
    return AzureADUserProfile.refresh(this, false);
  }

  @Override
  protected final boolean refreshAzureADProfilePictureIfOutdated() throws IOException
  {
    // When external pictures are disallowed, any stored picture is removed and the result of the
    // removal is returned.
    if (allowExternalProfilePicture()) {
      return AzureADProfilePicture.refresh(this, false, this::onProfilePictureAdded);
    } else {
      return AzureADProfilePicture.remove(this);
    }
  }

  @Override
  protected final void refreshAzureADProfile() throws IOException
  {
    AzureADUserProfile.refresh(this, true);
  }

  @Override
  protected final void refreshAzureADProfilePicture() throws IOException
  {
    if (allowExternalProfilePicture()) {
      AzureADProfilePicture.refresh(this, true, this::onProfilePictureAdded);
    } else {
      AzureADProfilePicture.remove(this);
    }
  }

  @Override
  protected final void getMembersInternalImpl(Context ctx, Collection<? super Principal> collector, boolean asAdmin)
  {
    // there are no members for user
  }

  @Override
  protected final void doPreloadOther(PrincipalCacheFiller.Tracker tracker)
  {
    // nothing else to preload
  }

  @Override
  protected final void doRefreshOther(PrincipalCacheFiller.Tracker tracker)
  {
    // nothing else to refresh
  }

  @Override
  protected final DirectoryObjectCollectionWithReferencesPage getMemberOfGroupsWithReferencesPage()
  {
    // transitiveMemberOf includes groups reached through nested membership, not only direct ones.
    return getMemberOfGroupsWithReferencesPage(getAzureADType().getGraphClient().users(getId()).transitiveMemberOf());
  }

  @Override
  final InputStream downloadLatestAzureADProfilePhoto() throws IOException
  {
    return AzureADProfilePicture.downloadProfilePhoto(this);
  }
}
