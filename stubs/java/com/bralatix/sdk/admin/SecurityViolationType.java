// Stand-in for the host server's SDK: the kinds of refused sign-ins, with their messages (host core
// keys security_violation_<name>, {0} = the detail).
package com.bralatix.sdk.admin;

import com.bralatix.sdk.i18n;
import java.text.MessageFormat;

public enum SecurityViolationType {
    DirectoryServerError, OIDCTokenMissingOrInvalid, Welcome;

    public String getMessage(Object... details) {
        return MessageFormat.format(i18n.core("security_violation_" + name()), details);
    }
}
