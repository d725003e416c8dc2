// Stand-in for the host server: principal helpers (external pictures, email completion).
package tsi.sdk.admin.principal;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.admin.EmailCompletion;
import com.bralatix.sdk.admin.LookupOptions;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.UserDirectory;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

public final class PrincipalUtil {
    private PrincipalUtil() {}

    /** Whether the directory takes pictures from the external directory (setting {@code external_profile_pictures}, on by default). */
    public static boolean checkExternalProfilePictureAllowedQ(UserDirectory directory, Principal principal) {
        return directory.getConfiguration().getBooleanProperty("external_profile_pictures", true);
    }

    public static void checkExternalProfilePictureAllowedX(Principal_ principal) {
        if (!checkExternalProfilePictureAllowedQ(principal.getType().getUserDirectory(), principal)) {
            throw new MessageException("External profile pictures are turned off for " + principal.getType().getUserDirectory().getName() + ".");
        }
    }

    public static String getDefaultFileNameForProfilePicture(Principal_ principal) {
        return "profile-" + principal.getId();
    }

    /**
     * Adds a completion for each of the user's addresses that the query begins (any case); all of them
     * when the query begins a word of the display name. Stops at the options' maximum.
     */
    public static void addEmailCompletionMatches(String query, LookupOptions options, Set<EmailCompletion> results, MappedUserInfo user,
            Set<String> emailAddresses, String displayName) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        boolean nameMatches = displayName != null
                && Arrays.stream(displayName.toLowerCase(Locale.ROOT).split("\\s+")).anyMatch(word -> word.startsWith(q));
        for (String address : emailAddresses) {
            if (results.size() >= options.getMaxResults()) return;
            if (nameMatches || address.toLowerCase(Locale.ROOT).startsWith(q)) {
                results.add(new EmailCompletion(address, displayName, user.getEncoding()));
            }
        }
    }

    /** The principal a completion names, found only when asked for. */
    public static final class MappedUserInfo {
        private final Supplier<String> encoding;

        private MappedUserInfo(Supplier<String> encoding) {
            this.encoding = encoding;
        }

        public static MappedUserInfo createInstance(Supplier<String> encoding) {
            return new MappedUserInfo(encoding);
        }

        public String getEncoding() {
            return encoding.get();
        }
    }
}
