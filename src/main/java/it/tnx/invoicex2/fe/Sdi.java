package it.tnx.invoicex2.fe;

import gestioneFatture.main;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of the exchange system (SdI), from the [sdi] section of the settings file.
 */
public class Sdi {

    public Map param = new HashMap();

    public static Sdi getNew() {
        Sdi sdi = new Sdi();
        sdi.param.put("provider", main.fileIni.getValue("sdi", "provider", ""));
        return sdi;
    }
}
