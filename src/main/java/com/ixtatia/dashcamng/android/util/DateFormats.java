/*
 * Builds a SimpleDateFormat for one of four fixed layouts. A pattern skeleton is chosen from the
 * style number and the device's 12/24-hour setting, and Android then localises it.
 */
package com.ixtatia.dashcamng.android.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date and time formats in the user's locale and 12/24-hour setting, for the dates taken from
 * file names.
 */
public class DateFormats {

    /**
     * Style 1 is the date only, 2 the time only, 3 the date and time, and 4 (the list rows) the
     * short date and time without seconds.
     */
    public static DateFormat getDateFormat(Context context, int style) {
        boolean is24Hour = android.text.format.DateFormat.is24HourFormat(context);
        // H gives 24-hour time; h with a gives 12-hour time with an AM/PM marker.
        String time = is24Hour ? "Hms" : "hmsa";
        String skeleton;
        switch (style) {
            case 1:
                skeleton = "yMMdd";
                break;
            case 2:
                skeleton = time;
                break;
            case 3:
                skeleton = "yMMdd" + time;
                break;
            // Style 4 and any other number land here.
            default:
                skeleton = "yMd" + (is24Hour ? "Hm" : "hma");
                break;
        }
        Locale locale = Locale.getDefault();
        // getBestDateTimePattern orders the skeleton's fields and adds separators for the locale.
        // A new instance is returned on every call.
        return new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(locale, skeleton), locale);
    }
}
