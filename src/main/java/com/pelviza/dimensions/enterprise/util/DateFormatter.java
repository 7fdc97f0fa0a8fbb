package com.pelviza.dimensions.enterprise.util;

import android.os.Build;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/*
This formats a Date value to a string value.
*/
public class DateFormatter {

    private static final String FORMAT_MILLIS_OFFSET = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final String FORMAT_OFFSET = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final String FORMAT_MILLIS_ISO_OFFSET = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    private static final String FORMAT_ISO_OFFSET = "yyyy-MM-dd'T'HH:mm:ssXXX";

    /*
    Retrieves the current time zone ID for this device or emulator.
    */
    protected String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /*
    Retrieves the SDK version for this device or emulator.
    */
    protected int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
    
    /*
    Returns the formatted date value.
    @param date - absolute value of a date
    @param includeMillis - include milliseconds
    @param timeZoneId - the desired time zone to use for formatting
    @return the date formatted using the specified time zone.
    */
    public String format(long date, boolean includeMillis, String timeZoneId) {
        String formatted;
        Date d = new Date(date);
        // An unknown ID falls back to GMT, as TimeZone.getTimeZone does.
        TimeZone tz = TimeZone.getTimeZone(timeZoneId);
        // SimpleDateFormat accepts the ISO offset letter X only from API 24, so older versions
        // format with Z and patch the offset.
        if (getSdkVersion() < 24) {
            //insert a colon into the offset so it reads (+/-)HH:mm instead of (+/-)HHmm
            DateFormat sdf;
            if (includeMillis) {
                sdf = new SimpleDateFormat(FORMAT_MILLIS_OFFSET, Locale.US);
                sdf.setTimeZone(tz);
                formatted = sdf.format(d);
                // Positions 0-22 hold the date, time and .SSS. The sign is at 23 and the hours at
                // 24-25, so the colon goes at 26: +0530 becomes +05:30.
                int index = 26;
                formatted = formatted.substring(0, index) + ":" + formatted.substring(index);
            } else {
                sdf = new SimpleDateFormat(FORMAT_OFFSET, Locale.US);
                sdf.setTimeZone(tz);
                formatted = sdf.format(d);
                // Without .SSS the sign sits at 19 and the hours at 20-21, so the minutes start at
                // 22.
                int index = 22;
                formatted = formatted.substring(0, index) + ":" + formatted.substring(index);
            }
        } else {
            DateFormat sdf;
            if (includeMillis) {
                sdf = new SimpleDateFormat(FORMAT_MILLIS_ISO_OFFSET, Locale.US);
                sdf.setTimeZone(tz);
                formatted = sdf.format(d);
                // XXX writes a zero offset as "Z". This turns it into "+00:00" to match the pre-24
                // branch. No other character of the output can be Z.
                formatted = formatted.replace("Z", "+00:00");

            } else {
                sdf = new SimpleDateFormat(FORMAT_ISO_OFFSET, Locale.US);
                sdf.setTimeZone(tz);
                formatted = sdf.format(d);
                formatted = formatted.replace("Z", "+00:00");
            }
        }
        return formatted;
    }
    
    /*
    Formats a date using the local time zone.
    @param millis - date expressed in milliseconds
    @param includeMillis - include millisecond value in formatted output
    @return the date formatted using the local time zone.
    */
    public String formatLocal(long millis, boolean includeMillis) {
        return format(millis, includeMillis, getTimeZoneId());
    }

    /*
    Formats a date using the GMT time zone.
    @param millis - date expressed in milliseconds
    @param includeMillis - include millisecond value in formatted output
    @return the date formatted using the GMT time zone.
    */
    public String formatGmt(long millis, boolean includeMillis) {
        return format(millis, includeMillis, "GMT");
    }

}
