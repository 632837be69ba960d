/*
 * Builds the Documents path under the user's home folder without checking it exists.
 */
package it.tnx.commons;

import java.io.File;

public class SystemUtils {

    public static String getUserDocumentsFolder() {
        return System.getProperty("user.home") + File.separator + "Documents";
    }
}
