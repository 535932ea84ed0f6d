// Replacement for the shared library's date utilities (kd.tmc.fbp): today, dates as text, day shifts and a term as "<y>y<m>m<d>d".
package kd.tmc.fbp.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /** Today, without the time of day. */
    public static Date getCurrentDate() {
        return truncate(new Date());
    }

    /** The date written in the pattern. */
    public static String formatString(Date d, String pattern) {
        return new java.text.SimpleDateFormat(pattern).format(d);
    }

    /** The date n days after d. */
    public static Date getNextDay(Date d, int n) {
        return addDays(d, n);
    }

    /** The text read as a date of the pattern (such as yyyy-MM-dd); null when it is empty or not such a date. */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return new java.text.SimpleDateFormat(pattern).parse(text);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /** The days from start to end counting both: the same day gives 1. */
    public static int getDiffDays(Date start, Date end) {
        return (int) Math.round((truncate(end).getTime() - truncate(start).getTime()) / 86400000.0) + 1;
    }

    /** The date n days before d. */
    public static Date getLastDay(Date d, int n) {
        return addDays(d, -n);
    }

    /**
     * The term from start to end as whole years, then whole months, then days, written "1y2m3d"; a month that
     * is too short for the start day ends on its last day.
     */
    public static String getDiff_ymd(Date start, Date end) {
        Calendar from = Calendar.getInstance();
        from.setTime(truncate(start));
        Date to = truncate(end);
        int years = 0;
        while (shifted(from, Calendar.YEAR, years + 1).compareTo(to) <= 0) {
            years++;
        }
        from.add(Calendar.YEAR, years);
        int months = 0;
        while (shifted(from, Calendar.MONTH, months + 1).compareTo(to) <= 0) {
            months++;
        }
        from.add(Calendar.MONTH, months);
        long days = Math.round((to.getTime() - from.getTimeInMillis()) / 86400000.0);
        return years + "y" + months + "m" + days + "d";
    }

    private static Date shifted(Calendar c, int field, int amount) {
        Calendar copy = (Calendar) c.clone();
        copy.add(field, amount);
        return copy.getTime();
    }

    private static Date addDays(Date d, int n) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.DAY_OF_MONTH, n);
        return c.getTime();
    }

    private static Date truncate(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
