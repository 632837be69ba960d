package pelvidor.dropbox;

import com.google.gson.Gson;

import gestioneFatture.main;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import org.apache.commons.io.IOUtils;

/**
 * Dropbox API v2 download. The content host is the [dropbox] content_url setting.
 */
public class DropboxUtil {

    /**
     * Writes the file at path into out and closes out. A refused download is only logged, so
     * nothing is written.
     */
    public void downloadFile(String path, OutputStream out) throws IOException {
        try (OutputStream o = out) {
            HttpURLConnection c = (HttpURLConnection) new URL(main.fileIni.getValue("dropbox", "content_url", "https://content.dropboxapi.com") + "/2/files/download").openConnection();
            c.setRequestMethod("POST");
            c.setRequestProperty("Authorization", "Bearer " + main.fileIni.getValue("dropbox", "token", ""));
            c.setRequestProperty("Dropbox-API-Arg", new Gson().toJson(Collections.singletonMap("path", path)));
            if (c.getResponseCode() != 200) {
                System.out.println("dropbox: " + c.getResponseCode() + " " + IOUtils.toString(c.getErrorStream(), "UTF-8"));
                return;
            }
            try (InputStream in = c.getInputStream()) {
                IOUtils.copy(in, o);
            }
        }
    }
}
