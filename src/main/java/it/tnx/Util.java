package it.tnx;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Util {

    /** Half up to the given decimals; Infinity and NaN pass through unchanged. */
    public static double round(double valore, int decimali) {
        if (Double.isNaN(valore) || Double.isInfinite(valore)) {
            return valore;
        }
        return new BigDecimal(Double.toString(valore)).setScale(decimali, RoundingMode.HALF_UP).doubleValue();
    }
}
