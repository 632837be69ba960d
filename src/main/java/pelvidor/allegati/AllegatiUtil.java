package pelvidor.allegati;

/**
 * The three ways attachments are stored: the setting tipo_salvataggio holds one of them.
 */
public class AllegatiUtil {

    public static final String GEST_ALLEGATI_DATABASE = "database";
    public static final String GEST_ALLEGATI_DROPBOX = "dropbox";
    public static final String GEST_ALLEGATI_SMB = "smb";
}
