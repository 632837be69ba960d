/*
 * Date helpers: Italian day/month/year text and the calendar year, both in the default time zone.
 */
package it.tnx.commons;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * A new formatter per call, since SimpleDateFormat is not thread-safe.
     */
    public static String formatDateIta(Date data) {
        return new SimpleDateFormat("dd/MM/yyyy").format(data);
    }

    public static int getYear(Date data) {
        Calendar c = Calendar.getInstance();
        c.setTime(data);
        return c.get(Calendar.YEAR);
    }
}
