/*
 * Packs one file into a new zip archive holding a single entry, the file's bytes streamed in
 * unchanged under the given entry name.
 */
package it.tnx;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public class Zip {

    /** Writes a zip at zipPath holding the file at sourcePath under entryName. */
    public static void createZip(String sourcePath, String entryName, String zipPath) throws IOException {
        // Closing the zip stream in try-with-resources finishes the archive; an existing file at
        // zipPath is overwritten.
        try (InputStream in = new FileInputStream(sourcePath); ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            zip.putNextEntry(new ZipEntry(entryName));
            IOUtils.copy(in, zip);
            // Ends the single entry before the archive is closed.
            zip.closeEntry();
        }
    }
}
