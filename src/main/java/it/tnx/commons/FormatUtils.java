package it.tnx.commons;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FormatUtils {

    /** 'yyyy-MM-dd', or null when the value is not a date. */
    public static String formatMysqlDate(Object data) {
        Date d = cu.toDate(data);
        return d == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(d);
    }
}
