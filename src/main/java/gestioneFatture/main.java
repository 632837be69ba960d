package gestioneFatture;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import it.tnx.commons.DbUtils;
import it.tnx.commons.IniFile;
import it.tnx.commons.cu;

import java.awt.Font;
import java.awt.Frame;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import pelvidor.xmlpa.JInternalFrameExportXmlPa3;

/**
 * The start: java gestioneFatture.main fatture.json, with the settings file named by the
 * property impostazioni (impostazioni.ini in the working folder when unset).
 */
public class main {

    public static Map GLOB = new HashMap();
    public static IniFile fileIni;
    public static boolean debug = false;
    public static Font def_font = new Font("Dialog", Font.PLAIN, 12);
    private static JFrame padre_frame;

    /**
     * Reads the settings and the company data, then opens the export window on the invoices of
     * the JSON file: {"acquisto": false, "fatture": [{..., "destinatario": {...}}]}.
     */
    public static void main(String[] args) throws Exception {
        fileIni = new IniFile(new File(System.getProperty("impostazioni", "impostazioni.ini")));
        GLOB.put("dati_azienda", DbUtils.getListMap(Db.getConn(), "select * from dati_azienda", false).get(0));
        Map dati;
        try (Reader r = new FileReader(args[0])) {
            dati = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create().fromJson(r, Map.class);
        }
        final List<Map> fatture = (List<Map>) dati.get("fatture");
        final Map destinatari = new HashMap();
        for (Map fattura : fatture) {
            destinatari.put(fattura.get("id"), fattura.remove("destinatario"));
        }
        final boolean acquisto = cu.b(dati.get("acquisto"));
        SwingUtilities.invokeAndWait(() -> {
            padre_frame = new JFrame("Fatture elettroniche");
            padre_frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            padre_frame.setContentPane(new JDesktopPane());
            padre_frame.setSize(900, 600);
            JInternalFrameExportXmlPa3 frame = new JInternalFrameExportXmlPa3(fatture, destinatari, acquisto);
            padre_frame.getContentPane().add(frame);
            frame.setVisible(true);
            padre_frame.setVisible(true);
        });
    }

    public static Frame getPadreFrame() {
        return padre_frame;
    }

    /** A value of the company data, or def when it is missing. */
    public static Object getGlobDatiAzienda(String key, Object def) {
        Object valore = ((Map) GLOB.get("dati_azienda")).get(key);
        return valore == null ? def : valore;
    }
}
