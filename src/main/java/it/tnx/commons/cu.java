package it.tnx.commons;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Conversions: null and blank are normal input and give the "missing" value of each method.
 */
public class cu {

    public static String s(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    public static boolean sIsBlank(Object o) {
        return s(o).trim().length() == 0;
    }

    /** A Double, or null when missing or not a number; text uses '.' as decimal separator. */
    public static Double d(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        try {
            return sIsBlank(o) ? null : Double.valueOf(s(o).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Double d0a(Object o) {
        return d(o);
    }

    public static double d0(Object o) {
        Double d = d(o);
        return d == null ? 0 : d;
    }

    /** The '.'-decimal text that fu.ne22 writes. */
    public static double d0e(Object o) {
        return d0(o);
    }

    public static Integer i(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            return sIsBlank(o) ? null : Integer.valueOf(s(o).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static int i0(Object o) {
        Integer i = i(o);
        return i == null ? 0 : i;
    }

    /** True for true, 1, "S", "SI" and "true"; false for anything else. */
    public static boolean toBoolean(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue() == 1;
        }
        String s = s(o).trim();
        return s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("S") || s.equalsIgnoreCase("SI");
    }

    public static boolean b(Object o) {
        return toBoolean(o);
    }

    /** A Date as it is, or text 'yyyy-MM-dd' with an optional ' HH:mm:ss'; null otherwise. */
    public static Date toDate(Object o) {
        if (o instanceof Date) {
            return (Date) o;
        }
        String s = s(o).trim();
        return parse(s, s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
    }

    public static Date toDateIta(Object o) {
        return parse(s(o).trim(), "dd/MM/yyyy");
    }

    public static Date toDateTimeIta(Object o) {
        String s = s(o).trim();
        return parse(s, s.length() > 16 ? "dd/MM/yyyy HH:mm:ss" : "dd/MM/yyyy HH:mm");
    }

    private static Date parse(String s, String formato) {
        SimpleDateFormat f = new SimpleDateFormat(formato);
        f.setLenient(false);
        try {
            return f.parse(s);
        } catch (ParseException e) {
            return null;
        }
    }
}
