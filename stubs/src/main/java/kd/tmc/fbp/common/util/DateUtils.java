// Replacement for the shared library's date utilities (kd.tmc.fbp): today, as a date without time of day.
package kd.tmc.fbp.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class DateUtils {

    public static Date getCurrentDate() {
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
