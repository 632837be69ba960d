/*
 * STAND-IN for the Dropbox content server, for tests and tries on a machine that cannot reach the
 * real one. It is not Dropbox: it answers only POST /2/files/download of the Dropbox API v2, from a
 * local folder. The file is the one at the "path" of the Dropbox-API-Arg header, under the folder;
 * the Authorization header must be "Bearer " and the token it was started with. A wrong token gets
 * 401 and a missing file 409 path/not_found, with a JSON error as the real server sends.
 *
 * Start: java stubs/DropboxContent.java PORT FOLDER TOKEN   (it prints "pronto" when it listens)
 * Then set [dropbox] content_url = http://127.0.0.1:PORT and token = TOKEN in the settings.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DropboxContent {

    public static void main(String[] args) throws Exception {
        final Path cartella = Paths.get(args[1]).toAbsolutePath();
        final String token = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/2/files/download", ex -> {
            Matcher m = Pattern.compile("\"path\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Dropbox-API-Arg")));
            if (!ex.getRequestMethod().equals("POST") || !m.find()) {
                rispondi(ex, 400, "Error in call to API function \"files/download\": missing POST or Dropbox-API-Arg");
            } else if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                rispondi(ex, 401, "{\"error_summary\": \"invalid_access_token/\", \"error\": {\".tag\": \"invalid_access_token\"}}");
            } else {
                Path file = cartella.resolve(jsonString(m.group(1)).replaceFirst("^/+", ""));
                if (!Files.isRegularFile(file)) {
                    rispondi(ex, 409, "{\"error_summary\": \"path/not_found/\", \"error\": {\".tag\": \"path\", \"path\": {\".tag\": \"not_found\"}}}");
                } else {
                    ex.getResponseHeaders().set("Dropbox-API-Result", "{\"name\": \"" + file.getFileName() + "\", \"size\": " + Files.size(file) + "}");
                    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    ex.sendResponseHeaders(200, Files.size(file));
                    try (OutputStream out = ex.getResponseBody()) {
                        Files.copy(file, out);
                    }
                }
            }
        });
        server.start();
        System.out.println("pronto");
    }

    private static void rispondi(HttpExchange ex, int codice, String testo) throws IOException {
        byte[] corpo = testo.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(codice, corpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(corpo);
        }
    }

    /** The text of a JSON string body: \\uXXXX and backslash escapes. */
    private static String jsonString(String s) {
        Matcher m = Pattern.compile("\\\\(?:u([0-9a-fA-F]{4})|(.))").matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(b, Matcher.quoteReplacement(m.group(1) != null ? String.valueOf((char) Integer.parseInt(m.group(1), 16)) : m.group(2)));
        }
        m.appendTail(b);
        return b.toString();
    }
}
