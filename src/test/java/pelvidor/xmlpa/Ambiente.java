package pelvidor.xmlpa;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import gestioneFatture.main;

import it.tnx.commons.DbUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * What the tests share: a home folder of their own, the database xmlpa_test made anew from the
 * schema and the example rows, the example settings pointed at it, and the program started on a
 * JSON file as a user starts it, with its dialogs answered.
 */
public abstract class Ambiente {

    /** Reads numbers as the start does: whole numbers as Long, others as Double. */
    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    static File casa;
    static Connection conn;

    @BeforeClass
    public static void preparaAmbiente() throws Exception {
        casa = Files.createTempDirectory("xmlpa").toFile();
        System.setProperty("user.home", casa.getPath());
        System.setProperty("impostazioni", new File(casa, "impostazioni.ini").getPath());
        conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/?allowMultiQueries=true", "root", "");
        sql("create database if not exists xmlpa_test; use xmlpa_test");
    }

    @Before
    public void azzera() throws Exception {
        org.apache.commons.io.FileUtils.cleanDirectory(casa);
        impostazioni("");
        sql("drop table if exists dati_azienda, export_xml_pa_parametri, test_fatt_xmlpa, test_fatt_acquisto_xmlpa, test_ddt, codici_iva, files");
        sql(leggi("src/main/sql/schema.sql"));
        sql(leggi("esempio/dati.sql"));
    }

    @After
    public void chiudi() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    /** The example settings on the test database, with more lines that override them. */
    static void impostazioni(String altro) throws Exception {
        String ini = leggi("esempio/impostazioni.ini").replace("nome_database = test", "nome_database = xmlpa_test");
        Files.write(new File(casa, "impostazioni.ini").toPath(), (ini + "\n" + altro).getBytes(StandardCharsets.UTF_8));
    }

    static String leggi(String file) throws Exception {
        return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
    }

    static void sql(String sql) throws Exception {
        conn.createStatement().execute(sql);
    }

    static List<Map> righe(String sql) throws Exception {
        return DbUtils.getListMap(conn, sql, false);
    }

    /** The example invoices, as the start reads them. */
    static Map esempio() throws Exception {
        return GSON.fromJson(leggi("esempio/fatture.json"), Map.class);
    }

    /** The example with its first invoice alone. */
    static Map soloLaPrima() throws Exception {
        Map dati = esempio();
        fatture(dati).remove(1);
        return dati;
    }

    static List<Map> fatture(Map dati) {
        return (List<Map>) dati.get("fatture");
    }

    /** Starts the program on these invoices and returns its export window. */
    static JInternalFrameExportXmlPa3 avvia(Map dati) throws Exception {
        File json = new File(casa, "fatture.json");
        Files.write(json.toPath(), GSON.toJson(dati).getBytes(StandardCharsets.UTF_8));
        main.main(new String[]{json.getPath()});
        return (JInternalFrameExportXmlPa3) ((JDesktopPane) ((JFrame) main.getPadreFrame()).getContentPane()).getAllFrames()[0];
    }

    /** Starts the program and presses Esporta. */
    static JInternalFrameExportXmlPa3 esporta(Map dati) throws Exception {
        final JInternalFrameExportXmlPa3 frame = avvia(dati);
        SwingUtilities.invokeLater(() -> {
            for (Component c : componenti(frame)) {
                if (c instanceof AbstractButton && ((AbstractButton) c).getText().equals("Esporta")) {
                    ((AbstractButton) c).doClick();
                }
            }
        });
        return frame;
    }

    /** Waits for the next message dialog, answers it with the option and returns its title and text. */
    static String rispondi(final int opzione) throws Exception {
        for (int i = 0; i < 1200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    String testo = ((JDialog) w).getTitle();
                    JOptionPane pane = null;
                    for (Component c : componenti(w)) {
                        if (c instanceof JOptionPane) {
                            pane = (JOptionPane) c;
                        } else if (c instanceof JLabel) {
                            testo += "\n" + ((JLabel) c).getText();
                        } else if (c instanceof JTextComponent) {
                            testo += "\n" + ((JTextComponent) c).getText();
                        }
                    }
                    if (pane != null) {
                        final JOptionPane p = pane;
                        SwingUtilities.invokeAndWait(() -> p.setValue(opzione));
                        return testo;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nessun messaggio");
    }

    static List<Component> componenti(Container c) {
        List<Component> tutti = new ArrayList<Component>();
        for (Component figlio : c.getComponents()) {
            tutti.add(figlio);
            if (figlio instanceof Container) {
                tutti.addAll(componenti((Container) figlio));
            }
        }
        return tutti;
    }

    static File cartellaExport() {
        return new File(JInternalFrameExportXmlPa3.getPathFE());
    }

    static String xml(String nome) throws Exception {
        return new String(Files.readAllBytes(new File(cartellaExport(), nome).toPath()), StandardCharsets.ISO_8859_1);
    }
}
