/*
 * Adds SQL literal quoting and short overloads to DbUtils; prepareSqlFromMap relies on sql() for
 * every value.
 */
package it.tnx.commons;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * Short name of DbUtils.
 */
public class dbu extends DbUtils {

    /** An SQL literal: null, numbers bare, anything else quoted and escaped. */
    public static String sql(Object o) {
        if (o == null) {
            return "null";
        }
        if (o instanceof Number) {
            return o.toString();
        }
        // Backslashes are doubled and single quotes doubled, so l'anno becomes 'l''anno'; Booleans
        // and Dates are quoted too, as their toString text.
        return "'" + o.toString().replace("\\", "\\\\").replace("'", "''") + "'";
    }

    public static List<Map> getListMap(Connection conn, String sql) throws Exception {
        return getListMap(conn, sql, false);
    }

    public static void tryExecQuery(Connection conn, String sql, boolean log) throws Exception {
        if (log) {
            System.out.println("sql = " + sql);
        }
        tryExecQuery(conn, sql);
    }
}
