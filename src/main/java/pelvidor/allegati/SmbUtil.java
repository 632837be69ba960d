package pelvidor.allegati;

import gestioneFatture.main;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Attachments on a share: the [allegati] cartella_smb setting is a plain path, a UNC path or a
 * mounted folder.
 */
public class SmbUtil {

    /** A setting of the [allegati] section; tipo_salvataggio is the database when unset. */
    public static String getDefaultValue(String key) {
        return main.fileIni.getValue("allegati", key, AllegatiUtil.GEST_ALLEGATI_DATABASE);
    }

    /** Copies the file from the share to localPath. */
    public static void anteprimaFile(String filename, String localPath) throws IOException {
        File share = new File(main.fileIni.getValue("allegati", "cartella_smb", ""));
        Files.copy(new File(share, filename).toPath(), new File(localPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
