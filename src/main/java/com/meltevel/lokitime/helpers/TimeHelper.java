/*
 * Static, stateless helpers that turn epoch values and second counts into display strings,
 * minute-of-day numbers and shift instants. Units differ by method: getTime and the duration
 * methods take seconds, while getMinutes(long), the shift methods and the date and time string
 * methods take epoch milliseconds. Calendar work goes through getCalendar, in the default time
 * zone. A minute-of-day value such as 510 becomes 08:30 on a given date in the shift methods.
 */
package com.meltevel.lokitime.helpers;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeHelper {
    /**
     * Scales epoch seconds by 1000 to milliseconds and formats them with the device's time format;
     * null and 0 both give "00:00".
     */
    public static String getTime(Context context, Long timestamp) {
        if (timestamp != null && !timestamp.equals(0L)) {
            Date date = new Date(timestamp * 1000L);
            DateFormat formatter = android.text.format.DateFormat.getTimeFormat(context);
            formatter.setTimeZone(TimeZone.getDefault());
            return formatter.format(date);
        } else {
            return "00:00";
        }
    }


    /**
     * Splits a signed second count into days, hours and minutes, keeping the sign as a flag and
     * dropping leftover seconds: 93784 gives 1 day, 2 hours, 3 minutes, and the last 4 seconds are
     * lost.
     */
    public static TimeEntry getTimeEntry(Long duration) {
        TimeEntry entry = new TimeEntry();
        if (duration < 0) {
            entry.setSign(true);
            duration *= -1;
        }
        long days = TimeUnit.SECONDS.toDays(duration);
        entry.setDays(days);
        if (days > 0) {
            duration = duration - (days * 24 * 60 * 60);
        }

        long hours = TimeUnit.SECONDS.toHours(duration);
        entry.setHours(hours);
        if (hours > 0) {
            duration = duration - (hours * 60 * 60);
        }

        long minutes = TimeUnit.SECONDS.toMinutes(duration);
        entry.setMinutes(minutes);
        return entry;
    }

    public static String getPeriodTime(Context context, Long begin, Long end) {
        String out = getTime(context, begin);
        out += "-";
        out += getTime(context, end);
        return out;
    }

    public static String getPeriodDurationS(Long begin, Long end) {
        return getPeriodDurationS(null, begin, end);
    }

    /**
     * Whole minutes come from integer division, and hours do not wrap at 24: 5430 seconds gives
     * "01:30", and 108000 gives "30:00".
     */
    public static String getPeriodDuration(Long begin, Long end) {
        if (begin != null && end != null) {
            long diff = end - begin;
            diff /= 60;
            int minutes = (int) (diff % 60);
            int hours = (int) (diff / 60);
            return String.format(Locale.getDefault(), "%02d:%02d", hours, minutes);
        } else return "00:00";
    }

    /**
     * Workbank seconds are added only when the period is not negative: 3600 plus a workbank of 125
     * gives 3725, shown as "01:02:05".
     */
    public static String getPeriodDurationS(Long workbank, Long begin, Long end) {
        if (begin != null && end != null && end >= begin) {
            long diff = (end - begin) + (workbank == null ? 0 : workbank);
            int seconds = (int) (diff % 60);
            diff /= 60;
            int minutes = (int) (diff % 60);
            int hours = (int) (diff / 60);
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return "00:00:00";
        }
    }

    public static TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }

    public static Calendar getCalendar() {
        // The locale only sets calendar conventions; the time zone stays the default.
        return Calendar.getInstance(Locale.GERMAN);
    }

    /**
     * Needs at least three colon-separated parts: "08:30:00" gives 510, but "08:30" gives -1. The
     * third part is never parsed. Null or non-numeric input also gives -1.
     */
    public static int getMinutes(String h) {
        if (h == null) return -1;
        String[] times = h.split(":");
        if (times.length < 3) return -1;
        try {
            int hour = Integer.parseInt(times[0]);
            int minute = Integer.parseInt(times[1]);
            return (hour * 60) + minute;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Gives the minute of day in the default zone, with 0 treated as unset and returned as 0. A
     * time of 08:30 gives 510.
     */
    public static int getMinutes(long datetime) {
        if (datetime == 0) return 0;
        Calendar calendar = getCalendar();
        calendar.setTimeInMillis(datetime);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int mins = calendar.get(Calendar.MINUTE);
        return (hour * 60) + mins;
    }

    /**
     * Open 510 gives 08:30:00.000 on the day of date.
     */
    public static long getShiftStartTime(long date, int open) {
        Calendar calendar = getCalendar();
        calendar.setTimeInMillis(date);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int hour = open / 60;
        int min = open % 60;
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        return calendar.getTimeInMillis();
    }


    public static long getShiftEndTime(long date, int open, long from) {
        Calendar calendar = getCalendar();
        calendar.setTimeInMillis(date);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int hour = open / 60;
        int min = open % 60;
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        // an end at or before the start belongs to the next day
        if (calendar.getTimeInMillis() <= from) {
            calendar.add(Calendar.DATE, 1);
        }
        return calendar.getTimeInMillis();
    }

    public static String getDateString(long date) {
        DateFormat format = DateFormat.getDateInstance();
        format.setTimeZone(getTimeZone());
        return format.format(new Date(date));
    }

    public static String getTimeString(long date) {
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
        format.setTimeZone(getTimeZone());
        return format.format(new Date(date));
    }
}
