// Replacement for the shared library's term helper (kd.tmc.fbp): moves a settlement date onto a working day of the
// given work calendars (a multi-select value: rows whose fbasedataid is a bd_workcalendar). Saturdays, Sundays and
// the calendar's holidays are days off; a day must be a working day in every calendar.
package kd.tmc.fbp.common.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;

public class TermHelper {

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
