package it.tnx;

import gestioneFatture.main;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The program's one connection to MariaDB, opened on first use from the [db] section of the
 * settings file.
 */
public class Db {

    private static Connection conn;

    public static synchronized Connection getConn() throws SQLException {
        if (conn == null || conn.isClosed()) {
            String url = "jdbc:mariadb://" + main.fileIni.getValue("db", "server", "127.0.0.1") + "/" + main.fileIni.getValue("db", "nome_database", "");
            conn = DriverManager.getConnection(url, main.fileIni.getValue("db", "user", "root"), main.fileIni.getValue("db", "password", ""));
        }
        return conn;
    }
}
