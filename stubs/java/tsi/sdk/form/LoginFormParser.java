// Stand-in for the host server: reads the host's login form.
package tsi.sdk.form;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

public final class LoginFormParser {
    /** Logins last 8 hours unless the form asks otherwise. */
    private static final int DEFAULT_DURATION_SECONDS = 8 * 60 * 60;

    private LoginFormParser() {}

    /** The login duration in seconds that the form's {@code duration} field asks for (null form: the default). */
    public static int getDuration(GetProperty form) {
        return form == null ? DEFAULT_DURATION_SECONDS : (int) SimpleProperties.loadLong(form, "duration", DEFAULT_DURATION_SECONDS);
    }
}
