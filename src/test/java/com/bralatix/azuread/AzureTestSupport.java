/*
 * Gives tests static helpers for the "azuread" user directory: the registered directory and its
 * Azure AD principal type, variant directories built from the same properties file with overrides,
 * principals created from encoded ids (optionally refreshed), and request contexts for a named
 * user. The constants are encodings of the form "azuread:<kind>:<id>" that tests pass to principal
 * and refreshed.
 */
package com.bralatix.azuread;

import com.bralatix.azuread.admin.principal.AzureADType;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.PrincipalCacheFiller;
import com.bralatix.sdk.admin.UserDirectory;
import core.traction.Engine;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Date;
import tsi.sdk.admin.principal.Principal_;

/** The example's Azure AD directory as the host loads it, against the Microsoft stand-in (./run test starts it). */
abstract class AzureTestSupport {
    /**
     * Users, groups and roles use the same encoding form and differ only in the kind segment, so
     * any of them can be handed to principal or refreshed.
     */
    static final String DANIEL = "azuread:user:619b4d69-f796-437a-84ca-03b9ba21e055";
    static final String DANIELLE = "azuread:user:2732b3b6-5dd3-4723-8025-b162073decd9";
    static final String MARIA = "azuread:user:e9a2e7e6-39c8-4d67-8646-eaaaecf91ce8";
    static final String TOMAS = "azuread:user:a2013483-3bce-4afa-9a65-d4514bd08209";
    static final String KEVIN = "azuread:user:2bbbfb8e-9ce8-4ded-984a-841356b97c1d";
    static final String LENA = "azuread:user:c8ec82e2-6e15-4aa8-a7b1-30d70d65e3d7";
    static final String ALL_STAFF = "azuread:group:59e01510-1816-4df5-b51e-5a9f5a76349e";
    static final String ENGINEERING = "azuread:group:24ea2b82-5be2-4f9a-9822-25ba76dc45a5";
    static final String SALES = "azuread:group:6599d5d8-f7c3-4c6d-afc9-89a9b1c37cb4";
    static final String SOCIAL_CLUB = "azuread:group:2a5301da-26ca-43ad-b190-553d102aea24";
    static final String GLOBAL_ADMIN = "azuread:role:a3be93ca-5e67-48c7-a62a-cb462850e139";
    static final String USER_ADMIN = "azuread:role:0a3f82e3-3244-4462-b4ad-0baea9e271cd";

    static UserDirectory directory() {
        return UserDirectory.get("azuread");
    }

    static AzureADType type(UserDirectory dir) {
        return dir.getOrLoadPrincipalType(AzureADType.NAME, AzureADType.class);
    }

    /** Another directory made from the example's configuration with {@code overrides} (name, value, ...). */
    static UserDirectory variant(String name, String... overrides) {
        // The configuration starts empty and is filled only from the mapped system file, so
        // overrides are applied on top of exactly what the registered directory reads.
        Configuration config = new Configuration();
        try (InputStream in = Files.newInputStream(Engine.config.getMappedSystemFile("userdirectory/azuread.properties").toPath())) {
            config.load(in);
        } catch (IOException e) {
            // Wrapped as unchecked so callers need no throws clause; a missing properties file
            // fails the test here.
            throw new UncheckedIOException(e);
        }
        // Overrides are read as name/value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last name; for example variant("x", "a", "1", "b",
        // null) sets a to 1 and removes b.
        for (int i = 0; i < overrides.length; i += 2) {
            if (overrides[i + 1] == null) config.remove(overrides[i]);
            else config.setProperty(overrides[i], overrides[i + 1]);
        }
        // Loaded under the given name, so the result is a separate directory and the one returned
        // by directory() is left as it was.
        return UserDirectory.load(name, config);
    }

    static Principal_ principal(UserDirectory dir, String encoding) {
        // The cast assumes create yields a Principal_ for this encoding; any other result throws
        // ClassCastException.
        return (Principal_) Principal_.create(dir, encoding);
    }

    /** The principal, with its memberships reloaded from Microsoft. */
    static Principal_ refreshed(UserDirectory dir, String encoding) {
        Principal_ p = principal(dir, encoding);
        // The tracker is stamped with the current time before refresh reloads the memberships.
        p.refresh(new PrincipalCacheFiller.Tracker(new Date()));
        return p;
    }

    static Context context(String user, boolean admin) {
        // The user name fills both name arguments of User with id 0, and the two other Context
        // arguments are null.
        return new Context(new User(0, user, user, admin), null, null);
    }
}
