/*
 * Reads a whole file into a String, decoding with the platform's default charset.
 */
package it.tnx.commons;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtils {

    public static String readContent(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }
}
