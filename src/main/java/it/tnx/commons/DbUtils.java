package it.tnx.commons;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DbUtils {

    /** Every row as a Map from column label to value; with log the query is printed first. */
    public static List<Map> getListMap(Connection conn, String sql, boolean log) throws Exception {
        if (log) {
            System.out.println("sql = " + sql);
        }
        List<Map> righe = new ArrayList<Map>();
        try (Statement s = conn.createStatement(); ResultSet r = s.executeQuery(sql)) {
            ResultSetMetaData meta = r.getMetaData();
            while (r.next()) {
                Map riga = new LinkedHashMap();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    riga.put(meta.getColumnLabel(i), r.getObject(i));
                }
                righe.add(riga);
            }
        }
        return righe;
    }

    public static void tryExecQuery(Connection conn, String sql) throws Exception {
        try (Statement s = conn.createStatement()) {
            s.execute(sql);
        }
    }

    /** The caller reads the rows; the statement closes with its result set. */
    public static ResultSet tryOpenResultSet(Connection conn, String sql) throws Exception {
        Statement s = conn.createStatement();
        s.closeOnCompletion();
        return s.executeQuery(sql);
    }

    /** "a = 'x', b = 2" from the map's entries, each value as dbu.sql writes it. */
    public static String prepareSqlFromMap(Map m) {
        String sql = "";
        for (Object k : m.keySet()) {
            sql += (sql.length() == 0 ? "" : ", ") + k + " = " + dbu.sql(m.get(k));
        }
        return sql;
    }
}
