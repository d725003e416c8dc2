// Stand-in for the host server's SDK: date formats.
package com.bralatix.sdk.util;

import java.text.DateFormat;

public final class DateFormats {
    private DateFormats() {}

    /** The date-time format of the given {@link DateFormat} styles (0 = FULL). */
    public static DateFormat getDateFormat(int dateStyle, int timeStyle) {
        return DateFormat.getDateTimeInstance(dateStyle, timeStyle);
    }
}
