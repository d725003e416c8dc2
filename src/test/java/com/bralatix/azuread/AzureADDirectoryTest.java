/*
 * Checks the directory's principal lookups, exact e-mail search and completion, profiles and
 * detail maps, membership, Graph filter and select strings, lookup option switches and profile
 * freshness against the fixture principals of the support base class. The helpers turn results
 * into encoding lists or insertion-ordered detail maps, so most assertions compare whole lists and
 * check order as well as content. Several tests build a directory variant with some properties
 * overridden and compare its answers with those of the default directory for the same query.
 */
package com.bralatix.azuread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.azuread.admin.AzureADLookupOptions;
import com.bralatix.azuread.admin.principal.AzureADPrincipalProfile;
import com.bralatix.azuread.admin.principal.AzureADType;
import com.bralatix.azuread.admin.principal.AzureADUserPrincipal;
import com.bralatix.azuread.admin.principal.CachedAzureADPrincipal;
import com.bralatix.sdk.admin.EmailCompletion;
import com.bralatix.sdk.admin.LookupOptions;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalCacheFiller;
import com.bralatix.sdk.admin.PrincipalType.LookupType;
import com.bralatix.sdk.admin.StandardPrincipalMetadataCollectionType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.SimpleProperties;
import core.traction.sdk.admin.DefaultPrincipalMetadataCollection;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.junit.jupiter.api.Test;
import tsi.sdk.admin.DefaultPrincipalEncodingParts;
import tsi.sdk.admin.principal.Principal_;

/** Lookups, profiles and membership (jobs A6-A10, A12) and their rules. */
class AzureADDirectoryTest extends AzureTestSupport {
    /**
     * Runs one lookup with a single query string and the same admin context and null second
     * argument for every caller, collecting each returned principal's encoding in the order
     * returned. Only the lookup type, query and options change between assertions.
     */
    private static List<String> lookup(UserDirectory dir, LookupType lookupType, String query, LookupOptions options) {
        List<String> found = new ArrayList<>();
        type(dir).lookup(context("alice", true), null, lookupType, Set.of(query), options).forEach(p -> found.add(p.getEncoding()));
        return found;
    }

    /**
     * Keeps list order, so the membership assertions also check the order in which principals are
     * added.
     */
    private static List<String> encodings(List<Principal> principals) {
        return principals.stream().map(Principal::getEncoding).toList();
    }

    /**
     * Collects the principal's details as seen by this viewer; the admin flag goes into the
     * context, and a9 shows it changes which keys appear.
     */
    private static Map<String, String> details(String encoding, String viewer, boolean admin) {
        Map<String, String> details = new LinkedHashMap<>();
        principal(directory(), encoding).getDetails(context(viewer, admin), details);
        return details;
    }

    @Test
    void a6LookupFindsTheUsersWhoseNamesBeginWithTheQueryAndWithAHostUserWhenAsked() {
        // Default options return both users whose names start with the query. The options with the
        // fourth switch set narrow this to one, which the test name ties to asking for a host
        // user. Migration lookups match a user principal name prefix that includes the @.
        assertEquals(List.of(DANIEL, DANIELLE), lookup(directory(), LookupType.USER, "Dan", new LookupOptions()));
        assertEquals(List.of(DANIEL), lookup(directory(), LookupType.USER, "Dan", new LookupOptions(false, false, false, true, 50)));
        assertEquals(List.of(TOMAS), lookup(directory(), LookupType.USER_PRINCIPAL_MIGRATION, "tomas.novak@", new LookupOptions()));
    }

    @Test
    void a6GroupLookupListsSecurityGroupsBeforeRoles() {
        // An empty query lists three security groups and then two roles, in that order. With the
        // fifth argument set to 2 only the head of that order is kept, so roles are the first to
        // be cut.
        assertEquals(List.of(ALL_STAFF, ENGINEERING, SALES, GLOBAL_ADMIN, USER_ADMIN), lookup(directory(), LookupType.GROUP, "", new LookupOptions()));
        assertEquals(List.of(ALL_STAFF, ENGINEERING), lookup(directory(), LookupType.GROUP, "", new LookupOptions(false, false, false, false, 2)));
    }

    @Test
    void a7FindsAUserByAnyOfItsExactAddresses() {
        // Either of the user's addresses finds it by exact match. An address cut short (no .org)
        // finds nothing and gives null, not an exception.
        assertEquals(DANIEL, type(directory()).findByEmailAddress("dbrooks@example.org").getEncoding());
        assertEquals(TOMAS, type(directory()).findByEmailAddress("tomas.novak@example.org").getEncoding());
        assertNull(type(directory()).findByEmailAddress("dbrooks@example"));
    }

    @Test
    void a8CompletesEmailAddresses() {
        Set<String> addresses = new HashSet<>();
        for (EmailCompletion c : type(directory()).completeEmailAddresses(context("bob", false), "dani", 5, false)) addresses.add(c.getAddress());
        assertEquals(Set.of("daniel.brooks@example.com", "dbrooks@example.org", "danielle.ortiz@example.com"), addresses);
    }

    @Test
    void a9ProfileGivesNamesAddressesAndHostProfileFields() throws IOException {
        Principal_ daniel = principal(directory(), DANIEL);
        assertEquals("Daniel Brooks", daniel.getDisplayName());
        assertEquals("daniel.brooks@example.com", daniel.getName());
        assertEquals(Set.of("daniel.brooks@example.com", "dbrooks@example.org"), daniel.getEmailAddresses());
        // The first refresh's result is ignored; the second returns false, so a profile just
        // refreshed counts as current and is not loaded again.
        daniel.refreshProfileIfOutdated();
        assertFalse(daniel.refreshProfileIfOutdated());
        Map<String, String> hostProfile = new TreeMap<>();
        // Host profile fields are written through a get/put adapter onto a plain map, so single
        // keys can be read back.
        daniel.addUserProfileDetails(context("daniel", false), SimpleProperties.asGetPutProperty(hostProfile));
        assertEquals("Engineering", hostProfile.get("org_department"));
        assertEquals("+1 555 0100", hostProfile.get("phone"));
        assertEquals("All Staff", principal(directory(), ALL_STAFF).getDisplayName());
    }

    @Test
    void a9DetailsDependOnTheViewersRights() {
        // An admin viewer sees the object id, object type and user type.
        Map<String, String> admin = details(DANIEL, "alice", true);
        assertEquals("619b4d69-f796-437a-84ca-03b9ba21e055", admin.get("Microsoft Object ID"));
        assertEquals("User", admin.get("Microsoft Object Type"));
        assertEquals("Member", admin.get("User Type"));
        // The user viewing itself sees its principal name and the locale as a display name, but
        // not the object id.
        Map<String, String> self = details(DANIEL, "daniel", false);
        assertEquals("daniel.brooks@example.com", self.get("User Principal Name"));
        assertEquals("English (United States)", self.get("Preferred Locale"));
        assertFalse(self.containsKey("Microsoft Object ID"));
        // Another non-admin viewer sees the street and the raw locale code, but neither the
        // principal name nor the user type.
        Map<String, String> other = details(DANIEL, "bob", false);
        assertEquals("1 Harbor Way", other.get("Street Address"));
        assertEquals("en-US", other.get("Preferred Locale"));
        assertFalse(other.containsKey("User Principal Name") || other.containsKey("User Type"));
        // A visitor context with no request or response sees neither the primary address nor the
        // city.
        Map<String, String> visitor = new LinkedHashMap<>();
        principal(directory(), DANIEL).getDetails(new com.bralatix.sdk.Context(core.traction.journal.atom.User_.VISITOR, null, null), visitor);
        assertFalse(visitor.containsKey("Primary Email Address") || visitor.containsKey("City"));
        // A group's Security Enabled field is shown to an admin and is absent for a non-admin.
        assertEquals("Yes", details(ALL_STAFF, "alice", true).get("Security Enabled"));
        assertNull(details(ALL_STAFF, "bob", false).get("Security Enabled"));
    }

    @Test
    void a10MembershipIsTransitiveForGroupsAndDirectForRoles() {
        List<Principal> memberOf = new ArrayList<>();
        // Groups are transitive: the user is listed in ALL_STAFF as well as ENGINEERING, and the
        // contains checks below show ENGINEERING is itself inside ALL_STAFF.
        refreshed(directory(), DANIEL).getMemberOf(context("alice", true), memberOf);
        assertEquals(List.of(ALL_STAFF, ENGINEERING), encodings(memberOf));
        List<Principal> members = new ArrayList<>();
        Principal_ engineering = principal(directory(), ENGINEERING);
        // The group is preloaded with a tracker before its members are read.
        engineering.preload(new PrincipalCacheFiller.Tracker(new Date()));
        engineering.getMembers(context("alice", true), members);
        assertEquals(List.of(DANIEL, MARIA, KEVIN), encodings(members));
        // Each contains call gets a fresh visited set. ALL_STAFF contains KEVIN, a member of
        // ENGINEERING, and also the ENGINEERING group itself.
        assertTrue(principal(directory(), ALL_STAFF).contains(principal(directory(), KEVIN), new HashSet<>()));
        assertTrue(principal(directory(), ALL_STAFF).contains(principal(directory(), ENGINEERING), new HashSet<>()));
        assertFalse(principal(directory(), SOCIAL_CLUB).contains(principal(directory(), MARIA), new HashSet<>()));
        // Roles are direct: GLOBAL_ADMIN contains this user and USER_ADMIN does not.
        assertTrue(principal(directory(), GLOBAL_ADMIN).contains(principal(directory(), MARIA), new HashSet<>()));
        assertFalse(principal(directory(), USER_ADMIN).contains(principal(directory(), MARIA), new HashSet<>()));
    }

    @Test
    void a10MembershipIsNotSavedWhenMicrosoftFails() {
        // A variant given a wrong value for azuread_client_secret; refreshing a user and
        // preloading a group must both throw.
        UserDirectory down = variant("azuread-offline", "azuread_client_secret", "not-the-secret");
        assertThrows(RuntimeException.class, () -> refreshed(down, MARIA));
        assertThrows(RuntimeException.class, () -> principal(down, ENGINEERING).preload(new PrincipalCacheFiller.Tracker(new Date())));
        // A separate variant then reports the full membership, GLOBAL_ADMIN included, and
        // ENGINEERING still contains the user, so the failed calls did not save a partial result.
        UserDirectory up = variant("azuread-online");
        List<Principal> memberOf = new ArrayList<>();
        principal(up, MARIA).getMemberOf(context("alice", true), memberOf);
        assertEquals(List.of(ALL_STAFF, ENGINEERING, GLOBAL_ADMIN), encodings(memberOf));
        assertTrue(principal(up, ENGINEERING).contains(principal(up, MARIA), new HashSet<>()));
    }

    @Test
    void a12CacheWrapperForwardsToTheCachedPrincipal() {
        // Principal_.create gives the caching wrapper. It matches, by equality and by display
        // name, a user principal built directly from the object id and encoding, and its
        // createInstance builds that plain user type.
        Principal wrapper = Principal_.create(directory(), DANIEL);
        assertInstanceOf(CachedAzureADPrincipal.class, wrapper);
        AzureADUserPrincipal normal = type(directory()).createNormalPrincipalForUser(Principal.StandardObjectType.USER,
                "619b4d69-f796-437a-84ca-03b9ba21e055", DANIEL);
        assertEquals(normal.getDisplayName(), wrapper.getDisplayName());
        assertEquals(normal, wrapper);
        assertEquals("daniel", wrapper.getTractionUser().getName());
        assertInstanceOf(AzureADUserPrincipal.class, ((CachedAzureADPrincipal) wrapper).createInstance(null, null));
    }

    @Test
    void queryFiltersAndSelectLists() {
        // With these options the filter adds mail, onPremisesSamAccountName and otherMails
        // clauses, and the select list grows from displayName,id to six fields. The quote in the
        // query is doubled, so O'B appears as 'O''B' in every clause.
        AzureADLookupOptions options = new AzureADLookupOptions(false, false, true, false, 50, true, true);
        assertEquals("startswith(surname,'O''B') OR startswith(givenName,'O''B') OR startswith(displayName,'O''B') OR startswith(mail,'O''B')"
                + " OR startswith(onPremisesSamAccountName,'O''B') OR otherMails/any(x:startswith(x,'O''B'))", GraphQueryUtil.getUserFilter("O'B", options));
        assertEquals("startswith(surname,'k') OR startswith(givenName,'k') OR startswith(displayName,'k') OR startswith(userPrincipalName,'k')",
                GraphQueryUtil.getUserPrincipalFilter("k", new AzureADLookupOptions(false, false)));
        // Exact-address search uses eq on mail and on any otherMails entry, with no prefix match.
        assertEquals("mail eq 'a@b' OR otherMails/any(x:x eq 'a@b')", GraphQueryUtil.getUserQueryByExactEmailAddressFilter("a@b"));
        assertEquals("displayName,id,mail,otherMails,sAMAccountName,onPremisesSamAccountName", GraphQueryUtil.getUserLookupSelectFieldsSpec(options));
        assertEquals("displayName,id", GraphQueryUtil.getUserLookupSelectFieldsSpec(new AzureADLookupOptions(false, false)));
        // Group selects include securityEnabled; role selects do not.
        assertEquals("displayName,description,id,securityEnabled,oDataType", GraphQueryUtil.getGroupLookupSelectFieldsSpec());
        assertEquals("displayName,description,id,oDataType", GraphQueryUtil.getRoleLookupSelectFieldsSpec());
    }

    @Test
    void lookupOptionSwitchesComeFromTheDirectoryAndCompletionsAreClamped() {
        // This variant sets azuread_user_lookup_use_sAMAccountName to true and clears the
        // onPremises switch. The checks below show the first, third and fifth LookupOptions
        // arguments come through as find-inactive, e-mail lookup and the maximum, 7.
        UserDirectory sam = variant("azuread-sam", "azuread_user_lookup_use_sAMAccountName", "true",
                "azuread_user_lookup_use_onPremisesSamAccountName", null);
        AzureADLookupOptions options = AzureADLookupOptions.getInstance(new LookupOptions(true, false, true, false, 7), sam);
        assertTrue(options.getUserLookupIncludeSamAccountName() && !options.getUserLookupIncludeOnPremisesSamAccountName());
        assertTrue(options.getFindInactiveUsers() && options.getEmailAddressLookupOkay() && options.getMaxResults() == 7);
        // getInstance returns an AzureADLookupOptions argument unchanged, whatever directory is
        // passed.
        assertSame(options, AzureADLookupOptions.getInstance(options, directory()));
        // dortiz finds DANIELLE in the default directory but nothing in this variant, so that
        // match comes through the on-premises account name.
        assertEquals(List.of(), lookup(sam, LookupType.USER, "dortiz", new LookupOptions()));
        assertEquals(List.of(DANIELLE), lookup(directory(), LookupType.USER, "dortiz", new LookupOptions()));
        // Completion limits are clamped to the range 10 to 500: 3 becomes 10, 50 stays 50, and
        // 2000 becomes 500.
        assertEquals(10, AzureADLookupOptions.getInstanceForEmailCompletions(sam, 3, false).getMaxResults());
        assertEquals(50, AzureADLookupOptions.getInstanceForEmailCompletions(sam, 50, false).getMaxResults());
        assertEquals(500, AzureADLookupOptions.getInstanceForEmailCompletions(sam, 2000, false).getMaxResults());
    }

    @Test
    void rolesAreLeftOutWhenTheDirectorySaysSo() {
        // With the roles property false, an empty group lookup stops after the three security
        // groups, and the user's memberships lose GLOBAL_ADMIN, which the default directory still
        // returns.
        UserDirectory noRoles = variant("azuread-noroles", AzureADType.USER_DIRECTORY_PROP_NAME_ROLES_GROUPS, "false");
        assertEquals(List.of(ALL_STAFF, ENGINEERING, SALES), lookup(noRoles, LookupType.GROUP, "", new LookupOptions()));
        List<Principal> memberOf = new ArrayList<>();
        refreshed(noRoles, MARIA).getMemberOf(context("alice", true), memberOf);
        assertEquals(List.of(ALL_STAFF, ENGINEERING), encodings(memberOf));
        // getMemberOf adds to the list it is given, so the reused list is cleared first.
        memberOf.clear();
        refreshed(directory(), MARIA).getMemberOf(context("alice", true), memberOf);
        assertEquals(List.of(ALL_STAFF, ENGINEERING, GLOBAL_ADMIN), encodings(memberOf));
    }

    @Test
    void freshnessWindows() {
        AzureADType type = type(directory());
        // With an explicit time, a profile dated now is not due 1500 ms later but is due 2500 ms
        // later.
        long now = System.currentTimeMillis(), hour = 3_600_000L;
        var parts = DefaultPrincipalEncodingParts.parse(KEVIN);
        var details = DefaultPrincipalMetadataCollection.createInstance(parts, StandardPrincipalMetadataCollectionType.DETAILS, Map.of("displayName", "K"), new Date(now));
        assertFalse(AzureADPrincipalProfile.shouldLoadOrReload(type, details, new Date(now + 1500)));
        assertTrue(AzureADPrincipalProfile.shouldLoadOrReload(type, details, new Date(now + 2500)));
        // With a null time, a profile last updated 23 hours ago is kept and one from 25 hours ago
        // is reloaded.
        assertFalse(AzureADPrincipalProfile.shouldLoadOrReload(type, details.withUpdatedDate(new Date(now - 23 * hour)), null));
        assertTrue(AzureADPrincipalProfile.shouldLoadOrReload(type, details.withUpdatedDate(new Date(now - 25 * hour)), null));
        // A profile holding an error message is kept at 11 hours and reloaded at 13, so failed
        // loads are retried sooner than the 24-hour boundary above.
        var error = details.withUpdates(Map.of(AzureADPrincipalProfile.PROP_NAME_ERROR_MESSAGE, "down"), new Date(now - 11 * hour));
        assertFalse(AzureADPrincipalProfile.shouldLoadOrReload(type, error, null));
        assertTrue(AzureADPrincipalProfile.shouldLoadOrReload(type, error.withUpdatedDate(new Date(now - 13 * hour)), null));
        // A variant with for_use set to false wants a reload even for the profile dated now.
        assertTrue(AzureADPrincipalProfile.shouldLoadOrReload(type(variant("azuread-trial", "for_use", "false")), details, null));
    }

    @Test
    void microsoftFailureGivesAnErrorProfileThatKeepsCachedValues() throws IOException {
        // Reading the display name stores the details; the stored copy is then back-dated one
        // hour, so the failing variant below finds an older cached profile.
        assertEquals("Lena Fischer", principal(directory(), LENA).getDisplayName());
        var tracker = Principal_.metadataTracker();
        var saved = tracker.load(DefaultPrincipalEncodingParts.parse(LENA), StandardPrincipalMetadataCollectionType.DETAILS);
        tracker.save(saved.withUpdatedDate(new Date(System.currentTimeMillis() - 3_600_000L)));
        Principal_ lena = principal(variant("azuread-down", "azuread_client_secret", "not-the-secret"), LENA);
        // The refresh throws IOException, yet the display name still comes from the cached
        // profile.
        assertThrows(IOException.class, lena::refreshProfile);
        assertEquals("Lena Fischer", lena.getDisplayName());
        Map<String, String> asAdmin = new LinkedHashMap<>(), asOther = new LinkedHashMap<>();
        lena.getDetails(context("alice", true), asAdmin);
        lena.getDetails(context("bob", false), asOther);
        // An admin sees an error naming the encoding; another viewer sees a generic message and
        // still gets the cached city.
        assertTrue(asAdmin.get("Error").contains("Failed to retrieve profile details for " + LENA), asAdmin.get("Error"));
        assertEquals("Failed to retrieve profile details for this User.", asOther.get("Error"));
        assertEquals("Berlin", asOther.get("City"));
        Map<String, String> trial = new LinkedHashMap<>();
        // A variant with for_use false and a wrong secret also shows the error to an admin.
        principal(variant("azuread-trial-down", "for_use", "false", "azuread_client_secret", "not-the-secret"), LENA).getDetails(context("alice", true), trial);
        assertTrue(trial.get("Error").contains("Failed to retrieve profile details for " + LENA), trial.toString());
    }
}
