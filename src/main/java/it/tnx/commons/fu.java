package it.tnx.commons;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Short name of FormatUtils, with the number formats of the XML export.
 */
public class fu extends FormatUtils {

    /** '.'-decimal with exactly two decimals and no grouping: "22.00"; "" for null. */
    public static String ne22(Object n) {
        return formatta(n, "0.00", Locale.US);
    }

    /** '.'-decimal with two to five decimals: "1.50", "10.12345"; "" for null. */
    public static String ne25(Object n) {
        return formatta(n, "0.00###", Locale.US);
    }

    /** Italian format: "1.234,50". */
    public static String formatEuroIta(double n) {
        return formatta(n, "#,##0.00", Locale.ITALY);
    }

    private static String formatta(Object n, String formato, Locale locale) {
        Double d = cu.d(n);
        if (d == null) {
            return "";
        }
        DecimalFormat f = new DecimalFormat(formato, DecimalFormatSymbols.getInstance(locale));
        f.setRoundingMode(RoundingMode.HALF_UP);
        return f.format(d);
    }
}
