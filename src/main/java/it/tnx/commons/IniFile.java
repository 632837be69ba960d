/*
 * Parses the settings file once, in the constructor, into a flat map keyed "section.key", and
 * getValue looks keys up there with a fallback.
 */
package it.tnx.commons;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * A settings file in ini form: [section] headers, key = value lines, and ';' or '#' comments.
 */
public class IniFile {

    private final Map<String, String> valori = new HashMap<String, String>();

    public IniFile(File file) throws IOException {
        // Lines before any header go to the section "", stored as ".key".
        String sezione = "";
        for (String riga : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            riga = riga.trim();
            if (riga.startsWith("[") && riga.endsWith("]")) {
                sezione = riga.substring(1, riga.length() - 1).trim();
            } else if (riga.indexOf('=') > 0 && !riga.startsWith(";") && !riga.startsWith("#")) {
                valori.put(sezione + "." + riga.substring(0, riga.indexOf('=')).trim(), riga.substring(riga.indexOf('=') + 1).trim());
            }
        }
    }

    public String getValue(String section, String key, String def) {
        String valore = valori.get(section + "." + key);
        return valore == null ? def : valore;
    }
}
