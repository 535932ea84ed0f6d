// Replacement for the shared library's term helper (kd.tmc.fbp): checks and applies terms written "<y>y<m>m<d>d"; moves a settlement date onto a working day of the
// given work calendars (a multi-select value: rows whose fbasedataid is a bd_workcalendar). Saturdays, Sundays and
// the calendar's holidays are days off; a day must be a working day in every calendar. Also year days and day
// counts under an interest basis.
package kd.tmc.fbp.common.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BasisEnum;

public class TermHelper {

    private static final java.util.regex.Pattern TERM = java.util.regex.Pattern.compile("(?:(\\d+)y)?(?:(\\d+)m)?(?:(\\d+)d)?");

    /**
     * Whether a term is written as years, months and days in that order, each part optional ("1y", "6m", "1y2m3d").
     * An empty term is not; a non-empty badly written term also shows the user a tip.
     */
    public static boolean isRightFormat(IDataModel model, IFormView view, String term) {
        if (term == null || term.trim().isEmpty()) {
            return false;
        }
        if (!TERM.matcher(term.trim()).matches()) {
            view.showTipNotification(ResManager.loadKDString("期限格式不正确，请按“1y2m3d”（年、月、日）录入。", "TermHelper_0", "tmc-fbp-common"));
            return false;
        }
        return true;
    }

    /** The base date moved on by the term's years, then months, then days; null for a term not rightly written. */
    public static Date getDateByBaseDate4ymd(String term, Date baseDate) {
        int[] ymd = getYmd(term);
        if (baseDate == null || ymd == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(baseDate);
        c.add(Calendar.YEAR, ymd[0]);
        c.add(Calendar.MONTH, ymd[1]);
        c.add(Calendar.DAY_OF_MONTH, ymd[2]);
        return c.getTime();
    }

    /** The term's years, months and days (a missing part 0); null for an empty term or one not rightly written. */
    public static int[] getYmd(String term) {
        java.util.regex.Matcher m = TERM.matcher(term == null ? "" : term.trim());
        if (term == null || term.trim().isEmpty() || !m.matches()) {
            return null;
        }
        int[] ymd = new int[3];
        for (int i = 0; i < 3; i++) {
            ymd[i] = m.group(i + 1) == null ? 0 : Integer.parseInt(m.group(i + 1));
        }
        return ymd;
    }

    /** Days in a year under the basis: 365, 360, or for actual/actual 366 when the period holds a 29 February. */
    public static int getBasis_YearDay(Date start, Date end, BasisEnum basis) {
        if (basis == BasisEnum.Actual_360) {
            return 360;
        }
        if (basis == BasisEnum.Actual_Actual && start != null && end != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(start);
            while (c.getTime().before(end)) {
                if (c.get(Calendar.MONTH) == Calendar.FEBRUARY && c.get(Calendar.DAY_OF_MONTH) == 29) {
                    return 366;
                }
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        return 365;
    }

    /** Actual days from start to end; with work calendars the end first moves to the following working day. */
    public static int getBasis_BetweenDay(Date start, Date end, BasisEnum basis, DynamicObject[] workCalendars) {
        if (workCalendars.length > 0) {
            DynamicObjectCollection calendars = new DynamicObjectCollection(workCalendars[0].getDataEntityType(), null);
            calendars.addAll(Arrays.asList(workCalendars));
            end = callAdjustSettleDate(calendars, end, AdjustMethodEnum.following);
        }
        return (int) Math.round((end.getTime() - start.getTime()) / 86400000.0);
    }

    /** The date itself when the rule is no_adjust or there is no calendar. */
    public static Date callAdjustSettleDate(DynamicObjectCollection workCalendars, Date date, AdjustMethodEnum method) {
        if (date == null || method.getStep() == 0 || workCalendars == null || workCalendars.isEmpty()) {
            return date;
        }
        List<String> holidays = new ArrayList<>();
        for (DynamicObject row : workCalendars) {
            DynamicObject calendar = row.getDynamicObject("fbasedataid");
            if (calendar != null) {
                calendar.getDynamicObjectCollection("holiday_entry").forEach(h -> holidays.add(day(h.getDate("holiday"))));
            }
        }
        Date adjusted = move(date, method.getStep(), holidays);
        if (method.isModified() && month(adjusted) != month(date)) {
            adjusted = move(date, -method.getStep(), holidays);
        }
        return adjusted;
    }

    private static Date move(Date date, int step, List<String> holidays) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        while (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
                || holidays.contains(day(c.getTime()))) {
            c.add(Calendar.DAY_OF_MONTH, step);
        }
        return c.getTime();
    }

    private static int month(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.MONTH);
    }

    private static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
