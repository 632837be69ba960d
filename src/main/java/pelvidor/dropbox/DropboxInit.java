package pelvidor.dropbox;

import gestioneFatture.main;

import it.tnx.commons.cu;

public class DropboxInit {

    /** True when an access token is set in the [dropbox] section of the settings. */
    public static boolean init() {
        return !cu.sIsBlank(main.fileIni.getValue("dropbox", "token", ""));
    }
}
