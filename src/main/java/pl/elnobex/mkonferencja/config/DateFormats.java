/*
 * Holds shared SimpleDateFormat instances for the app's date and time layouts and turns Unix
 * timestamps in seconds into text with them. Each formatter keeps the default locale captured when
 * it was created, so initFormats must run again after the locale changes. Each formatting call
 * sets its chosen zone on the passed formatter, which keeps that zone until the next call.
 */
package pl.elnobex.mkonferencja.config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormats {
    public static SimpleDateFormat dateTimeMinutes = new SimpleDateFormat("yyyy-MM-dd, HH:mm", Locale.getDefault());
    public static SimpleDateFormat dateTimeSeconds = new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss", Locale.getDefault());
    public static SimpleDateFormat fullDateTime = new SimpleDateFormat("dd MMMM yyyy HH:mm:ss", Locale.getDefault());
    public static SimpleDateFormat dateOnly = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    public static SimpleDateFormat dayMonth = new SimpleDateFormat("dd MMMM", Locale.getDefault());
    public static SimpleDateFormat timeOnly = new SimpleDateFormat("HH:mm", Locale.getDefault());

    private static boolean useConfigTimezone = false;

    public static void initFormats() {
        dateTimeMinutes = new SimpleDateFormat("yyyy-MM-dd, HH:mm", Locale.getDefault());
        dateTimeSeconds = new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss", Locale.getDefault());
        fullDateTime = new SimpleDateFormat("dd MMMM yyyy HH:mm:ss", Locale.getDefault());
        dateOnly = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        dayMonth = new SimpleDateFormat("dd MMMM", Locale.getDefault());
        timeOnly = new SimpleDateFormat("HH:mm", Locale.getDefault());
    }

    /**
     * When true, formatTimestamp uses ConfigManager.timezone; when false, it uses the device zone.
     */
    public static void setUseConfigTimezone(boolean useConfigTimezone) {
        DateFormats.useConfigTimezone = useConfigTimezone;
    }

    /**
     * Zero means no value and gives an empty string. The seconds are multiplied as a long, because
     * int arithmetic would overflow above 2147483 seconds.
     */
    public static String formatTimestamp(int timestamp, SimpleDateFormat formatter) {
        if (timestamp == 0) {
            return "";
        }

        Date date = new Date(timestamp * 1000L);
        if (useConfigTimezone) {
            formatter.setTimeZone(TimeZone.getTimeZone(ConfigManager.timezone));
        } else {
            formatter.setTimeZone(TimeZone.getDefault());
        }
        return formatter.format(date);
    }

    /**
     * Works like formatTimestamp, except the zone choice comes from useTimeZone instead of the
     * stored flag.
     */
    public static String formatTimestampZoned(int timestamp, SimpleDateFormat formatter, boolean useTimeZone) {
        if (timestamp == 0) {
            return "";
        }

        Date date = new Date(timestamp * 1000L);
        if (useTimeZone) {
            formatter.setTimeZone(TimeZone.getTimeZone(ConfigManager.timezone));
        } else {
            formatter.setTimeZone(TimeZone.getDefault());
        }
        return formatter.format(date);
    }
}
