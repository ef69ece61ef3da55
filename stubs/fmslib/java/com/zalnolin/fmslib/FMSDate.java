/*
 * Stand-in for the maker's library class of the same name (its own source cannot be had): date
 * helpers and the date string format exchanged with the server.
 */
package com.zalnolin.fmslib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as strings: ISO 8601 in UTC, e.g. "2024-05-01T09:30:00Z".
 */
public final class FMSDate {

    private static final String kFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private FMSDate() {
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat(kFormat, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * A date before any other the app handles: 0001-01-01T00:00:00Z.
     */
    public static Date distantPast() {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
        calendar.clear();
        calendar.set(1, Calendar.JANUARY, 1, 0, 0, 0);
        return calendar.getTime();
    }

    /**
     * The date as "yyyy-MM-dd'T'HH:mm:ss'Z'" in UTC.
     */
    public static String stringFromDate(Date date) {
        return format().format(date);
    }

    /**
     * The date of a "yyyy-MM-dd'T'HH:mm:ss'Z'" string, or null when the string is not one.
     */
    public static Date dateFromString(String string) {
        if (string == null) {
            return null;
        }
        try {
            return format().parse(string);
        } catch (ParseException e) {
            return null;
        }
    }
}
