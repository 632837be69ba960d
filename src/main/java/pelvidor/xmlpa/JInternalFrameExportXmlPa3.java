/*
 * Shows the invoices passed in from main in a table and exports them on the button. caricaElenco
 * fills the table from the invoice maps plus, per invoice id, the XML file name stored for it in
 * test_fatt_xmlpa or test_fatt_acquisto_xmlpa, chosen by acquisto. esporta reads the transmitter
 * parameters and company data, copies them into an ExportXmlPa3 built on the same invoice and
 * recipient maps, and hands it this window. The glass pane covers the window while an export runs;
 * iu.aggiornaElenchiFatture calls caricaElenco on every open window of this type.
 */
package pelvidor.xmlpa;

import gestioneFatture.Db;
import gestioneFatture.main;

import it.tnx.commons.DateUtils;
import it.tnx.commons.DbUtils;
import it.tnx.commons.SwingUtils;
import it.tnx.commons.SystemUtils;
import it.tnx.commons.cu;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.lang.StringUtils;

/**
 * The export window: the invoices to export, each with the XML file last made for it, and the
 * button that exports them.
 */
public class JInternalFrameExportXmlPa3 extends JInternalFrame {

    /**
     * Transparent glass pane with a wait cursor, made visible when an export starts.
     */
    public JPanel myGlassPane = new JPanel();
    /**
     * First row of export_xml_pa_parametri, reloaded by every esporta.
     */
    public Map export_xml_pa_parametri;
    private List<Map> fatture;
    /**
     * Recipient maps keyed by invoice id, as main builds them by removing "destinatario" from each
     * invoice.
     */
    private Map destinatari;
    /**
     * Chooses sale or purchase tables in caricaElenco and is passed on to ExportXmlPa3.
     */
    private boolean acquisto;
    private DefaultTableModel elenco = new DefaultTableModel(new Object[]{"Numero", "Data", "Destinatario", "File XML"}, 0);

    public JInternalFrameExportXmlPa3(List<Map> fatture, Map destinatari, boolean acquisto) {
        super("Esportazione fatture elettroniche", true, true, true, true);
        this.fatture = fatture;
        this.destinatari = destinatari;
        this.acquisto = acquisto;
        myGlassPane.setOpaque(false);
        myGlassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // An empty listener is enough: a visible glass pane with a mouse listener takes the
        // clicks, so the table and button underneath get none.
        myGlassPane.addMouseListener(new MouseAdapter() {
        });
        setGlassPane(myGlassPane);
        JButton esporta = new JButton("Esporta");
        esporta.addActionListener(e -> esporta());
        add(new JScrollPane(new JTable(elenco)), BorderLayout.CENTER);
        add(esporta, BorderLayout.SOUTH);
        setSize(700, 400);
        // Filled at construction, so the database must already be reachable.
        caricaElenco();
    }

    /** Reloads the list, with the name of the XML file last made for each invoice. */
    public void caricaElenco() {
        // Clears the rows first, so a reload replaces the list rather than appending to it.
        elenco.setRowCount(0);
        // Purchase invoices read file_xml_nome_gen from the purchase table, sales read
        // file_xml_nome.
        String sql = acquisto ? "select file_xml_nome_gen from test_fatt_acquisto_xmlpa where id_fattura = ?" : "select file_xml_nome from test_fatt_xmlpa where id_fattura = ?";
        // One statement is prepared and rebound for each invoice.
        try (PreparedStatement ps = Db.getConn().prepareStatement(sql)) {
            for (Map fattura : fatture) {
                // An invoice id with no recipient gives null here; the NullPointerException below
                // ends the loop in the catch, leaving the rows added so far.
                Map dest = (Map) destinatari.get(fattura.get("id"));
                ps.setObject(1, fattura.get("id"));
                String file = "";
                try (ResultSet r = ps.executeQuery()) {
                    // Only the first matching row is used; with none the column stays "".
                    if (r.next()) {
                        file = cu.s(r.getString(1));
                    }
                }
                // Without a company name the name is "cognome nome"; with both blank it is a
                // single space.
                String nome = cu.sIsBlank(dest.get("ragione_sociale")) ? cu.s(dest.get("cognome")) + " " + cu.s(dest.get("nome")) : cu.s(dest.get("ragione_sociale"));
                // Series and number are joined without separator: serie "A", numero 12 gives
                // "A12".
                elenco.addRow(new Object[]{cu.s(fattura.get("serie")) + cu.s(fattura.get("numero")), DateUtils.formatDateIta(cu.toDate(fattura.get("data"))), nome, file});
            }
        } catch (Exception ex) {
            // Any failure, connection or query, is shown and leaves the list as it stands.
            SwingUtils.showExceptionMessage(this, ex);
        }
    }

    /** Sender from dati_azienda, transmitter and next progressive from export_xml_pa_parametri. */
    private void esporta() {
        // Blocks the window before any database work begins.
        myGlassPane.setVisible(true);
        try {
            // An empty parameters table makes get(0) throw, which the catch reports.
            export_xml_pa_parametri = DbUtils.getListMap(Db.getConn(), "select * from export_xml_pa_parametri", false).get(0);
            Map az = (Map) main.GLOB.get("dati_azienda");
            Map par = export_xml_pa_parametri;
            ExportXmlPa3 export = new ExportXmlPa3(fatture, destinatari, acquisto);
            export.vIdTrasmittenteIdPaese = cu.s(par.get("trasmittente_id_paese"));
            export.vIdTrasmittenteIdCodice = cu.s(par.get("trasmittente_id_codice"));
            export.vContattiTrasmittenteTelefono = cu.s(par.get("trasmittente_telefono"));
            export.vContattiTrasmittenteEmail = cu.s(par.get("trasmittente_email"));
            // Next progressive padded to five digits: stored 41 gives "00042", none gives "00001";
            // values beyond five digits are not cut.
            export.vProgressivoInvio = StringUtils.leftPad(cu.s(cu.i0(par.get("progressivo")) + 1), 5, '0');
            // The country feeds both the sender's VAT country here and vNazione below.
            export.vCedenteIdPaese = cu.s(az.get("paese"));
            export.vCedenteIdCodice = cu.s(az.get("partita_iva"));
            export.vCedenteCodiceFiscale = cu.s(az.get("cfiscale"));
            export.vDenominazione = cu.s(az.get("ragione_sociale"));
            export.vTitolo = cu.s(az.get("titolo"));
            export.vCognome = cu.s(az.get("cognome"));
            export.vNome = cu.s(az.get("nome"));
            export.vRegimeFiscale = cu.s(az.get("regime_fiscale"));
            export.vIndirizzo = cu.s(az.get("indirizzo"));
            export.vCAP = cu.s(az.get("cap"));
            export.vComune = cu.s(az.get("localita"));
            export.vProvincia = cu.s(az.get("provincia"));
            export.vNazione = cu.s(az.get("paese"));
            export.vEmail = cu.s(az.get("email"));
            export.vTelefono = cu.s(az.get("telefono"));
            export.vFax = cu.s(az.get("fax"));
            export.vCedenteReaUfficio = cu.s(az.get("rea_ufficio"));
            export.vCedenteReaNumero = cu.s(az.get("rea_numero"));
            export.vCedenteReaCapitaleSociale = cu.s(az.get("rea_capitale_sociale"));
            export.vCedenteReaSocioUnico = cu.s(az.get("rea_socio_unico"));
            export.vCedenteReaStatoLiquidazione = cu.s(az.get("rea_stato_liquidazione"));
            // The window is passed in, so the export can use its glass pane and report against it.
            export.export(this);
        } catch (Exception ex) {
            // Hides the blocking pane so the window takes clicks again after a failure.
            myGlassPane.setVisible(false);
            SwingUtils.showExceptionMessage(this, ex);
        }
    }

    /** The default export folder, under the user's Documents folder. */
    public static String getPathFE() {
        // For example user.home/Documents/FattureElettroniche.
        return SystemUtils.getUserDocumentsFolder() + File.separator + "FattureElettroniche";
    }

    /** The [fe] cartella_export setting, else getPathFE(). */
    public static String getPathFECustom() {
        String path = main.fileIni.getValue("fe", "cartella_export", "");
        // A blank or unset setting falls back to the Documents folder.
        return cu.sIsBlank(path) ? getPathFE() : path;
    }
}
