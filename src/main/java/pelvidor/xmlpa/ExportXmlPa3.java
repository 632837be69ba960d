package pelvidor.xmlpa;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.gson.Gson;

import gestioneFatture.Db;
import gestioneFatture.main;

import pelvidor.Main;
import pelvidor.allegati.AllegatiUtil;
import pelvidor.allegati.SmbUtil;
import pelvidor.dropbox.DropboxInit;
import pelvidor.dropbox.DropboxUtil;
import pelvidor.xu;

import it.tnx.Util;
import it.tnx.Zip;
import it.tnx.commons.DateUtils;
import it.tnx.commons.DbUtils;
import it.tnx.commons.FileUtils;
import it.tnx.commons.FormatUtils;
import it.tnx.commons.SwingUtils;
import it.tnx.commons.SystemUtils;
import it.tnx.commons.cu;
import it.tnx.commons.dbu;
import it.tnx.commons.fu;
import it.tnx.invoicex.InvoicexUtil;
import it.tnx.invoicex.gui.JDialogProgress;
import it.tnx.invoicex.iu;
import it.tnx.invoicex2.fe.Sdi;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.jdesktop.swingworker.SwingWorker;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.SAXParseException;

public class ExportXmlPa3 {

    /**
     * The transmitter country and code are joined with the progressive number to name each output
     * file, and they are written into IdTrasmittente unless the configured SDI provider matches
     * the one name that exportSingolaFattura replaces with fixed values.
     */
    String vIdTrasmittenteIdPaese = ""; //IT
    String vIdTrasmittenteIdCodice = "";//01234567890
    /**
     * Written as ProgressivoInvio and used in the file name. After each stored invoice it is
     * advanced by one and left-padded to five digits, so "00041" becomes "00042". done() saves the
     * last number actually used.
     */
    String vProgressivoInvio = "";
    /**
     * Reassigned for every invoice: FPA12 when the recipient is flagged as public administration,
     * FPR12 otherwise. It is set both before the root attribute is added and again inside
     * exportSingolaFattura, so the initial value is never written.
     */
    String vFormatoTrasmissione = "SDI10";//SDI10
    /**
     * Set for every invoice from the recipient map, either from the office code or from the
     * recipient code, and uppercased. When it equals "0000000" and vPec is not blank, a
     * PECDestinatario element is added as well.
     */
    String vCodiceDestinatario = "";//XXXXXXX codice destinatario
    String vPec;
    String vContattiTrasmittenteTelefono = "";
    String vContattiTrasmittenteEmail = "";
    String vCedenteIdPaese = "";
    String vCedenteIdCodice = "";//01234567890
    String vCedenteCodiceFiscale = "";//01234567890
    String vDenominazione = "";//Azienda xxx s.p.a.
    String vTitolo = "";//sig.
    String vCognome = "";
    String vNome = "";
    String vRegimeFiscale = "";//RF01
    String vIndirizzo = "";
    String vCAP = "";
    String vComune = "";
    String vProvincia = "";
    String vNazione = "";
    String vRiferimento = "";
    String vEmail = "";
    String vTelefono = "";
    String vFax = "";
    /**
     * The REA block is emitted only when the office, number or share capital is not blank. A
     * single-member or liquidation value on its own does not create IscrizioneREA.
     */
    String vCedenteReaUfficio = "";
    String vCedenteReaNumero = "";
    String vCedenteReaCapitaleSociale = "";
    String vCedenteReaSocioUnico = "";
    String vCedenteReaStatoLiquidazione = "";
    /**
     * Replaced with a fresh document at the start of every invoice and set to null once both
     * copies have been written, so no content carries over between invoices.
     */
    Document document = DocumentHelper.createDocument();
    Element root = null;
    /**
     * The invoices in export order. Each map needs at least righe, totali_iva and id, and it is
     * changed in place: default due dates and extra VAT summary entries are added to it during
     * export.
     */
    List<Map> fatture = null;
    /**
     * Keyed by the invoice's id value. doInBackground dereferences the entry without a null check,
     * so every exported invoice needs a recipient map here.
     */
    Map destinatari = null;
    String ver = "1.3";
    /**
     * The path of the most recently written XML file. It is set before validation so that done()
     * can reopen the file and show the lines around a schema error.
     */
    public String lastFileGen;
    private boolean acquisto = false;
    String tabt = "test_fatt";

    public ExportXmlPa3(List<Map> fatture, Map destinatari, boolean acquisto) {
        this.fatture = fatture;
        this.destinatari = destinatari;
        this.acquisto = acquisto;
        // Purchase invoices use the test_fatt_acquisto prefix. Both prefixes are extended with
        // _xmlpa when the generated XML is stored, and the acquisto flag also picks which column
        // set is updated.
        if (acquisto) {
            tabt = "test_fatt_acquisto";
        }
    }

    /**
     * The cast selects the Component overload. A JDialog parent also becomes the owner of the
     * progress dialog, while any other parent uses the main frame.
     */
    public void export(final JDialog parent) throws InterruptedException, ExecutionException {
        export((Component) parent);
    }

    /**
     * Validates every invoice, shows the progress dialog, then hands the real work to a background
     * worker and returns at once. The outcome is reported later from done(), not through a return
     * value or an exception from this method.
     */
    public void export(final Component parent) throws InterruptedException, ExecutionException {

        final ExportXmlEsito esito = new ExportXmlEsito();
        esito.fatture_generate = 0;

        //tutti i controlli bloccanti per l'esportazione
        String msg = "";
        // All blocking checks run over every invoice before any file is written, so one message
        // lists every problem. The row check stops at the first offending row of each invoice.
        // datipa is read only when the ritenuta or rivalsa amount is non-zero; a missing one counts as
        // empty.
        for (Map fattura : fatture) {
            Map datipa = fattura.get("datipa") == null ? new HashMap() : (Map) fattura.get("datipa");
            List ive = (List) fattura.get("totali_iva");
            if (ive.size() > 1 && cu.d0(fattura.get("totaleRivalsa")) != 0) {
            }
            if (cu.d0(fattura.get("totale_ritenuta")) != 0 && StringUtils.isBlank(cu.s(datipa.get("dg_dr_tipo_ritenuta")))) {
                msg += "La fattura " + fattura.get("serie") + fattura.get("numero") + " non può essere esportata perchè ha la ritenuta ma non è specificato il 'Tipo ritenuta' nei dati 'Fattura Elettronica'\n";
            }
            if (cu.d0(fattura.get("totaleRivalsa")) != 0 && StringUtils.isBlank(cu.s(datipa.get("dg_dcp_tipo_cassa")))) {
                msg += "La fattura " + fattura.get("serie") + fattura.get("numero") + " non può essere esportata perchè ha la rivalsa ma non è specificato il 'Tipo cassa' nei dati 'Fattura Elettronica'\n";
            }
            if (cu.d0(fattura.get("totale_ritenuta")) != 0 && StringUtils.isBlank(cu.s(datipa.get("dg_dr_causale_pagamento")))) {
                msg += "La fattura " + fattura.get("serie") + fattura.get("numero") + " non può essere esportata perchè ha la ritenuta ma non è specificato la 'Causale pagamento' nei dati 'Fattura Elettronica'\n";
            }
            for (Map riga : (List<Map>) fattura.get("righe")) {
                // A row with a 0% rate needs a Natura code. The message names the row's iva code,
                // and the break keeps it to one message per invoice even when several rows share
                // the problem.
                if (cu.d0(riga.get("perc_iva")) == 0 && cu.sIsBlank(riga.get("codice_natura_xmlpa"))) {
                    msg += "La fattura " + fattura.get("serie") + fattura.get("numero") + " non può essere esportata perchè ha una riga con IVA 0% senza specificare la Natura, vai in Anagrafiche > Codici IVA ed assegna la natura al codice IVA " + riga.get("iva") + "\n";
                    break;
                }
            }
        }
        // On any blocking error the cursor and glass pane are restored first, so the window is
        // usable again behind the error dialog. The method then returns before any file is written
        // or the progress dialog is shown.
        if (StringUtils.isNotBlank(msg)) {
            SwingUtils.mouse_def(parent);
            if (parent instanceof JInternalFrameExportXmlPa3) {
                ((JInternalFrameExportXmlPa3) parent).myGlassPane.setVisible(false);
            }
            SwingUtils.showErrorMessage(parent, "Problema durante l'esportazione\n" + msg, "Errore", true);
            return;
        }

        // The progress dialog is owned by the parent when it is a JDialog, otherwise by the main
        // frame. Its maximum is the invoice count, and doInBackground publishes a 1-based position
        // so the bar reaches the maximum on the last invoice.
        JDialogProgress tmpWait = null;
        if (parent instanceof JDialog) {
            tmpWait = new JDialogProgress((JDialog) parent, false);
        } else {
            tmpWait = new JDialogProgress(main.getPadreFrame(), false);
        }
        final JDialogProgress wait = tmpWait;
        wait.setLocationRelativeTo(parent);
        wait.progressbar.setMaximum(fatture.size());
        wait.progressbar.setValue(1);
        wait.progressbar.setIndeterminate(false);
        wait.setVisible(true);

        // doInBackground runs off the event thread and returns one of three things: an
        // ExportXmlEsito with ret true (all done), an ExportXmlEsito with ret false (an exception
        // inside exportSingolaFattura), or a raw exception (an I/O, validation or database
        // failure). done() branches on that type.
        SwingWorker w = new SwingWorker() {

            // Remembers the invoice being processed so that done() can name it in the
            // validation-error dialog after the loop has stopped.
            Map lastFattura = null;

            @Override
            protected Object doInBackground() throws Exception {

                for (Map fattura : fatture) {
                    lastFattura = fattura;
                    // Publishes the 1-based index of the invoice about to be built.
                    // fatture_generate counts only fully stored invoices, so with three invoices
                    // the label moves through 1/3, 2/3 and 3/3.
                    publish(esito.fatture_generate + 1);

                    Map destinatario = (Map) destinatari.get(fattura.get("id"));
                    boolean pubblico = cu.b(destinatario.get("xmlpa_flag_pa"));
                    // A public-administration recipient is addressed by its office code and a
                    // private one by its recipient code. The same flag later selects FPA12 or
                    // FPR12 and the public-administration stamp-duty amount.
                    String nomecampodest = pubblico ? "xmlpa_codice_ufficio" : "xmlpa_codice_dest";
                    vCodiceDestinatario = cu.s(destinatario.get(nomecampodest)).toUpperCase();
                    vPec = cu.s(destinatario.get("email_pec"));
                    vRiferimento = cu.s(destinatario.get("xmlpa_riferimento"));

                    // A new document for each invoice keeps one invoice per file. The ns2 prefix
                    // on the root matches the namespace declared just below, and child elements
                    // are added without a prefix.
                    document = DocumentHelper.createDocument();
                    root = document.addElement("ns2:FatturaElettronica");

                    if (pubblico) {
                        vFormatoTrasmissione = "FPA12";
                    } else {
                        vFormatoTrasmissione = "FPR12";
                    }

                    root.addAttribute("versione", vFormatoTrasmissione);
                    root.addAttribute("xmlns:ns2", "http://ivaservizi.agenziaentrate.gov.it/docs/xsd/fatture/v1.2");

                    // exportSingolaFattura returns true on success or an ExportXmlEsito carrying
                    // the exception. Returning that esito here ends the whole batch, so later
                    // invoices are not built and earlier files stay on disk.
                    Object ret = exportSingolaFattura(root, pubblico, destinatario, fattura, parent, esito);
                    if (ret instanceof ExportXmlEsito) {
                        return ret;
                    }

                    String filename = null;
                    String charset = "UTF-8";

                    StringWriter xml_utf8_w = new StringWriter();
                    try {

                        // The old folder is renamed before the export path is read, so files go
                        // into the migrated folder whenever the rename took place.
                        checkRinominaDirFatturePa();
                        String path = JInternalFrameExportXmlPa3.getPathFECustom();
                        File exportDir = new File(path);
                        exportDir.mkdirs();

                        // The file name is transmitter country plus code, an underscore and the
                        // padded progressive, for example "IT" + "12345678901" + "_" + "00042"
                        // gives IT12345678901_00042.xml. The fields are used even when the
                        // provider override writes different values into IdTrasmittente.
                        filename = path + File.separator + vIdTrasmittenteIdPaese + vIdTrasmittenteIdCodice + "_" + vProgressivoInvio + ".xml";

                        OutputFormat format = OutputFormat.createPrettyPrint();

                        Sdi sdi = Sdi.getNew();
                        String provider = cu.s(sdi.param.get("provider"));
                        // With no SDI provider configured the file is written as ISO-8859-1; with
                        // any provider it is UTF-8. The OutputStreamWriter and the XML declaration
                        // both take their encoding from this value, so they agree.
                        if (StringUtils.isBlank(provider)) {
                            charset = "ISO-8859-1";
                        }
                        format.setEncoding(charset);

                        // scrivo il file
                        XMLWriter writer = new XMLWriter(
                                new OutputStreamWriter(new FileOutputStream(filename), charset), format);
                        writer.write(document);
                        writer.close();

                        // scrivo il costrutto xml in utf8 in memoria
                        format.setEncoding("UTF-8");
                        XMLWriter writer_utf8 = new XMLWriter(xml_utf8_w, format);
                        writer_utf8.write(document);
                        writer_utf8.close();

                        document.clearContent();
                        document = null;
                        System.runFinalization();
                        Thread.sleep(50);
                        System.gc();
                        Thread.sleep(50);

                        // Set before validation so that done() can read back the failing file. It
                        // is left pointing at the last file written, even when validation rejects
                        // that file.
                        lastFileGen = filename;

                        List<Map> allegati = (List) fattura.get("allegati");

                        Validator validator = null;

                        // The factory loads the W3C XML Schema language. The resolver set next
                        // serves imported and included schema files from the classpath instead of
                        // fetching them by their system ids.
                        SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
                        final String pathXsd = "/pelvidor/xmlpa/";
                        // Schema imports and includes are loaded as classpath resources from this
                        // package, using only the last path segment of systemId: 'a/b/c.xsd' loads
                        // /pelvidor/xmlpa/c.xsd. A systemId without '/' is used
                        // whole.
                        factory.setResourceResolver(new LSResourceResolver() {

                            @Override
                            public LSInput resolveResource(String type,
                                    String namespaceURI, String publicId,
                                    String systemId, String baseURI) {
                                System.out.println(pathXsd + systemId);
                                String name = StringUtils.substringAfterLast(systemId, "/");
                                if (StringUtils.isEmpty(name)) {
                                    name = systemId;
                                }
                                System.out.println("name = " + name);
                                InputStream resourceAsStream = getClass().getResourceAsStream(pathXsd + name);
                                // Input is built from the ids and the classpath stream. A resource
                                // that is not found gives a null stream, which is passed on as it
                                // is.
                                return new Input(publicId, systemId, resourceAsStream);
                            }
                        });

                        // The same root schema file is loaded for every invoice, whether the
                        // document is FPA12 or FPR12.
                        Source[] schemaFileSources = new Source[]{new StreamSource(this.getClass().getResource("/pelvidor/xmlpa/Schema_VFPR12.xsd").toString())};

                        Schema schema = factory.newSchema(schemaFileSources);

                        validator = schema.newValidator();

                        System.out.println("validazione = " + filename);
                        // The file as written on disk is validated, in its own charset. Only after
                        // it passes is its name added to esito.filenames, which done() uses for
                        // the success message and the folder to open.
                        validator.validate(new StreamSource(new File(filename)));

                        esito.filenames.add(filename);

                    } catch (SAXParseException saxpe) {
                        return saxpe;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return e;
                    }

                    try {
                        FileUtils.readContent(new File(filename));

                        try {
                            // Ensures a row keyed by id_fattura exists before the update below. A
                            // failure here is only printed, and the update still runs.
                            dbu.tryExecQuery(Db.getConn(), "insert ignore into " + tabt + "_xmlpa set id_fattura = " + dbu.sql(fattura.get("id")), false);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (!charset.equals("UTF-8")) {
                        }

                        // Purchase invoices fill the _gen columns and sales invoices the plain
                        // ones. Both store the UTF-8 text, the bare file name without its folder,
                        // the current timestamp and the progressive number used for this file.
                        String sql = "";
                        if (acquisto) {
                            sql = "update " + tabt + "_xmlpa  set "
                                    + "file_xml_gen = " + dbu.sql(xml_utf8_w.toString()) + " "
                                    + ", file_xml_nome_gen = " + dbu.sql(new File(filename).getName()) + " "
                                    + ", file_xml_ts_gen = CURRENT_TIMESTAMP "
                                    + ", file_xml_prog_gen = " + dbu.sql(vProgressivoInvio) + " "
                                    + " where id_fattura = " + dbu.sql(fattura.get("id"));
                        } else {
                            sql = "update " + tabt + "_xmlpa  set "
                                    + "file_xml = " + dbu.sql(xml_utf8_w.toString()) + " "
                                    + ", file_xml_nome = " + dbu.sql(new File(filename).getName()) + " "
                                    + ", file_xml_ts = CURRENT_TIMESTAMP "
                                    + ", file_xml_prog = " + dbu.sql(vProgressivoInvio) + " "
                                    + " where id_fattura = " + dbu.sql(fattura.get("id"));
                        }
                        System.out.println("sql = " + sql);
                        dbu.tryExecQuery(it.tnx.Db.getConn(), sql);

                    } catch (Exception ex) {
                        // A database failure returns the exception and stops the batch. The file
                        // for this invoice is already on disk and validated, but the progressive
                        // is not advanced.
                        return ex;
                    }

                    //set progressivo
                    vProgressivoInvio = cu.s(cu.i(vProgressivoInvio) + 1);
                    vProgressivoInvio = StringUtils.leftPad(vProgressivoInvio, 5, '0');
                    esito.fatture_generate++;

                }
                // ret is set true only when the loop completes, which is the only case in which
                // done() saves the progressive and shows the success message.
                esito.ret = true;
                return esito;
            }

            @Override
            protected void process(List chunks) {

                for (Object o : chunks) {
                    Integer i = cu.i(o);
                    wait.labStatus.setText(cu.s(i) + "/" + fatture.size());
                    wait.progressbar.setValue(i);
                }

            }

            @Override
            protected void done() {

                SwingUtils.mouse_def(parent);
                wait.setVisible(false);

                if (parent instanceof JInternalFrameExportXmlPa3) {
                    ((JInternalFrameExportXmlPa3) parent).myGlassPane.setVisible(false);
                }

                Object ret = null;
                try {
                    // get() does not block here because the worker is already done. If it throws,
                    // the exception is printed, ret stays null and the generic error message at
                    // the end is shown.
                    ret = this.get();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (ret instanceof ExportXmlEsito) {

                    ExportXmlEsito esito = (ExportXmlEsito) ret;

                    if (esito.ret) {

                        //set progressivo
                        try {
                            Map r = new HashMap();
                            // vProgressivoInvio already holds the next number, so one is
                            // subtracted to store the last number used. Starting at "00041" with
                            // two invoices, the field ends at "00043" and 42 is stored, unpadded.
                            r.put("progressivo", cu.s(cu.i(vProgressivoInvio) - 1));
                            r.put("progressivo_ts", new Timestamp(System.currentTimeMillis()));
                            // The update has no WHERE clause, so it applies to every row of
                            // export_xml_pa_parametri. Elsewhere the same table is read as a
                            // single row through get(0).
                            String sql = "update export_xml_pa_parametri set " + DbUtils.prepareSqlFromMap(r);
                            System.out.println("sql = " + sql);
                            DbUtils.tryExecQuery(it.tnx.Db.getConn(), sql);
                        } catch (Exception ex) {
                            SwingUtils.showExceptionMessage(parent, ex);
                        }

                        iu.aggiornaElenchiFatture();
                        // The first generated file is what gets selected when the user chooses to
                        // open the folder, even when several files were produced.
                        File f = new File(esito.filenames.get(0));
                        boolean aprire = false;
                        // The list shows at most six names, then "..." and the last name. With ten
                        // files, the message lists files 1 to 6, then "...", then file 10.
                        if (esito.filenames.size() > 1) {
                            String strfiles = "";
                            int contafiles = 0;
                            for (String filename : esito.filenames) {
                                strfiles += new File(filename).getName() + "\n";
                                contafiles++;
                                if (contafiles > 5) {
                                    strfiles += "...\n";
                                    strfiles += new File(esito.filenames.get(esito.filenames.size() - 1)).getName() + "\n";
                                    break;
                                }
                            }
                            aprire = SwingUtils.showYesNoMessage(parent, "Generati " + esito.filenames.size() + " file\nFile generati:\n" + strfiles + "\nVuoi aprire la cartella con i file generati ?", "Esportazione completata");
                        } else {
                            // With a single file the count comes from fatture_generate. In this
                            // branch it is 1, since every file holds one invoice.
                            aprire = SwingUtils.showYesNoMessage(parent, "Generato il file " + f.getName() + " contenente " + esito.fatture_generate + " " + (esito.fatture_generate > 1 ? "fatture" : "fattura") + "\nVuoi aprire la cartella con il file generato ?", "Esportazione completata");
                        }
                        if (aprire) {
                            try {
                                Main.myOpenFolderSelectFile(f);
                            } catch (IOException ex) {
                                SwingUtils.showExceptionMessage(parent, ex);
                            }
                        }
                    } else {
                        // esito.ex is set by exportSingolaFattura when building the tree failed,
                        // including the explicit missing-carrier-VAT and missing-payment-code
                        // messages.
                        if (esito.ex != null) {
                            SwingUtils.showExceptionMessage(parent, esito.ex);
                        } else {
                            SwingUtils.showErrorMessage(parent, "Errore durante la creazione del file", true);
                        }
                    }
                } else if (ret instanceof SAXParseException) {
                    SAXParseException saxpe = (SAXParseException) ret;

                    JOptionPane optionPane = new JOptionPane();
                    boolean showFile = true;
                    String text = "";
                    int textToHighlightStart = 0;
                    int textToHighlightStop = 0;
                    try {
                        if (showFile) {
                            List lines = org.apache.commons.io.FileUtils.readLines(new File(lastFileGen), Charset.defaultCharset());
                            for (int i = 1; i <= 20; i++) {
                                try {
                                    int iline = i - 10 + saxpe.getLineNumber();
                                    if (iline > 0) {
                                        if (iline == saxpe.getLineNumber()) {
                                            // The start and end offsets are taken from the growing
                                            // text just before and after the error line is
                                            // appended, so the yellow highlight covers exactly
                                            // that numbered line.
                                            textToHighlightStart = text.length();
                                        }
                                        String line = (String) lines.get(iline - 1);
                                        // Lines longer than 120 characters are cut and marked, so
                                        // a long line such as a Base64 attachment does not flood
                                        // the dialog.
                                        if (line.length() > 120) {
                                            line = line.substring(0, 120) + "... linea troncata perchè troppo lunga";
                                        }
                                        text += iline + ": " + line + "\n";
                                        if (iline == saxpe.getLineNumber()) {
                                            textToHighlightStop = text.length();
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } else {
                            text = "File non visualizzabile perchè contiene allegati";
                        }
                        JTextArea textArea = new JTextArea(text);
                        // A monospaced font at the application's default size keeps the
                        // line-number prefixes aligned.
                        textArea.setFont(new Font("Monospaced", Font.PLAIN, main.def_font.getSize()));
                        textArea.setEditable(false);
                        if (showFile) {
                            Highlighter hilite = textArea.getHighlighter();
                            Highlighter.HighlightPainter painter = new DefaultHighlighter.DefaultHighlightPainter(Color.yellow);
                            hilite.addHighlight(textToHighlightStart, textToHighlightStop, painter);
                        }

                        optionPane.setMessage(new Object[]{"Fattura " + lastFattura.get("serie") + "" + lastFattura.get("numero") + " del " + DateUtils.formatDateIta(cu.toDate(lastFattura.get("data"))) + "\nErrore: " + saxpe.getMessage(), "alla riga " + saxpe.getLineNumber(), textArea
                        });
                        optionPane.setMessageType(JOptionPane.ERROR_MESSAGE);
                        optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);
                        JDialog dialog = optionPane.createDialog(parent, "Errore di validazione - " + lastFileGen);
                        dialog.setVisible(true);
                    } catch (Exception ex) {
                        SwingUtils.showExceptionMessage(parent, ex);
                    }

                } else {
                    // Reached for raw exceptions returned by doInBackground (I/O or database
                    // failures) and for a null result when get() failed. The text shown is
                    // whatever cu.s makes of ret.
                    SwingUtils.showErrorMessage(parent, "Problema durante l'esportazione\n" + cu.s(ret), "Errore", true);
                }

            }
        };

        w.execute();
    }

    /**
     * An explicit fe_tipo_doc in datipa always wins. Otherwise a tipo_fattura of 3 gives TD04 and
     * every other value, including a missing one, gives TD01. The same value 3 makes the
     * stamp-duty line negative further down.
     */
    private String getTipoDocumento(Map fattura) {
        String fe_tipo_doc = null;
        if (fattura.containsKey("datipa") && fattura.get("datipa") != null) {
            Map datipa = (Map) fattura.get("datipa");
            fe_tipo_doc = cu.s(datipa.get("fe_tipo_doc"));
        }
        if (StringUtils.isBlank(fe_tipo_doc)) {
            if (cu.i0(fattura.get("tipo_fattura")) == 3) {
                return "TD04";
            } else {
                return "TD01";
            }
        } else {
            return fe_tipo_doc;
        }
    }

    private String getIdPaeseDestinatario(Map destinatario) {
        return getIdPaeseDaSigla(cu.s(destinatario.get("paese")));
    }

    /**
     * A blank code falls back to "IT"; anything else is only uppercased, with no length or format
     * check.
     */
    private String getIdPaeseDaSigla(String sigla) {
        if (StringUtils.isNotBlank(sigla)) {
            return sigla.toUpperCase();
        }
        return "IT";
    }

    /**
     * Maps the reference type codes stored with an invoice to the element name used in
     * DatiGenerali. Any other code, or a blank one, gives null.
     */
    private String getTipoRif(String tipo) {
        Map<String, String> tipi = new HashMap();
        tipi.put("OA", "DatiOrdineAcquisto");
        tipi.put("CNT", "DatiContratto");
        tipi.put("CNV", "DatiConvenzione");
        tipi.put("R", "DatiRicezione");
        tipi.put("FC", "DatiFattureCollegate");
        return tipi.get(tipo);
    }

    /**
     * Builds the header and body of one invoice under root. It returns Boolean true on success, or
     * the shared esito with ret false and the exception when anything in the outer try throws.
     * Several sub-blocks catch and print their own errors instead, which leaves the document
     * without that block or with it partly filled.
     */
    private Object exportSingolaFattura(Element root, boolean pubblico, Map destinatario, Map fattura, Component parent, ExportXmlEsito esito) {
        // Running totals gathered from rows, summaries, payments and the document total. They are
        // compared further down and only produce warnings; they never stop the export.
        double checkTotaleRighe = 0.0;
        double checkTotaleImponibileRigheSconti = 0.0;
        double checkTotaleImponibileRighe = 0.0;
        double checkTotaleRiepilogo = 0.0;
        double checkTotaleImponibileRiepilogo = 0.0;
        double checkTotaleDocumento = 0.0;
        double checkTotalePagamento = 0.0;
        boolean forzatura = false;

        try {

            // With forzatura set, the forced ritenuta, rivalsa and total amounts stored on the
            // invoice replace the computed ones in the XML, and the consistency warnings are
            // skipped.
            forzatura = cu.b(fattura.get("forzatura"));
            boolean prezzi_ivati = cu.toBoolean(fattura.get("prezzi_ivati"));

            boolean split_payment = false;
            Map datipa = new HashMap();
            // datipa stays an empty map when it is missing or cannot be cast, so later reads give
            // blank values instead of failing. split_payment is read only from datipa.
            if (fattura.containsKey("datipa") && fattura.get("datipa") != null) {
                try {
                    datipa = (Map) fattura.get("datipa");
                    split_payment = cu.toBoolean(datipa.get("split_payment"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            String tipo_cassa = cu.s(datipa.get("dg_dcp_tipo_cassa"));
            boolean enasarco = false;
            // A TC07 cassa type turns on the enasarco handling: no DatiCassaPrevidenziale block is
            // written, and a zero-priced informational line with the contribution amount is added
            // after the expense lines.
            if (tipo_cassa.equals("TC07")) {
                enasarco = true;
            }

            Element FatturaElettronicaHeader = root.addElement("FatturaElettronicaHeader");

            Element DatiTrasmissione = FatturaElettronicaHeader.addElement("DatiTrasmissione");
            Element IdTrasmittente = DatiTrasmissione.addElement("IdTrasmittente");

            Sdi sdi = Sdi.getNew();
            String provider = cu.s(sdi.param.get("provider"));
            // When the configured provider name matches this one (ignoring case), fixed values
            // replace the v-prefixed transmitter fields in IdTrasmittente and
            // ContattiTrasmittente. Every other provider, or none, uses the fields.
            if (provider.equalsIgnoreCase("Aruba")) {
                xu.add(IdTrasmittente, "IdPaese", "IT");
                xu.add(IdTrasmittente, "IdCodice", "01879020517");
            } else {
                xu.add(IdTrasmittente, "IdPaese", vIdTrasmittenteIdPaese);
                xu.add(IdTrasmittente, "IdCodice", vIdTrasmittenteIdCodice);
            }

            xu.add(DatiTrasmissione, "ProgressivoInvio", vProgressivoInvio);

            // Repeats the choice made in doInBackground, so the FormatoTrasmissione element and
            // the versione attribute always hold the same value.
            if (pubblico) {
                vFormatoTrasmissione = "FPA12";
            } else {
                vFormatoTrasmissione = "FPR12";
            }

            xu.add(DatiTrasmissione, "FormatoTrasmissione", vFormatoTrasmissione);
            xu.add(DatiTrasmissione, "CodiceDestinatario", vCodiceDestinatario);

            if (provider.equalsIgnoreCase("Aruba")) {
                Element ContattiTrasmittente = DatiTrasmissione.addElement("ContattiTrasmittente");
                xu.addssr(ContattiTrasmittente, "Telefono", "05750505");
                xu.addssr(ContattiTrasmittente, "Email", "info@arubapec.it");
            } else if (!cu.sIsBlank(vContattiTrasmittenteTelefono) || !cu.sIsBlank(vContattiTrasmittenteEmail)) {
                Element ContattiTrasmittente = DatiTrasmissione.addElement("ContattiTrasmittente");
                xu.addssr(ContattiTrasmittente, "Telefono", vContattiTrasmittenteTelefono);
                xu.addssr(ContattiTrasmittente, "Email", vContattiTrasmittenteEmail);
            }

            // PECDestinatario is added only when the recipient code is exactly "0000000" and a PEC
            // address is present.
            if (vCodiceDestinatario.equals("0000000") && StringUtils.isNotBlank(vPec)) {
                xu.add(DatiTrasmissione, "PECDestinatario", vPec);
            }

            Element CedentePrestatore = FatturaElettronicaHeader.addElement("CedentePrestatore");
            Element DatiAnagrafici = CedentePrestatore.addElement("DatiAnagrafici");

            Element IdFiscaleIVA = DatiAnagrafici.addElement("IdFiscaleIVA");
            xu.add(IdFiscaleIVA, "IdPaese", vCedenteIdPaese);
            xu.add(IdFiscaleIVA, "IdCodice", cu.s(vCedenteIdCodice).toUpperCase());

            if (StringUtils.isNotBlank(vCedenteCodiceFiscale)) {
                Element CodiceFiscale = DatiAnagrafici.addElement("CodiceFiscale");
                CodiceFiscale.setText(cu.s(vCedenteCodiceFiscale).toUpperCase());
            }

            Element Anagrafica = DatiAnagrafici.addElement("Anagrafica");
            xu.addssr(Anagrafica, "Denominazione", vDenominazione);
            // The Nome, Cognome and Titolo branch runs only when vDenominazione is blank. Titolo
            // defaults to "Sig." when no title is set but a name or surname exists.
            if (cu.sIsBlank(vDenominazione)) {
                xu.addssr(Anagrafica, "Nome", vNome);
                xu.addssr(Anagrafica, "Cognome", vCognome);
                if (cu.sIsBlank(vTitolo) && (!cu.sIsBlank(vNome) || !cu.sIsBlank(vCognome))) {
                    xu.add(Anagrafica, "Titolo", "Sig.");
                } else {
                    xu.addssr(Anagrafica, "Titolo", vTitolo);
                }
            }
            xu.add(DatiAnagrafici, "RegimeFiscale", vRegimeFiscale);

            Element Sede = CedentePrestatore.addElement("Sede");
            xu.add(Sede, "Indirizzo", vIndirizzo);
            xu.add(Sede, "CAP", vCAP);
            xu.add(Sede, "Comune", vComune);
            xu.add(Sede, "Provincia", vProvincia.toUpperCase());
            xu.add(Sede, "Nazione", vNazione.toUpperCase());

            // The test string joins only office, number and capital, so the other two REA fields
            // are written only when one of those three is present. Errors here are printed and do
            // not abort the invoice.
            try {
                String testrea = "";
                testrea += vCedenteReaUfficio;
                testrea += vCedenteReaNumero;
                testrea += vCedenteReaCapitaleSociale;
                if (StringUtils.isNotBlank(testrea)) {
                    Element IscrizioneREA = CedentePrestatore.addElement("IscrizioneREA");
                    xu.addssr(IscrizioneREA, "Ufficio", vCedenteReaUfficio.toUpperCase());
                    xu.addssr(IscrizioneREA, "NumeroREA", vCedenteReaNumero);
                    xu.addssr(IscrizioneREA, "CapitaleSociale", vCedenteReaCapitaleSociale);
                    xu.addssr(IscrizioneREA, "SocioUnico", vCedenteReaSocioUnico);
                    xu.addssr(IscrizioneREA, "StatoLiquidazione", vCedenteReaStatoLiquidazione);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The sender Contatti block is created only when email, phone or fax is not blank.
            if (StringUtils.isNotBlank(vEmail) || StringUtils.isNotBlank(vTelefono) || StringUtils.isNotBlank(vFax)) {
                Element Contatti = CedentePrestatore.addElement("Contatti");
                xu.addssr(Contatti, "Telefono", vTelefono);
                xu.addssr(Contatti, "Fax", vFax);
                xu.addssr(Contatti, "Email", vEmail);
            }

            xu.addssr(CedentePrestatore, "RiferimentoAmministrazione", vRiferimento);

            //----------- CESSIONARIO
            Element CessionarioCommittente = FatturaElettronicaHeader.addElement("CessionarioCommittente");
            Element CessionarioDatiAnagrafici = CessionarioCommittente.addElement("DatiAnagrafici");

            // A foreign recipient with neither VAT number nor tax code gets an IdCodice made of
            // "@" and the uppercased name, cut to 28 characters. For example, ragione_sociale
            // "Example Ltd" with paese "gb" gives IdPaese "GB" and IdCodice "@EXAMPLE LTD". An
            // Italian recipient with neither value gets no fiscal identifier at all.
            if (StringUtils.isBlank(cu.s(destinatario.get("piva_cfiscale"))) && StringUtils.isBlank(cu.s(destinatario.get("cfiscale"))) && !getIdPaeseDestinatario(destinatario).equalsIgnoreCase("IT")) {
                Element CessionarioIdFiscaleIVA = CessionarioDatiAnagrafici.addElement("IdFiscaleIVA");
                xu.add(CessionarioIdFiscaleIVA, "IdPaese", getIdPaeseDestinatario(destinatario));
                String cfiscale_piva_recipient = "";
                if (!cu.sIsBlank(destinatario.get("ragione_sociale"))) {
                    // When there is no company name, the surname and first name are used in that
                    // order, so "Bianchi" and "Anna" give "@BIANCHI ANNA".
                    cfiscale_piva_recipient = StringUtils.left(cu.s("@" + destinatario.get("ragione_sociale")).toUpperCase(), 28);
                } else {
                    //persona fisica senza c. fiscale
                    cfiscale_piva_recipient = StringUtils.left(cu.s("@" + cu.s(destinatario.get("cognome")) + " " + cu.s(destinatario.get("nome"))).toUpperCase(), 28);
                }

                xu.add(CessionarioIdFiscaleIVA, "IdCodice", cfiscale_piva_recipient);
            } else {
                if (StringUtils.isNotBlank(cu.s(destinatario.get("piva_cfiscale")))) {
                    Element CessionarioIdFiscaleIVA = CessionarioDatiAnagrafici.addElement("IdFiscaleIVA");

                    String idPaese = getIdPaeseDestinatario(destinatario).toUpperCase();
                    // The country prefix is removed from the VAT number only when it matches the
                    // recipient's country. With paese blank (so "IT") and piva "it12345678901",
                    // the uppercased value starts with "IT" and becomes "12345678901". A number
                    // that starts with a different prefix is kept whole.
                    String idPaeseInPIva = StringUtils.left(cu.s(destinatario.get("piva_cfiscale")).toUpperCase(), 2);
                    String piva = cu.s(destinatario.get("piva_cfiscale")).toUpperCase();
                    if (idPaese.equalsIgnoreCase(idPaeseInPIva)) {
                        //tolgo il prefisso del paese dalla partita iva
                        piva = StringUtils.right(piva, piva.length() - 2);
                    }
                    xu.add(CessionarioIdFiscaleIVA, "IdPaese", idPaese);
                    xu.add(CessionarioIdFiscaleIVA, "IdCodice", piva);
                }
                if (StringUtils.isNotBlank(cu.s(destinatario.get("cfiscale")))) {
                    xu.add(CessionarioDatiAnagrafici, "CodiceFiscale", cu.s(destinatario.get("cfiscale")).toUpperCase());
                }
            }
            Element CessionarioAnagrafica = CessionarioDatiAnagrafici.addElement("Anagrafica");
            // Only a persona_fisica value of "S" (any case) writes Nome, Cognome and a fixed
            // "Sig." title. Any other value, including blank, writes the company name as
            // Denominazione.
            if (!cu.s(destinatario.get("persona_fisica")).equalsIgnoreCase("S")) {
                xu.add(CessionarioAnagrafica, "Denominazione", cu.s(destinatario.get("ragione_sociale")));
            } else {
                xu.add(CessionarioAnagrafica, "Nome", cu.s(destinatario.get("nome")));
                xu.add(CessionarioAnagrafica, "Cognome", cu.s(destinatario.get("cognome")));
                xu.add(CessionarioAnagrafica, "Titolo", "Sig.");
            }

            Element CessionarioSede = CessionarioCommittente.addElement("Sede");
            xu.add(CessionarioSede, "Indirizzo", cu.s(destinatario.get("indirizzo")));
            // The postal code is copied as it is when it is non-blank and either five characters
            // long or the recipient is Italian. Otherwise a numeric code of up to five digits is
            // left-padded with zeros ("1010" gives "01010"), and anything else gives "00000". A
            // blank code also ends as "00000", because an empty string counts as numeric and pads
            // to five zeros.
            if (!cu.sIsBlank(destinatario.get("cap")) && (cu.s(destinatario.get("cap")).length() == 5 || getIdPaeseDestinatario(destinatario).equalsIgnoreCase("IT"))) {
                xu.add(CessionarioSede, "CAP", cu.s(destinatario.get("cap")));
            } else {
                if (StringUtils.isNumeric(cu.s(destinatario.get("cap"))) && cu.s(destinatario.get("cap")).length() <= 5) {
                    xu.add(CessionarioSede, "CAP", StringUtils.leftPad(cu.s(destinatario.get("cap")), 5, "0"));
                } else {
                    xu.add(CessionarioSede, "CAP", "00000");
                }
            }
            xu.add(CessionarioSede, "Comune", cu.s(destinatario.get("localita")));
            xu.addssr(CessionarioSede, "Provincia", cu.s(destinatario.get("provincia")).toUpperCase());
            xu.add(CessionarioSede, "Nazione", getIdPaeseDestinatario(destinatario).toUpperCase());

            //------------------
            //TERZO INTERMEDIARIO
            // The export window holds the parameters it read; any other parent reads the same row.
            Map parametri = parent instanceof JInternalFrameExportXmlPa3 ? ((JInternalFrameExportXmlPa3) parent).export_xml_pa_parametri : DbUtils.getListMap(Db.getConn(), "select * from export_xml_pa_parametri", false).get(0);
            {
                // The third-party block is written only when a denomination is configured. Its VAT
                // identifier is added only with a VAT number, with the country defaulting to IT,
                // and its tax code only when that is set.
                if (!cu.sIsBlank(parametri.get("terzo_int_denominazione"))) {
                    Element TerzoIntermediarioOSoggettoEmittente = FatturaElettronicaHeader.addElement("TerzoIntermediarioOSoggettoEmittente");
                    Element TerzoIntermediarioOSoggettoEmittenteDatiAnagrafici = TerzoIntermediarioOSoggettoEmittente.addElement("DatiAnagrafici");
                    if (StringUtils.isNotBlank(cu.s(parametri.get("terzo_int_p_iva")))) {
                        Element TerzoIntermediarioOSoggettoEmittenteIdFiscaleIVA = TerzoIntermediarioOSoggettoEmittenteDatiAnagrafici.addElement("IdFiscaleIVA");
                        xu.add(TerzoIntermediarioOSoggettoEmittenteIdFiscaleIVA, "IdPaese", getIdPaeseDaSigla(cu.s(parametri.get("terzo_int_id_paese"))));
                        xu.add(TerzoIntermediarioOSoggettoEmittenteIdFiscaleIVA, "IdCodice", cu.s(parametri.get("terzo_int_p_iva")).toUpperCase());
                    }
                    if (StringUtils.isNotBlank(cu.s(parametri.get("terzo_int_c_fiscale")))) {
                        xu.add(TerzoIntermediarioOSoggettoEmittenteDatiAnagrafici, "CodiceFiscale", cu.s(parametri.get("terzo_int_c_fiscale")).toUpperCase());
                    }

                    Element TerzoIntermediarioOSoggettoEmittenteAnagrafica = TerzoIntermediarioOSoggettoEmittenteDatiAnagrafici.addElement("Anagrafica");
                    xu.add(TerzoIntermediarioOSoggettoEmittenteAnagrafica, "Denominazione", cu.s(parametri.get("terzo_int_denominazione")));

                }

                if (!cu.sIsBlank(parametri.get("sogg_emit"))) {
                    xu.add(FatturaElettronicaHeader, "SoggettoEmittente", cu.s(parametri.get("sogg_emit")));
                }
            }
            //------------------------------------------------------------------------------------------------------------
            boolean includi_rivalsa_in_iva = false;
            boolean includi_rivalsa_in_ritenuta = false;
            boolean sottrai_rivalsa_tot_da_pagare = false;
            // Collects "rate|natura" keys, such as "22.00|" or "0.00|N2", for every rate used by
            // rows, expenses, stamp duty or cassa. Any key without a matching totali_iva entry
            // later gets a zero-amount summary block.
            Set aliquoteIva = new HashSet();

            Element FatturaElettronicaBody = root.addElement("FatturaElettronicaBody");

            Element DatiGenerali = FatturaElettronicaBody.addElement("DatiGenerali");
            Element DatiGeneraliDocumento = DatiGenerali.addElement("DatiGeneraliDocumento");
            xu.add(DatiGeneraliDocumento, "TipoDocumento", getTipoDocumento(fattura));
            xu.add(DatiGeneraliDocumento, "Divisa", "EUR");
            xu.add(DatiGeneraliDocumento, "Data", FormatUtils.formatMysqlDate(fattura.get("data")));

            // With one of the two year formats, the separator (default "/") and the year are
            // appended. Serie "A", numero "15", the four-digit format and a blank separator give
            // "A/15/" followed by the full year; the two-digit format keeps only its last two
            // digits. A blank serie drops the "A/" part.
            String fe_formato_numerazione = cu.s(parametri.get("fe_formato_numerazione"));
            String fe_separatore_numero_anno = cu.s(parametri.get("fe_separatore_numero_anno"));

            String numero = (StringUtils.isBlank(cu.s(fattura.get("serie"))) ? "" : cu.s(fattura.get("serie")) + "/") + cu.s(fattura.get("numero"));
            if (fe_formato_numerazione.equals("serie/numero/anno con quattro cifre") || fe_formato_numerazione.equals("serie/numero/anno con due cifre")) {
                numero += (fe_separatore_numero_anno.length() == 0 ? "/" : fe_separatore_numero_anno);
                if (fe_formato_numerazione.equals("serie/numero/anno con quattro cifre")) {
                    numero += DateUtils.getYear(cu.toDate(fattura.get("data")));
                } else {
                    numero += StringUtils.right(cu.s(DateUtils.getYear(cu.toDate(fattura.get("data")))), 2);
                }
            }
            xu.add(DatiGeneraliDocumento, "Numero", numero);

            // DatiRitenuta is written only when the invoice has a ritenuta rate and datipa exists.
            // A non-zero aliquota_ritenuta_xml replaces the rate used for the calculation, and
            // forzatura replaces the amount.
            if (cu.d0(fattura.get("aliquota_ritenuta")) != 0 && fattura.containsKey("datipa") && fattura.get("datipa") != null) {
                try {
                    Element DatiRitenuta = DatiGeneraliDocumento.addElement("DatiRitenuta");
                    xu.addssr(DatiRitenuta, "TipoRitenuta", datipa.get("dg_dr_tipo_ritenuta"));
                    double importo_ritenuta = cu.d0(fattura.get("totale_ritenuta"));
                    if (forzatura) {
                        importo_ritenuta = cu.d0(fattura.get("forzatura_importo_ritenuta"));
                    }
                    xu.addssr(DatiRitenuta, "ImportoRitenuta", fu.ne22(Util.round(importo_ritenuta, 2)));
                    if (cu.d0(fattura.get("aliquota_ritenuta_xml")) != 0) {
                        xu.addssr(DatiRitenuta, "AliquotaRitenuta", fu.ne25(fattura.get("aliquota_ritenuta_xml")));
                    } else {
                        xu.addssr(DatiRitenuta, "AliquotaRitenuta", fu.ne25(fattura.get("aliquota_ritenuta")));
                    }
                    xu.addssr(DatiRitenuta, "CausalePagamento", datipa.get("dg_dr_causale_pagamento"));

                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            // Stamp duty is always declared as virtual. A public-administration recipient gets a
            // fixed 2.00 amount; a private one gets the invoice's marca_da_bollo value.
            if (cu.toBoolean(fattura.get("bollo_presente"))) {
                try {
                    Element DatiBollo = DatiGeneraliDocumento.addElement("DatiBollo");
                    xu.addssr(DatiBollo, "BolloVirtuale", "SI");
                    if (pubblico) {
                        xu.addssr(DatiBollo, "ImportoBollo", fu.ne25(Util.round(2.00, 2)));
                    } else {
                        xu.addssr(DatiBollo, "ImportoBollo", fu.ne25(Util.round(cu.d0(fattura.get("marca_da_bollo")), 2)));
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            // DatiCassaPrevidenziale needs a non-zero rivalsa rate, existing datipa and a cassa
            // type other than TC07. An exception anywhere in this block is printed, leaving it
            // partly written.
            if (!enasarco && cu.d0(fattura.get("rivalsaInpsPerc")) != 0 && fattura.containsKey("datipa") && fattura.get("datipa") != null) {
                try {
                    Element DatiCassaPrevidenziale = DatiGeneraliDocumento.addElement("DatiCassaPrevidenziale");
                    xu.addssr(DatiCassaPrevidenziale, "TipoCassa", datipa.get("dg_dcp_tipo_cassa"));
                    xu.addssr(DatiCassaPrevidenziale, "AlCassa", fu.ne25(fattura.get("rivalsaInpsPerc")));

                    double importo_rivalsa = cu.d0(fattura.get("totaleRivalsa"));
                    if (forzatura) {
                        importo_rivalsa = cu.d0(fattura.get("forzatura_importo_rivalsa"));
                    }

                    xu.addssr(DatiCassaPrevidenziale, "ImportoContributoCassa", fu.ne22(Util.round(importo_rivalsa, 2)));

                    double imponibile_rivalsa = 0;
                    // When imponibile_rivalsa is zero, the taxable base is worked back from the
                    // amount and rate: a rivalsa of 40.00 at 4% gives 40 * 100 / 4 = 1000.00.
                    if (cu.d0(fattura.get("imponibile_rivalsa")) != 0) {
                        imponibile_rivalsa = cu.d0(fattura.get("imponibile_rivalsa"));
                    } else {
                        double rivalsa = Util.round(cu.d0(fattura.get("totaleRivalsa")), 2);
                        if (cu.d0(fattura.get("rivalsaInpsPerc")) != 0) {
                            //controllo inverso
                            imponibile_rivalsa = rivalsa * 100 / cu.d0(fattura.get("rivalsaInpsPerc"));
                        }
                    }
                    xu.addssr(DatiCassaPrevidenziale, "ImponibileCassa", fu.ne22(Util.round(imponibile_rivalsa, 2)));

                    // The three company settings default to including rivalsa in the ritenuta
                    // base, including it in VAT, and not subtracting it from the amount due. They
                    // are read only when this block runs, so invoices without a cassa keep all
                    // three false.
                    includi_rivalsa_in_ritenuta = cu.toBoolean(main.getGlobDatiAzienda("includi_rivalsa_in_imp_ritenuta", true));
                    includi_rivalsa_in_iva = cu.toBoolean(main.getGlobDatiAzienda("includi_rivalsa_in_iva", true));
                    sottrai_rivalsa_tot_da_pagare = cu.toBoolean(main.getGlobDatiAzienda("sottrai_rivalsa", false));
                    // When rivalsa is subject to VAT, the cassa takes the rate and natura of the
                    // first row, which must exist. Otherwise it is declared at 0.00 with natura
                    // N2, and that key is recorded so a matching summary block will exist.
                    if (includi_rivalsa_in_iva) {
                        Map riga = ((List<Map>) fattura.get("righe")).get(0);
                        xu.add(DatiCassaPrevidenziale, "AliquotaIVA", fu.ne22(riga.get("perc_iva")));
                    } else {
                        xu.add(DatiCassaPrevidenziale, "AliquotaIVA", fu.ne22(0.00));
                    }
                    if (includi_rivalsa_in_ritenuta) {
                        xu.addssr(DatiCassaPrevidenziale, "Ritenuta", "SI");
                    }
                    if (includi_rivalsa_in_iva) {
                        Map riga = ((List<Map>) fattura.get("righe")).get(0);
                        if (StringUtils.isNotBlank(cu.s(riga.get("codice_natura_xmlpa")))) {
                            xu.add(DatiCassaPrevidenziale, "Natura", cu.s(riga.get("codice_natura_xmlpa")));
                        }
                        aliquoteIva.add(fu.ne22(riga.get("perc_iva")) + "|" + cu.s(riga.get("codice_natura_xmlpa")));
                    } else {
                        xu.add(DatiCassaPrevidenziale, "Natura", "N2");
                        aliquoteIva.add(fu.ne22(0.00) + "|N2");
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            // A non-zero invoice-level sconto switches on sconto_a_importo_iva. The discount is
            // then written as separate negative lines, one per VAT group, and the
            // row-versus-summary check is skipped.
            boolean sconto_a_importo = false;
            boolean sconto_a_importo_iva = false;
            if (cu.d0(fattura.get("sconto")) != 0) {
                sconto_a_importo = false;
                sconto_a_importo_iva = true;
            }

            System.out.println("aliquota:" + cu.d0(fattura.get("aliquota_ritenuta")));
            System.out.println("contains dati pa:" + fattura.containsKey("datipa"));
            System.out.println("cu.d0(fattura.get(\"totale_da_pagare\")):" + cu.d0(fattura.get("totale_da_pagare")));

            // The exported total and checkTotaleDocumento can differ. With ritenuta, datipa and a
            // non-zero totale_da_pagare, the check uses the amount due while the exported value
            // follows the "netto" or "lordo" setting (blank means lordo). Otherwise both use
            // importo for purchases or totale for sales.
            double ImportoTotaleDocumento = 0;
            {
                String dg_dr_totale_da_esportare = cu.s(parametri.get("dg_dr_totale_da_esportare"));

                if (dg_dr_totale_da_esportare.trim().length() == 0) {
                    dg_dr_totale_da_esportare = "lordo";
                }
                if (cu.d0(fattura.get("aliquota_ritenuta")) != 0 && fattura.containsKey("datipa") && fattura.get("datipa") != null && cu.d0(fattura.get("totale_da_pagare")) != 0) {
                    checkTotaleDocumento = Util.round(cu.d0(fattura.get("totale_da_pagare")), 2);
                    if (dg_dr_totale_da_esportare.equalsIgnoreCase("netto")) {
                        ImportoTotaleDocumento = cu.d0(fattura.get("totale_da_pagare"));
                    } else {
                        if (acquisto) {
                            ImportoTotaleDocumento = cu.d0(fattura.get("importo"));
                        } else {
                            ImportoTotaleDocumento = cu.d0(fattura.get("totale"));
                        }
                    }

                } else {
                    if (acquisto) {
                        ImportoTotaleDocumento = cu.d0(fattura.get("importo"));
                    } else {
                        ImportoTotaleDocumento = cu.d0(fattura.get("totale"));
                    }
                    checkTotaleDocumento = Util.round(ImportoTotaleDocumento, 2);
                }
                // forzatura replaces only the exported total. checkTotaleDocumento keeps the
                // computed value, which is harmless because the checks are skipped under
                // forzatura.
                if (forzatura) {
                    if (dg_dr_totale_da_esportare.equalsIgnoreCase("netto")) {
                        ImportoTotaleDocumento = cu.d0(fattura.get("forzatura_totale_da_pagare"));
                    } else {
                        ImportoTotaleDocumento = cu.d0(fattura.get("forzatura_totale"));
                    }
                }
            }

            xu.add(DatiGeneraliDocumento, "ImportoTotaleDocumento", fu.ne25(Util.round(ImportoTotaleDocumento, 2)));

            {
                // Causale and every document reference below depend on datipa being present. Any
                // exception in this section is printed and the invoice continues without the rest
                // of the references.
                if (fattura.containsKey("datipa") && fattura.get("datipa") != null) {
                    try {
                        xu.addssr(DatiGeneraliDocumento, "Causale", datipa.get("dg_causale"));

                        // Runs only for one specific database name or in debug mode. Each entry of
                        // the per-row reference map takes a position number in iteration order,
                        // blanks included, and only entries with a non-blank riferimento produce a
                        // DatiOrdineAcquisto.
                        if (main.fileIni.getValue("db", "nome_database", "").indexOf("toysforyou") >= 0 || main.debug) {
                            Map<Integer, Map> rif_amazon = (Map<Integer, Map>) fattura.get("rif_amazon");
                            if (rif_amazon != null) {
                                int contarighe = 0;
                                for (Map.Entry entry : rif_amazon.entrySet()) {
                                    contarighe++;
                                    Map riga_rif = (Map) entry.getValue();
                                    System.out.println(riga_rif.get("riga") + " " + riga_rif.get("riferimento"));
                                    if (!cu.sIsBlank(riga_rif.get("riferimento"))) {
                                        Element DatiOrdineAcquisto = DatiGenerali.addElement("DatiOrdineAcquisto");
                                        xu.addssr(DatiOrdineAcquisto, "RiferimentoNumeroLinea", contarighe);
                                        xu.addssr(DatiOrdineAcquisto, "IdDocumento", riga_rif.get("riferimento"));
                                    }
                                }
                            }
                        }

                        boolean nuoviCampiMultipli = false;

                        String dg_riferimenti_json = cu.s(datipa.get("dg_riferimenti_json"));
                        List<Map> listRif = null;
                        if (StringUtils.isNotBlank(dg_riferimenti_json)) {
                            try {
                                System.out.println("dg_riferimenti_json = " + dg_riferimenti_json);
                                try {
                                    // A parsed JSON array of reference objects sets
                                    // nuoviCampiMultipli, which suppresses the older
                                    // single-reference fields. If parsing throws, listRif stays
                                    // null, the loop below throws, and the catch that follows
                                    // swallows it, so no reference is written at all.
                                    listRif = new Gson().fromJson(dg_riferimenti_json, List.class);
                                    if (listRif != null) {
                                        nuoviCampiMultipli = true;
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                for (Map m : listRif) {
                                    // Each entry picks its element name from its own type code,
                                    // and its date is converted to the ISO form only when it can
                                    // be parsed.
                                    String tipoRif = getTipoRif(cu.s(m.get("dg_tipo_rif_ordine")));
                                    Element DatiDocumentiCorrelati = DatiGenerali.addElement(tipoRif);
                                    xu.addssr(DatiDocumentiCorrelati, "RiferimentoNumeroLinea", m.get("dg_rif_riferimentonumerolinea"));
                                    xu.addssr(DatiDocumentiCorrelati, "IdDocumento", m.get("dg_rif_iddocumento"));
                                    Date data = cu.toDateIta(m.get("dg_rif_data"));
                                    if (data != null) {
                                        xu.addssr(DatiDocumentiCorrelati, "Data", FormatUtils.formatMysqlDate(data));
                                    }
                                    xu.addssr(DatiDocumentiCorrelati, "NumItem", m.get("dg_rif_numitem"));
                                    xu.addssr(DatiDocumentiCorrelati, "CodiceCommessaConvenzione", m.get("dg_rif_codicecommessaconvenzione"));
                                    xu.addssr(DatiDocumentiCorrelati, "CodiceCUP", m.get("dg_rif_codicecup"));
                                    xu.addssr(DatiDocumentiCorrelati, "CodiceCIG", m.get("dg_rif_codicecig"));
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        // Without the JSON list, the generic dg_rif_ fields are used when any of
                        // them has text and a reference type is set. Their date is copied as
                        // stored, without conversion.
                        if (!nuoviCampiMultipli) {
                            boolean nuoviCampi = false;
                            String testrif = "";
                            for (Object k : datipa.keySet()) {
                                if (cu.s(k).startsWith("dg_rif_")) {
                                    testrif += cu.s(datipa.get(k));
                                }
                            }
                            if (StringUtils.isNotBlank(testrif) && StringUtils.isNotBlank(cu.s(datipa.get("dg_tipo_rif_ordine")))) {
                                nuoviCampi = true;

                                String tipoRif = getTipoRif(cu.s(datipa.get("dg_tipo_rif_ordine")));
                                Element DatiDocumentiCorrelati = DatiGenerali.addElement(tipoRif);
                                xu.addssr(DatiDocumentiCorrelati, "RiferimentoNumeroLinea", datipa.get("dg_rif_riferimentonumerolinea"));
                                xu.addssr(DatiDocumentiCorrelati, "IdDocumento", datipa.get("dg_rif_iddocumento"));
                                xu.addssr(DatiDocumentiCorrelati, "Data", datipa.get("dg_rif_data"));
                                xu.addssr(DatiDocumentiCorrelati, "NumItem", datipa.get("dg_rif_numitem"));
                                xu.addssr(DatiDocumentiCorrelati, "CodiceCommessaConvenzione", datipa.get("dg_rif_codicecommessaconvenzione"));
                                xu.addssr(DatiDocumentiCorrelati, "CodiceCUP", datipa.get("dg_rif_codicecup"));
                                xu.addssr(DatiDocumentiCorrelati, "CodiceCIG", datipa.get("dg_rif_codicecig"));
                            }
                            // The older dg_doa_ (order) and dg_dc_ (contract) groups are consulted
                            // only when the generic fields produced nothing. Each group is written
                            // when any of its fields concatenated is non-blank, so both can appear
                            // together.
                            if (!nuoviCampi) {
                                String testdoa = "";
                                for (Object k : datipa.keySet()) {
                                    if (cu.s(k).startsWith("dg_doa_")) {
                                        testdoa += cu.s(datipa.get(k));
                                    }
                                }
                                if (StringUtils.isNotBlank(testdoa)) {
                                    Element DatiOrdineAcquisto = DatiGenerali.addElement("DatiOrdineAcquisto");
                                    xu.addssr(DatiOrdineAcquisto, "RiferimentoNumeroLinea", datipa.get("dg_doa_riferimentonumerolinea"));
                                    xu.addssr(DatiOrdineAcquisto, "IdDocumento", datipa.get("dg_doa_iddocumento"));
                                    xu.addssr(DatiOrdineAcquisto, "Data", datipa.get("dg_doa_data"));
                                    xu.addssr(DatiOrdineAcquisto, "NumItem", datipa.get("dg_doa_numitem"));
                                    xu.addssr(DatiOrdineAcquisto, "CodiceCommessaConvenzione", datipa.get("dg_doa_codicecommessaconvenzione"));
                                    xu.addssr(DatiOrdineAcquisto, "CodiceCUP", datipa.get("dg_doa_codicecup"));
                                    xu.addssr(DatiOrdineAcquisto, "CodiceCIG", datipa.get("dg_doa_codicecig"));
                                }
                                String testdc = "";
                                for (Object k : datipa.keySet()) {
                                    if (cu.s(k).startsWith("dg_dc_")) {
                                        testdc += cu.s(datipa.get(k));
                                    }
                                }
                                if (StringUtils.isNotBlank(testdc)) {
                                    Element DatiContratto = DatiGenerali.addElement("DatiContratto");
                                    xu.addssr(DatiContratto, "RiferimentoNumeroLinea", datipa.get("dg_dc_riferimentonumerolinea"));
                                    xu.addssr(DatiContratto, "IdDocumento", datipa.get("dg_dc_iddocumento"));
                                    xu.addssr(DatiContratto, "Data", datipa.get("dg_dc_data"));
                                    xu.addssr(DatiContratto, "NumItem", datipa.get("dg_dc_numitem"));
                                    xu.addssr(DatiContratto, "CodiceCommessaConvenzione", datipa.get("dg_dc_codicecommessaconvenzione"));
                                    xu.addssr(DatiContratto, "CodiceCUP", datipa.get("dg_dc_codicecup"));
                                    xu.addssr(DatiContratto, "CodiceCIG", datipa.get("dg_dc_codicecig"));
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            int contarighe = 0;

            // Maps each DDT id to the 1-based positions of the rows that came from it. Rows 1 and
            // 2 from DDT 7 and row 3 from DDT 9 give {7: [1, 2], 9: [3]}.
            Map<Integer, List<Integer>> datiddt = new HashMap();
            for (Map riga : (List<Map>) fattura.get("righe")) {
                contarighe++;
                Integer daddt = cu.i(riga.get("da_ddt"));
                if (daddt != null) {
                    if (!datiddt.containsKey(daddt)) {
                        datiddt.put(daddt, new ArrayList());
                    }
                    datiddt.get(daddt).add(contarighe);
                }
            }

            // When no row carries a DDT id, the comma-separated grouped list supplies the ids with
            // null line lists, so those DDTs are later written without line references.
            if (datiddt.size() == 0) {
                String da_ddt_raggr = cu.s(fattura.get("da_ddt_raggr"));
                if (StringUtils.isNotBlank(da_ddt_raggr)) {
                    String[] da_ddt_raggr_split = StringUtils.split(da_ddt_raggr, ',');
                    for (String id : da_ddt_raggr_split) {
                        datiddt.put(cu.i(id), null);
                    }
                }
            }
            // A first pass only decides whether any DatiDDT will be written: a DDT with a
            // non-blank number, or more than one DDT whose rows were tracked. Query failures in
            // this pass are ignored.
            boolean ddtpresenti = false;
            if (datiddt.size() > 0) {
                for (Integer ddtn : datiddt.keySet()) {
                    try {
                        List<Map> listddt = DbUtils.getListMap(it.tnx.Db.getConn(), "select serie,numero,data from test_ddt where id = " + ddtn, false);
                        String serieddt = cu.s(listddt.get(0).get("serie"));
                        String numeroddt = cu.s(listddt.get(0).get("numero"));
                        Date dataddt = cu.toDate(listddt.get(0).get("data"));
                        String sdataddt = null;
                        sdataddt = FormatUtils.formatMysqlDate(dataddt);

                        if (StringUtils.isNotBlank(numeroddt)) {
                            ddtpresenti = true;
                        }
                    } catch (Exception e) {

                    }
                    if (datiddt.size() > 1) {
                        if (datiddt.get(ddtn) != null) {
                            for (Integer rifl : datiddt.get(ddtn)) {
                                ddtpresenti = true;
                            }
                        }
                    }
                }
            }
            // The second pass queries each DDT again and writes NumeroDDT as "serie/numero" and
            // DataDDT in ISO form. Errors for a single DDT are printed and the loop moves on to
            // the next one.
            if (ddtpresenti) {
                if (datiddt.size() > 0) {
                    for (Integer ddtn : datiddt.keySet()) {
                        Element DatiDDT = null;

                        try {
                            List<Map> listddt = DbUtils.getListMap(it.tnx.Db.getConn(), "select serie,numero,data from test_ddt where id = " + ddtn, false);
                            String serieddt = cu.s(listddt.get(0).get("serie"));
                            String numeroddt = cu.s(listddt.get(0).get("numero"));
                            Date dataddt = cu.toDate(listddt.get(0).get("data"));
                            String sdataddt = null;
                            if (StringUtils.isNotBlank(numeroddt)) {
                                if (DatiDDT == null) {
                                    DatiDDT = DatiGenerali.addElement("DatiDDT");
                                }
                            }
                            xu.addssr(DatiDDT, "NumeroDDT", (StringUtils.isBlank(serieddt) ? "" : serieddt + "/") + numeroddt);

                            sdataddt = FormatUtils.formatMysqlDate(dataddt);
                            xu.addssr(DatiDDT, "DataDDT", sdataddt);

                            // Line references are added only when there is more than one DDT. A
                            // single DDT is written without them, so it applies to the whole
                            // document.
                            if (datiddt.size() > 1) {
                                if (datiddt.get(ddtn) != null) {
                                    for (Integer rifl : datiddt.get(ddtn)) {
                                        xu.addssr(DatiDDT, "RiferimentoNumeroLinea", rifl);
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Transport data is written only for tipo_fattura 2, and only when at least one of the
            // delivery means, transport reason, goods appearance or weight unit has text.
            if (cu.i0(fattura.get("tipo_fattura")) == 2) {
                String testDatiCons = cu.s(fattura.get("mezzo_consegna")) + cu.s(fattura.get("causale_trasporto")) + cu.s(fattura.get("aspetto_esteriore_beni")) + cu.s(fattura.get("peso_lordo_um"));

                if (StringUtils.isNotBlank(testDatiCons)) {
                    Element DatiTrasporto = DatiGenerali.addElement("DatiTrasporto");

                    if (fattura.get("vettore") != null) {
                        Map vettore = (Map) fattura.get("vettore");
                        if (cu.sIsBlank(vettore.get("piva"))) {
                            // A carrier without a VAT number aborts this invoice. The message
                            // reaches the user through esito.ex and tells where to fill in the
                            // field.
                            throw new Exception("Manca la partita iva nell'anagrafica del Vettore '" + cu.s(vettore.get("nome")) + "'\nVai su Anagrafiche > Vettori, cerca il vettore in oggetto e riempi il campo Partita IVA");
                        }
                        Element DatiAnagraficiVettore = DatiTrasporto.addElement("DatiAnagraficiVettore");
                        Element IdFiscaleIVAVettore = DatiAnagraficiVettore.addElement("IdFiscaleIVA");
                        xu.add(IdFiscaleIVAVettore, "IdPaese", cu.sIsBlank(vettore.get("piva_paese")) ? "IT" : cu.s(vettore.get("piva_paese")));
                        xu.add(IdFiscaleIVAVettore, "IdCodice", cu.s(vettore.get("piva")).toUpperCase());
                        xu.addssr(DatiAnagraficiVettore, "CodiceFiscale", cu.s(vettore.get("cfiscale")).toUpperCase());

                        Element AnagraficaVettore = DatiAnagraficiVettore.addElement("Anagrafica");
                        xu.addssr(AnagraficaVettore, "Denominazione", cu.s(vettore.get("nome")));
                        // The carrier's person name and "Sig." title are used only when the
                        // carrier has no company name and at least one of the person fields is
                        // set.
                        if (cu.sIsBlank(vettore.get("nome"))) {
                            xu.addssr(AnagraficaVettore, "Nome", cu.s(vettore.get("nome_persona")));
                            xu.addssr(AnagraficaVettore, "Cognome", cu.s(vettore.get("cognome_persona")));
                            if (!cu.sIsBlank(vettore.get("nome_persona")) || !cu.sIsBlank(vettore.get("cognome_persona"))) {
                                xu.add(AnagraficaVettore, "Titolo", "Sig.");
                            }
                        }

                    }
                    xu.addssr(DatiTrasporto, "MezzoTrasporto", cu.s(fattura.get("mezzo_consegna")));
                    xu.addssr(DatiTrasporto, "CausaleTrasporto", cu.s(fattura.get("causale_trasporto")));
                    xu.addssr(DatiTrasporto, "NumeroColli", cu.i(fattura.get("numero_colli")));
                    xu.addssr(DatiTrasporto, "Descrizione", cu.s(fattura.get("aspetto_esteriore_beni")));
                    xu.addssr(DatiTrasporto, "UnitaMisuraPeso", cu.s(fattura.get("peso_lordo_um")));
                    xu.addssr(DatiTrasporto, "PesoLordo", fu.ne25(cu.d0a(fattura.get("peso_lordo"))));
                    xu.addssr(DatiTrasporto, "PesoNetto", fu.ne25(cu.d0a(fattura.get("peso_netto"))));
                    // The transport start takes only the date part of the stored date-time,
                    // formatted yyyy-MM-dd. An unparseable value leaves the element out.
                    String dataoraddt = cu.s(fattura.get("dataoraddt"));
                    Date dataoraddtd = cu.toDateTimeIta(dataoraddt);
                    if (dataoraddtd != null) {
                        DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
                        xu.addssr(DatiTrasporto, "DataInizioTrasporto", df2.format(dataoraddtd));
                    }

                    if (!cu.sIsBlank(fattura.get("dest_indirizzo"))) {
                        Element IndirizzoResa = DatiTrasporto.addElement("IndirizzoResa");
                        xu.addssr(IndirizzoResa, "Indirizzo", cu.s(fattura.get("dest_indirizzo")));
                        xu.addssr(IndirizzoResa, "CAP", cu.s(fattura.get("dest_cap")));
                        xu.addssr(IndirizzoResa, "Comune", cu.s(fattura.get("dest_localita")));
                        xu.addssr(IndirizzoResa, "Provincia", cu.s(fattura.get("dest_provincia")).toUpperCase());
                        xu.addssr(IndirizzoResa, "Nazione", getIdPaeseDaSigla(cu.s(fattura.get("dest_paese"))));
                    }

                }
            }

            Element DatiBeniServizi = FatturaElettronicaBody.addElement("DatiBeniServizi");

            contarighe = 0;

            Double aliquota = null;
            String natura = null;

            String primaIvaAliquota = null;
            String primaIvaNatura = null;

            for (Map riga : (List<Map>) fattura.get("righe")) {
                contarighe++;
                Element DettaglioLinee = DatiBeniServizi.addElement("DettaglioLinee");
                xu.add(DettaglioLinee, "NumeroLinea", cu.s(contarighe));

                // For one specific database name, a barcode takes priority over the article code
                // and is left-padded to 13 characters: "12345" becomes "0000000012345". Every
                // other database uses the article code only.
                if (main.fileIni.getValue("db", "nome_database", "").indexOf("toysforyou") >= 0) {
                    if (StringUtils.isNotBlank(cu.s(riga.get("codice_a_barre"))) || StringUtils.isNotBlank(cu.s(riga.get("codice_articolo")))) {
                        Element CodiceArticolo = DettaglioLinee.addElement("CodiceArticolo");
                        xu.add(CodiceArticolo, "CodiceTipo", getCodiceTipoArticolo(parametri));
                        if (StringUtils.isNotBlank(cu.s(riga.get("codice_a_barre")))) {
                            String codice_a_barre = cu.s(riga.get("codice_a_barre"));
                            if (codice_a_barre.length() < 13) {
                                codice_a_barre = StringUtils.leftPad(codice_a_barre, 13, "0");
                            }
                            xu.add(CodiceArticolo, "CodiceValore", codice_a_barre);
                        } else {
                            xu.add(CodiceArticolo, "CodiceValore", cu.s(riga.get("codice_articolo")));
                        }
                    }
                } else {
                    if (StringUtils.isNotBlank(cu.s(riga.get("codice_articolo")))) {
                        Element CodiceArticolo = DettaglioLinee.addElement("CodiceArticolo");
                        xu.add(CodiceArticolo, "CodiceTipo", getCodiceTipoArticolo(parametri));
                        xu.add(CodiceArticolo, "CodiceValore", cu.s(riga.get("codice_articolo")));
                    }
                }

                // The extra code and medical-device code pairs each add their own CodiceArticolo,
                // so one line can carry up to three of them.
                if (StringUtils.isNotBlank(cu.s(riga.get("xmlpa_cod_tipo")))) {
                    Element CodiceArticolo = DettaglioLinee.addElement("CodiceArticolo");
                    xu.add(CodiceArticolo, "CodiceTipo", cu.s(riga.get("xmlpa_cod_tipo")));
                    xu.add(CodiceArticolo, "CodiceValore", cu.s(riga.get("xmlpa_cod_valore")));
                }
                if (StringUtils.isNotBlank(cu.s(riga.get("xmlpa_disp_med_tipo")))) {
                    Element CodiceArticolo = DettaglioLinee.addElement("CodiceArticolo");
                    xu.add(CodiceArticolo, "CodiceTipo", cu.s(riga.get("xmlpa_disp_med_tipo")));
                    xu.add(CodiceArticolo, "CodiceValore", cu.s(riga.get("xmlpa_disp_med_valore")));
                }

                // An empty description is replaced by "." so that the line still has a
                // Descrizione.
                if (StringUtils.isBlank(cu.s(riga.get("descrizione")))) {
                    xu.add(DettaglioLinee, "Descrizione", ".");
                } else {
                    xu.add(DettaglioLinee, "Descrizione", cu.s(riga.get("descrizione")));
                }

                // The unit price is the rounded net line total divided by quantity, to five
                // decimals. It is used only for the zero-quantity rule and the sconto_a_importo
                // branch; otherwise the row's own prezzo is written.
                double totale_imponibile_netto = Util.round(cu.d0(riga.get("totale_imponibile_netto")), 2);
                double quantita = cu.d0(riga.get("quantita"));
                double prezzo_unitario = Util.round(totale_imponibile_netto / quantita, 5);
                // Quantita is left out only when the company's zero_come_uno setting is on, the
                // quantity is 0 and the computed unit price is not 0. In that case PrezzoTotale
                // below is the discounted unit price rather than price times quantity.
                if (!cu.toBoolean(((Map) main.GLOB.get("dati_azienda")).get("zero_come_uno")) || quantita != 0 || prezzo_unitario == 0) {
                    xu.add(DettaglioLinee, "Quantita", fu.ne25(riga.get("quantita")));
                }

                if (StringUtils.isNotBlank(cu.s(riga.get("um")))) {
                    xu.add(DettaglioLinee, "UnitaMisura", cu.s(riga.get("um")));
                }
                if (sconto_a_importo) {
                    xu.add(DettaglioLinee, "PrezzoUnitario", fu.ne25(prezzo_unitario));
                } else {
                    xu.add(DettaglioLinee, "PrezzoUnitario", fu.ne25(riga.get("prezzo")));
                }

                if (sconto_a_importo) {
                    checkTotaleImponibileRigheSconti += totale_imponibile_netto;
                    xu.add(DettaglioLinee, "PrezzoTotale", fu.ne22(Util.round(totale_imponibile_netto, 2)));
                } else {

                    // Invoice-level discounts 1 to 3 come first, then row discounts 1 and 2,
                    // skipping zeros. They are applied as a cascade, so 10% then 5% on 100.00
                    // gives 90.00, then 85.50.
                    List<Double> sconti = new ArrayList<Double>();
                    List<Double> scontiXml = new ArrayList<Double>();

                    if (cu.d0(fattura.get("sconto1")) != 0) {
                        sconti.add(cu.d0(fattura.get("sconto1")));
                        scontiXml.add(cu.d0(fattura.get("sconto1")));
                    }

                    if (cu.d0(fattura.get("sconto2")) != 0) {
                        sconti.add(cu.d0(fattura.get("sconto2")));
                        scontiXml.add(cu.d0(fattura.get("sconto2")));
                    }

                    if (cu.d0(fattura.get("sconto3")) != 0) {
                        sconti.add(cu.d0(fattura.get("sconto3")));
                        scontiXml.add(cu.d0(fattura.get("sconto3")));
                    }

                    if (cu.d0(riga.get("sconto1")) != 0) {
                        sconti.add(cu.d0(riga.get("sconto1")));
                        scontiXml.add(cu.d0(riga.get("sconto1")));
                    }

                    if (cu.d0(riga.get("sconto2")) != 0) {
                        sconti.add(cu.d0(riga.get("sconto2")));
                        scontiXml.add(cu.d0(riga.get("sconto2")));
                    }

                    if (scontiXml.size() > 0) {
                        for (Double sc : scontiXml) {
                            Element ScontoMaggiorazione = DettaglioLinee.addElement("ScontoMaggiorazione");
                            // A negative percentage is written as a surcharge (MG) with its
                            // absolute value, for example -3 gives MG with 3.00000.
                            xu.add(ScontoMaggiorazione, "Tipo", sc >= 0 ? "SC" : "MG");
                            xu.add(ScontoMaggiorazione, "Percentuale", fu.ne25(Math.abs(sc)));
                        }
                    }
                    // The unrounded discounted amount feeds the row check total, while
                    // PrezzoTotale is rounded to two decimals, so small rounding gaps are expected
                    // when the two are compared.
                    checkTotaleImponibileRigheSconti += getImportoNetto(cu.d0(riga.get("prezzo")), sconti) * quantita;
                    if (cu.toBoolean(((Map) main.GLOB.get("dati_azienda")).get("zero_come_uno")) && quantita == 0 && prezzo_unitario != 0) {
                        xu.add(DettaglioLinee, "PrezzoTotale", fu.ne22(Util.round(getImportoNetto(cu.d0(riga.get("prezzo")), scontiXml), 2)));
                    } else {
                        xu.add(DettaglioLinee, "PrezzoTotale", fu.ne22(Util.round(getImportoNetto(cu.d0(riga.get("prezzo")), scontiXml) * quantita, 2)));
                    }
                }
                // The second row total uses the stored prezzo_netto_totale. This is the figure
                // compared with the summary taxable amount and used to work out the rounding
                // difference.
                checkTotaleImponibileRighe += Util.round(cu.d0(riga.get("prezzo_netto_totale")), 2);
                xu.add(DettaglioLinee, "AliquotaIVA", fu.ne22(riga.get("perc_iva")));
                // A line is marked for ritenuta only when the invoice has a ritenuta rate and the
                // row's own flag is set; otherwise the element is left out.
                if (cu.d0(fattura.get("aliquota_ritenuta")) != 0 && cu.toBoolean(riga.get("flag_ritenuta"))) {
                    //ritenuta, default su NO
                    xu.add(DettaglioLinee, "Ritenuta", "SI");
                }
                if (StringUtils.isNotBlank(cu.s(riga.get("codice_natura_xmlpa")))) {
                    xu.add(DettaglioLinee, "Natura", cu.s(riga.get("codice_natura_xmlpa")));
                }
                aliquoteIva.add(fu.ne22(riga.get("perc_iva")) + "|" + cu.s(riga.get("codice_natura_xmlpa")));

                // aliquota and natura track the last row and are later overwritten for the
                // stamp-duty line. The prima values keep the first row's rate and natura for the
                // notes line.
                aliquota = cu.d(riga.get("perc_iva"));
                natura = cu.s(riga.get("codice_natura_xmlpa"));
                if (primaIvaAliquota == null) {
                    primaIvaAliquota = fu.ne22(riga.get("perc_iva"));
                    primaIvaNatura = cu.s(riga.get("codice_natura_xmlpa"));
                }

                if (StringUtils.isNotBlank(cu.s(riga.get("xmlpa_adg_tipo")))) {
                    Element AltriDatiGestionali = DettaglioLinee.addElement("AltriDatiGestionali");
                    xu.add(AltriDatiGestionali, "TipoDato", cu.s(riga.get("xmlpa_adg_tipo")));
                    xu.addssr(AltriDatiGestionali, "RiferimentoTesto", cu.s(riga.get("xmlpa_adg_testo")));
                    xu.addssr(AltriDatiGestionali, "RiferimentoNumero", cu.s(riga.get("xmlpa_adg_numero")));

                    if (cu.toDateIta(riga.get("xmlpa_adg_data")) != null) {
                        xu.addssr(AltriDatiGestionali, "RiferimentoData", FormatUtils.formatMysqlDate(cu.toDateIta(riga.get("xmlpa_adg_data"))));
                    }
                }
            }

            // Transport (ST) and collection (SI) expense amounts from the detail list are added to
            // both row check totals now. Their own lines are written later, after the checks.
            List<Map> totali_iva_dettagli = (List<Map>) fattura.get("totali_iva_dettagli");
            if (cu.d0(fattura.get("spese_trasporto")) != 0) {
                for (Map m : totali_iva_dettagli) {
                    if (m.get("tipo_riga").equals("ST")) {
                        checkTotaleImponibileRighe += cu.d0(m.get("imponibile"));
                        checkTotaleImponibileRigheSconti += cu.d0(m.get("imponibile"));
                    }
                }
            }

            if (cu.d0(fattura.get("spese_incasso")) != 0) {
                for (Map m : totali_iva_dettagli) {
                    if (m.get("tipo_riga").equals("SI")) {
                        checkTotaleImponibileRighe += cu.d0(m.get("imponibile"));
                        checkTotaleImponibileRigheSconti += cu.d0(m.get("imponibile"));
                    }
                }
            }

            // Stamp duty charged to a private customer counts in the row totals, subtracted for
            // tipo_fattura 3 and added otherwise. These are the same conditions under which the
            // stamp-duty line is written later.
            if (cu.toBoolean(fattura.get("bollo_presente")) && !cu.b(fattura.get("bollo_non_addebitare")) && !pubblico) {
                try {
                    if (cu.i0(fattura.get("tipo_fattura")) == 3) {
                        checkTotaleImponibileRighe -= Util.round(cu.d0(fattura.get("marca_da_bollo")), 2);
                        checkTotaleImponibileRigheSconti -= Util.round(cu.d0(fattura.get("marca_da_bollo")), 2);
                    } else {
                        checkTotaleImponibileRighe += Util.round(cu.d0(fattura.get("marca_da_bollo")), 2);
                        checkTotaleImponibileRigheSconti += Util.round(cu.d0(fattura.get("marca_da_bollo")), 2);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            // When rivalsa is not subject to VAT, it must appear as a 0% N2 summary. It is folded
            // into an existing 0% N2 group if there is one, or otherwise written as its own block
            // later.
            boolean aggiungereBloccoRivalsa = false;
            boolean rivalsaGiaAggiunta = false;

            if (!enasarco && cu.d0(fattura.get("rivalsaInpsPerc")) != 0 && fattura.containsKey("datipa") && fattura.get("datipa") != null) {
                if (!includi_rivalsa_in_iva) {
                    aggiungereBloccoRivalsa = true;
                }

            }
            //controllo totali iva
            for (Map totiva : (List<Map>) fattura.get("totali_iva")) {

                boolean bloccoPerRivalsa = false;
                if (aggiungereBloccoRivalsa) {
                    if (cu.d0(totiva.get("perc_iva")) == 0 && cu.s(totiva.get("codice_natura_xmlpa")).equalsIgnoreCase("N2")) {
                        bloccoPerRivalsa = true;

                    }
                }
                double imponibile = 0.00;
                if (bloccoPerRivalsa) {
                    imponibile = cu.d0(totiva.get("imponibile")) + Util.round(cu.d0(fattura.get("totaleRivalsa")), 2);
                    checkTotaleImponibileRighe += Util.round(cu.d0(fattura.get("totaleRivalsa")), 2);
                    checkTotaleImponibileRigheSconti += Util.round(cu.d0(fattura.get("totaleRivalsa")), 2);
                    rivalsaGiaAggiunta = true;
                } else {
                    imponibile = cu.d0(totiva.get("imponibile"));
                }
                checkTotaleImponibileRiepilogo += imponibile;

                checkTotaleRiepilogo += imponibile + cu.d0(totiva.get("iva"));
            }
            // The ritenuta is subtracted because the document check total is then the amount due:
            // 1000.00 taxable + 220.00 VAT - 200.00 ritenuta gives 1020.00.
            checkTotaleRiepilogo -= cu.d0(fattura.get("totale_ritenuta"));

            // When no 0% N2 group absorbed the rivalsa, it is added to both row totals, to the
            // summary taxable total only when outside VAT, and subtracted from the summary total
            // when the company setting says to.
            if (!rivalsaGiaAggiunta) {
                if (cu.d0(fattura.get("rivalsaInpsPerc")) != 0 && fattura.containsKey("datipa") && fattura.get("datipa") != null) {
                    try {
                        checkTotaleImponibileRighe += Util.round(cu.d0(fattura.get("totaleRivalsa")), 2);
                        checkTotaleImponibileRigheSconti += Util.round(cu.d0(fattura.get("totaleRivalsa")), 2);

                        if (!includi_rivalsa_in_iva) {
                            checkTotaleImponibileRiepilogo += Util.round(cu.d0(fattura.get("totaleRivalsa")), 2);
                        }
                        if (sottrai_rivalsa_tot_da_pagare) {
                            checkTotaleRiepilogo -= Util.round(cu.d0(fattura.get("totaleRivalsa")), 2);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }

            // Without due dates, one is built on the invoice date for the document check total and
            // stored back into the invoice map, so the payment section later finds it. With split
            // payment, VAT is left out: 1220.00 with 220.00 VAT gives one payment of 1000.00.
            List<Map> scadenze = (List<Map>) fattura.get("scadenze");

            if (scadenze == null || scadenze.size() == 0) {
                if (scadenze == null) {
                    scadenze = new ArrayList();
                    fattura.put("scadenze", scadenze);
                }
                Map scadenza = new HashMap();
                scadenza.put("data_scadenza", fattura.get("data"));
                double importo = checkTotaleDocumento;
                if (split_payment) {
                    for (Map totiva : (List<Map>) fattura.get("totali_iva")) {
                        importo -= cu.d0(totiva.get("iva"));
                    }
                }
                scadenza.put("importo", importo);
                scadenze.add(scadenza);
            }

            if (scadenze != null && scadenze.size() > 0) {
                for (Map scadenza : scadenze) {
                    checkTotalePagamento += cu.d0(scadenza.get("importo"));
                }
            }
            // Split-payment VAT is added back to the payment total so that it can be compared with
            // the document total, which still includes VAT.
            if (split_payment) {
                for (Map totiva : (List<Map>) fattura.get("totali_iva")) {
                    checkTotalePagamento += cu.d0(totiva.get("iva"));
                }
            }

            {
                rivalsaGiaAggiunta = false;
                double diffImponibileRighe = 0;
                // The checks run only without forzatura and only warn: the payment mismatch is
                // shown only in debug mode, the row-versus-summary gap only above 0.20 and only
                // without an invoice discount, and the summary-versus-document mismatch always.
                if (!forzatura) {
                    if (Util.round(checkTotalePagamento, 2) != Util.round(checkTotaleDocumento, 2)) {
                        String msg = "!!! ATTENZIONE !!! checkTotalePagamento != checkTotaleDocumento = " + checkTotalePagamento + " " + checkTotaleDocumento;
                        System.out.println("msg = " + msg);
                        if (main.debug) {
                            SwingUtils.showErrorMessage(parent, msg, true);
                        }
                    }
                    if (sconto_a_importo || sconto_a_importo_iva) {
                    } else {
                        diffImponibileRighe = Util.round(checkTotaleImponibileRiepilogo - checkTotaleImponibileRighe, 2);
                        if (Math.abs(diffImponibileRighe) > 0.20) {
                            String msg = "!!! ATTENZIONE !!! checkTotaleImponibileRiepilogo != checkTotaleImponibileRighe = " + checkTotaleImponibileRiepilogo + " " + checkTotaleImponibileRighe + " diff:" + diffImponibileRighe;
                            System.out.println("msg = " + msg);
                            SwingUtils.showErrorMessage(parent, msg, true);
                        }

                    }

                    if (Util.round(checkTotaleRiepilogo, 2) != Util.round(checkTotaleDocumento, 2)) {
                        String msg = "!!! ATTENZIONE !!! checkTotaleRiepilogo != checkTotaleDocumento = " + checkTotaleRiepilogo + " " + checkTotaleDocumento;
                        SwingUtils.showErrorMessage(parent, msg, true);
                    }
                }
                // A difference above 0.20 is not absorbed anywhere. A smaller one is added to the
                // first expense line whose amount exceeds it: a summary of 1000.00 against rows of
                // 999.97 gives 0.03, so a 10.00 transport line becomes 10.03. Without expense
                // lines the difference is left as it is.
                if (Math.abs(diffImponibileRighe) > 0.20) {
                    diffImponibileRighe = 0; //imponibile elevato. Non arrotondare
                }

                if (cu.d0(fattura.get("spese_trasporto")) != 0 || cu.d0(fattura.get("spese_incasso")) != 0) {

                    totali_iva_dettagli = (List<Map>) fattura.get("totali_iva_dettagli");

                    if (cu.d0(fattura.get("spese_trasporto")) != 0) {

                        // Expense lines continue the line numbering after the invoice rows, with
                        // quantity 1 and the detail amount as both unit and total price.
                        for (Map m : totali_iva_dettagli) {
                            if (m.get("tipo_riga").equals("ST")) {
                                contarighe++;
                                Element DettaglioLinee = DatiBeniServizi.addElement("DettaglioLinee");
                                xu.add(DettaglioLinee, "NumeroLinea", cu.s(contarighe));
                                xu.add(DettaglioLinee, "Descrizione", "Spese di trasporto");
                                double imponibile = cu.d0(m.get("imponibile"));
                                if (diffImponibileRighe != 0) {
                                    if (Math.abs(diffImponibileRighe) < imponibile) {
                                        //arrotondo diff sulla riga spesa di trasporto
                                        imponibile += diffImponibileRighe;
                                        diffImponibileRighe = 0;
                                    }
                                }

                                xu.add(DettaglioLinee, "Quantita", fu.ne25(1));
                                xu.add(DettaglioLinee, "PrezzoUnitario", fu.ne25(imponibile));
                                xu.add(DettaglioLinee, "PrezzoTotale", fu.ne22(Util.round(imponibile, 2)));
                                xu.add(DettaglioLinee, "AliquotaIVA", fu.ne22(m.get("percentuale")));
                                if (StringUtils.isNotBlank(cu.s(m.get("codice_natura_xmlpa")))) {
                                    xu.add(DettaglioLinee, "Natura", cu.s(m.get("codice_natura_xmlpa")));
                                }
                                aliquoteIva.add(fu.ne22(m.get("percentuale")) + "|" + cu.s(m.get("codice_natura_xmlpa")));
                            }
                        }
                    }
                    if (cu.d0(fattura.get("spese_incasso")) != 0) {

                        for (Map m : totali_iva_dettagli) {
                            if (m.get("tipo_riga").equals("SI")) {
                                contarighe++;
                                Element DettaglioLinee = DatiBeniServizi.addElement("DettaglioLinee");
                                xu.add(DettaglioLinee, "NumeroLinea", cu.s(contarighe));
                                xu.add(DettaglioLinee, "Descrizione", "Spese di incasso");
                                double imponibile = cu.d0(m.get("imponibile"));
                                if (diffImponibileRighe != 0) {
                                    if (Math.abs(diffImponibileRighe) < imponibile) {
                                        //arrotondo diff sulla riga spesa di incasso
                                        imponibile += diffImponibileRighe;
                                        diffImponibileRighe = 0;
                                    }
                                }
                                xu.add(DettaglioLinee, "Quantita", fu.ne25(1));
                                xu.add(DettaglioLinee, "PrezzoUnitario", fu.ne25(imponibile));
                                xu.add(DettaglioLinee, "PrezzoTotale", fu.ne22(Util.round(imponibile, 2)));
                                xu.add(DettaglioLinee, "AliquotaIVA", fu.ne22(m.get("percentuale")));
                                if (StringUtils.isNotBlank(cu.s(m.get("codice_natura_xmlpa")))) {
                                    xu.add(DettaglioLinee, "Natura", cu.s(m.get("codice_natura_xmlpa")));
                                }
                                aliquoteIva.add(fu.ne22(m.get("percentuale")) + "|" + cu.s(m.get("codice_natura_xmlpa")));
                            }
                        }
                    }

                }

                // The TC07 contribution is reported on a zero-priced line at a fixed 22.00 rate,
                // with the amount in the description and in a CASSA-PREV data block. The "22.00|"
                // key ensures that a summary block for that rate exists.
                if (enasarco) {
                    double importo_rivalsa = cu.d0(fattura.get("totaleRivalsa"));
                    if (forzatura) {
                        importo_rivalsa = cu.d0(fattura.get("forzatura_importo_rivalsa"));
                    }
                    contarighe++;
                    Element DettaglioLinee = DatiBeniServizi.addElement("DettaglioLinee");
                    xu.add(DettaglioLinee, "NumeroLinea", cu.s(contarighe));
                    xu.add(DettaglioLinee, "Descrizione", "Contributo ENASARCO (Euro " + fu.formatEuroIta(Util.round(importo_rivalsa, 2)) + ")");
                    xu.add(DettaglioLinee, "PrezzoUnitario", fu.ne25(0));
                    xu.add(DettaglioLinee, "PrezzoTotale", fu.ne22(0));
                    xu.add(DettaglioLinee, "AliquotaIVA", "22.00");
                    aliquoteIva.add("22.00" + "|" + "");

                    Element AltriDatiGestionali = DettaglioLinee.addElement("AltriDatiGestionali");
                    xu.add(AltriDatiGestionali, "TipoDato", "CASSA-PREV");
                    xu.add(AltriDatiGestionali, "RiferimentoTesto", "TC07 - ENASARCO");
                    xu.add(AltriDatiGestionali, "RiferimentoNumero", fu.ne22(Util.round(importo_rivalsa, 2)));
                }

                if (cu.toBoolean(fattura.get("bollo_presente")) && !cu.b(fattura.get("bollo_non_addebitare")) && !pubblico) {
                    {
                        // The stamp-duty VAT code comes from the configured expense settings, or
                        // "15" when blank. get(0) throws when the code is missing from codici_iva,
                        // which aborts the invoice.
                        String codiceIvaSpeseBollo = InvoicexUtil.getIvaSpesePerData(null, "codiceIvaBollo");
                        if (StringUtils.isBlank(cu.s(codiceIvaSpeseBollo))) {
                            codiceIvaSpeseBollo = "15";
                        }
                        Map ivaBollo = dbu.getListMap(it.tnx.Db.getConn(), "SELECT * FROM codici_iva WHERE codice = " + dbu.sql(codiceIvaSpeseBollo)).get(0);
                        aliquota = cu.d(ivaBollo.get("percentuale"));
                        natura = cu.s(ivaBollo.get("codice_natura_xmlpa"));

                        contarighe++;
                        Element DettaglioLinee = DatiBeniServizi.addElement("DettaglioLinee");
                        xu.add(DettaglioLinee, "NumeroLinea", cu.s(contarighe));
                        xu.add(DettaglioLinee, "TipoCessionePrestazione", "AC");
                        xu.add(DettaglioLinee, "Descrizione", "Bollo");
                        // For tipo_fattura 3 both prices get a leading "-", which matches the
                        // subtraction applied to the check totals earlier.
                        if (cu.i0(fattura.get("tipo_fattura")) == 3) {
                            xu.add(DettaglioLinee, "PrezzoUnitario", "-" + fu.ne25(fattura.get("marca_da_bollo")));
                            xu.add(DettaglioLinee, "PrezzoTotale", "-" + fu.ne22(Util.round(cu.d0(fattura.get("marca_da_bollo")), 2)));
                        } else {
                            xu.add(DettaglioLinee, "PrezzoUnitario", fu.ne25(fattura.get("marca_da_bollo")));
                            xu.add(DettaglioLinee, "PrezzoTotale", fu.ne22(Util.round(cu.d0(fattura.get("marca_da_bollo")), 2)));
                        }
                        xu.add(DettaglioLinee, "AliquotaIVA", fu.ne22(aliquota));
                        if (StringUtils.isNotBlank(natura)) {
                            xu.add(DettaglioLinee, "Natura", natura);
                        }
                        aliquoteIva.add(fu.ne22(aliquota) + "|" + natura);
                    }
                }

                // A notes line is added only when the parameter enables it and the invoice has
                // notes. It takes the first row's rate and natura and carries no amount.
                if (cu.b(parametri.get("fe_inserisci_note")) && !cu.sIsBlank(fattura.get("note"))) {
                    contarighe++;
                    Element DettaglioLinee = DatiBeniServizi.addElement("DettaglioLinee");
                    xu.add(DettaglioLinee, "NumeroLinea", cu.s(contarighe));
                    xu.add(DettaglioLinee, "Descrizione", ".");
                    xu.add(DettaglioLinee, "PrezzoUnitario", "0.00");
                    xu.add(DettaglioLinee, "PrezzoTotale", "0.00");
                    xu.add(DettaglioLinee, "AliquotaIVA", primaIvaAliquota);
                    if (StringUtils.isNotBlank(primaIvaNatura)) {
                        xu.add(DettaglioLinee, "Natura", primaIvaNatura);
                    }

                    //le note vengono spezzate in blocchi da 60 caratteri
                    String note = cu.s(fattura.get("note"));
                    // The notes are cut into pieces of at most 60 characters: 130 characters give
                    // 60, 60 and 10. Pieces that are only whitespace are skipped, and each other
                    // piece becomes its own INFO block.
                    Iterable<String> noteIter = Splitter.fixedLength(60).split(note);
                    String[] noteParts = Iterables.toArray(noteIter, String.class);
                    for (String n : noteParts) {
                        if (StringUtils.isNotBlank(n)) {
                            Element AltriDatiGestionali = DettaglioLinee.addElement("AltriDatiGestionali");
                            xu.add(AltriDatiGestionali, "TipoDato", "INFO");
                            xu.add(AltriDatiGestionali, "RiferimentoTesto", n);

                        }
                    }
                }

                // The invoice discount is split across the VAT groups. Every group but the last
                // gets a share rounded to two decimals, and the last gets the remainder, so the
                // shares add up exactly: 100.00 over taxable amounts of 600 and 400 out of 1000
                // gives 60.00 and 40.00.
                if (sconto_a_importo_iva) {
                    double totale_imponibile = Util.round(cu.d0(fattura.get("totale_imponibile")), 2);
                    double totale_ivato = Util.round(cu.d0(fattura.get("totale")), 2);
                    double sconto = cu.d0(fattura.get("sconto"));
                    double sconto_totale = 0.00;
                    int i = 0;

                    double imponibile_totale_righe = 0.00;
                    for (Map riga : (List<Map>) fattura.get("righe")) {
                        imponibile_totale_righe += cu.d0(riga.get("totale_imponibile"));
                    }
                    for (Map totiva : (List<Map>) fattura.get("totali_iva")) {
                        i++;
                        cu.s(totiva.get("codice_iva"));
                        double perc_iva = cu.d0(totiva.get("perc_iva"));
                        double imponibile = cu.d0(totiva.get("imponibile"));
                        double ivato = cu.d0(totiva.get("totale"));
                        double sconto_iva = 0.00;

                        // Shares are proportional to the taxable amount, or to the VAT-inclusive
                        // total when prices include VAT. The ratio uses the invoice's
                        // totale_imponibile or totale, not the sum of the groups.
                        if (i < ((List<Map>) fattura.get("totali_iva")).size()) {
                            if (!prezzi_ivati) {
                                sconto_iva = Util.round(sconto * imponibile / totale_imponibile, 2);
                            } else {
                                sconto_iva = Util.round(sconto * ivato / totale_ivato, 2);
                            }
                            sconto_totale += sconto_iva;
                        } else {
                            sconto_iva = sconto - sconto_totale;
                        }

                        double sconto_iva_xml = sconto_iva;
                        // With VAT-inclusive prices the share is converted to a net amount: 12.20
                        // at 22% gives 12.20 * 100 / 122 = 10.00. The last group instead takes
                        // what remains between the rows' taxable sum, reduced by the earlier net
                        // shares, and the invoice's taxable total.
                        if (prezzi_ivati) {
                            if (i < ((List<Map>) fattura.get("totali_iva")).size()) {
                                sconto_iva_xml = sconto_iva_xml * 100 / (100 + perc_iva);
                                sconto_iva_xml = Util.round(sconto_iva_xml, 2);
                                imponibile_totale_righe -= sconto_iva_xml;
                            } else {
                                sconto_iva_xml = Util.round(imponibile_totale_righe - totale_imponibile, 2);
                            }
                        }

                        contarighe++;
                        Element DettaglioLinee = DatiBeniServizi.addElement("DettaglioLinee");
                        xu.add(DettaglioLinee, "NumeroLinea", cu.s(contarighe));
                        xu.add(DettaglioLinee, "TipoCessionePrestazione", "SC");
                        xu.add(DettaglioLinee, "Descrizione", "Sconto");
                        // The discount is written as a line with negative unit and total prices in
                        // its group's rate and natura, marked SC.
                        xu.add(DettaglioLinee, "PrezzoUnitario", fu.ne25(-sconto_iva_xml));
                        xu.add(DettaglioLinee, "PrezzoTotale", fu.ne22(-sconto_iva_xml));

                        xu.add(DettaglioLinee, "AliquotaIVA", fu.ne22(perc_iva));

                        if (StringUtils.isNotBlank(cu.s(totiva.get("codice_natura_xmlpa")))) {
                            xu.add(DettaglioLinee, "Natura", cu.s(totiva.get("codice_natura_xmlpa")));
                        }
                    }

                }

                //aggiungo al riepilogo le aliquote usate nelle righe ma non presenti nei totali iva
                for (Object oaliquota : aliquoteIva) {
                    // Keys are compared as the formatted rate, "|" and the natura, ignoring case.
                    // A missing key is appended to the invoice's own totali_iva list with zero
                    // amounts, so its summary block is written in the pass below.
                    String aliquotak = cu.s(oaliquota);
                    boolean trovato = false;
                    for (Map totiva : (List<Map>) fattura.get("totali_iva")) {
                        String aliquotan = fu.ne22(totiva.get("perc_iva"));
                        String naturan = cu.s(totiva.get("codice_natura_xmlpa"));
                        String aliquotank = aliquotan + "|" + naturan;
                        System.out.println("aliquotank = " + aliquotank + " == " + aliquotank);
                        if (aliquotak.equalsIgnoreCase(aliquotank)) {
                            trovato = true;
                            break;
                        }
                    }
                    if (!trovato) {
                        Map m = new HashMap();
                        String aliquotanew = StringUtils.substringBefore(aliquotak, "|");
                        String naturanew = StringUtils.substringAfter(aliquotak, "|");
                        System.out.println("aggiungo blocco iva non trovato = " + aliquotanew + " " + naturanew);
                        m.put("perc_iva", cu.d0e(aliquotanew));
                        m.put("codice_natura_xmlpa", cu.s(naturanew));
                        //imponibile a zero
                        m.put("imponibile", 0.00);
                        m.put("iva", 0.00);
                        m.put("descrizione_iva", "");
                        ((List<Map>) fattura.get("totali_iva")).add(m);
                    }
                }

                // Writes one DatiRiepilogo per VAT group, including the zero-amount ones just
                // added. A 0% N2 group also absorbs the rivalsa when it must stay outside VAT.
                // These additions to the check totals come after the checks and do not affect
                // them.
                for (Map totiva : (List<Map>) fattura.get("totali_iva")) {
                    boolean bloccoPerRivalsa = false;
                    if (aggiungereBloccoRivalsa) {
                        if (cu.d0(totiva.get("perc_iva")) == 0 && cu.s(totiva.get("codice_natura_xmlpa")).equalsIgnoreCase("N2")) {
                            bloccoPerRivalsa = true;

                        }
                    }

                    Element DatiRiepilogo = DatiBeniServizi.addElement("DatiRiepilogo");
                    xu.add(DatiRiepilogo, "AliquotaIVA", fu.ne22(totiva.get("perc_iva")));
                    if (StringUtils.isNotBlank(cu.s(totiva.get("codice_natura_xmlpa")))) {
                        xu.add(DatiRiepilogo, "Natura", cu.s(totiva.get("codice_natura_xmlpa")));
                    }

                    double imponibile = 0;
                    if (bloccoPerRivalsa) {
                        imponibile = cu.d0(totiva.get("imponibile")) + Util.round(cu.d0(fattura.get("totaleRivalsa")), 2);
                        rivalsaGiaAggiunta = true;
                    } else {
                        imponibile = cu.d0(totiva.get("imponibile"));
                    }
                    xu.add(DatiRiepilogo, "ImponibileImporto", fu.ne22(imponibile));

                    checkTotaleImponibileRiepilogo += imponibile;

                    xu.add(DatiRiepilogo, "Imposta", fu.ne22(totiva.get("iva")));

                    checkTotaleRiepilogo += imponibile + cu.d0(totiva.get("iva"));

                    if (StringUtils.isNotBlank(cu.s(datipa.get("fe_esigibilita_iva")))) {
                        xu.add(DatiRiepilogo, "EsigibilitaIVA", cu.s(datipa.get("fe_esigibilita_iva")));
                    } else if (StringUtils.isBlank(cu.s(totiva.get("codice_natura_xmlpa")))) {
                        if (split_payment) {
                            xu.add(DatiRiepilogo, "EsigibilitaIVA", "S");
                        } else {
                            xu.add(DatiRiepilogo, "EsigibilitaIVA", "I");
                        }
                    }
                    // RiferimentoNormativo is written only for groups with a natura, using the VAT
                    // description cut to 100 characters. "NON SOGGETTE" fills in a blank
                    // description only on the group that absorbed the rivalsa.
                    if (StringUtils.isNotBlank(cu.s(totiva.get("codice_natura_xmlpa")))) {
                        String rifnor = cu.s(totiva.get("descrizione_iva"));
                        rifnor = StringUtils.left(rifnor, 100);
                        if (aggiungereBloccoRivalsa && bloccoPerRivalsa) {
                            if (StringUtils.isBlank(rifnor)) {
                                rifnor = "NON SOGGETTE";
                            }
                        }
                        xu.addssr(DatiRiepilogo, "RiferimentoNormativo", rifnor);
                    }

                }

                // When no 0% N2 group absorbed the rivalsa, a separate 0% N2 block is written for
                // its amount. The conditions match aggiungereBloccoRivalsa.
                if (!rivalsaGiaAggiunta) {
                    if (!enasarco && cu.d0(fattura.get("rivalsaInpsPerc")) != 0 && fattura.containsKey("datipa") && fattura.get("datipa") != null) {
                        if (!includi_rivalsa_in_iva) {
                            try {
                                Element DatiRiepilogo = DatiBeniServizi.addElement("DatiRiepilogo");
                                xu.add(DatiRiepilogo, "AliquotaIVA", "0.00");
                                xu.add(DatiRiepilogo, "Natura", "N2");

                                xu.add(DatiRiepilogo, "ImponibileImporto", fu.ne22(Util.round(cu.d0(fattura.get("totaleRivalsa")), 2)));

                                xu.add(DatiRiepilogo, "Imposta", "0.00");
                                xu.addssr(DatiRiepilogo, "RiferimentoNormativo", "NON SOGGETTE");
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    }
                }

                // A payment type without a code aborts the invoice before any payment block is
                // written. The message tells the user where to fill it in.
                if (cu.sIsBlank(fattura.get("codice_xmlpa"))) {
                    throw new Exception("Manca il codice per f.e. del tipo di pagamento '" + cu.s(fattura.get("tipo_pagamento")) + "'\nVai su Anagrafiche > Pagamenti, cerca il pagamento in oggetto e riempi il campo Codice fattura elettronica");
                }
                scadenze = (List<Map>) fattura.get("scadenze");
                if (scadenze != null && scadenze.size() > 0) {
                    for (Map scadenza : scadenze) {
                        Element DatiPagamento = FatturaElettronicaBody.addElement("DatiPagamento");
                        // One DatiPagamento per due date, with TP01 when there are several and
                        // TP02 when there is one. Every block uses the same payment method code.
                        xu.add(DatiPagamento, "CondizioniPagamento", scadenze.size() > 1 ? "TP01" : "TP02");
                        Element DettaglioPagamento = DatiPagamento.addElement("DettaglioPagamento");
                        xu.add(DettaglioPagamento, "ModalitaPagamento", cu.s(fattura.get("codice_xmlpa")));
                        xu.add(DettaglioPagamento, "DataScadenzaPagamento", FormatUtils.formatMysqlDate(scadenza.get("data_scadenza")));
                        xu.add(DettaglioPagamento, "ImportoPagamento", fu.ne22(scadenza.get("importo")));

                        if (fattura.containsKey("datipa") && fattura.get("datipa") != null) {
                            try {
                                xu.addssr(DettaglioPagamento, "IstitutoFinanziario", cu.s(datipa.get("dp_istituto_finanziario")));
                                xu.addssr(DettaglioPagamento, "IBAN", cu.s(datipa.get("dp_iban")).toUpperCase());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                System.out.println("aggiungo allegati per xmlpa");
                List<Map> allegati = (List<Map>) fattura.get("allegati");
                if (allegati != null && allegati.size() > 0) {

                    for (Map allegato : allegati) {

                        System.out.println("allegato = " + allegato);
                        Element Allegati = FatturaElettronicaBody.addElement("Allegati");
                        String nomefile = cu.s(allegato.get("filename"));
                        // Only the last path segment of the stored name is kept, split on "/" or,
                        // failing that, on "\".
                        if (nomefile.indexOf("/") >= 0) {
                            nomefile = StringUtils.substringAfterLast(nomefile, "/");
                        } else if (nomefile.indexOf("\\") >= 0) {
                            nomefile = StringUtils.substringAfterLast(nomefile, "\\");
                        }
                        String formato = cu.s(allegato.get("type")).toUpperCase();
                        // Every attachment is declared as ZIP and named with ".zip" added, because
                        // the content below is always a zip: one made here, or the original file
                        // when its type is already zip.
                        xu.add(Allegati, "NomeAttachment", nomefile + ".zip");
                        xu.add(Allegati, "AlgoritmoCompressione", "ZIP");

                        xu.add(Allegati, "FormatoAttachment", "zip");
                        Integer id_file = cu.i(allegato.get("id_file"));

                        System.out.println("leggo il file id_file = " + id_file);
                        String sql = "select * from files where id = " + id_file;
                        System.out.println("sql = " + sql);

                        // Attachments are staged in a tmp folder under the user's home. Before
                        // each one, files with the xmlpan_att_ prefix older than 24 hours
                        // (86,400,000 ms) are deleted.
                        String dir = System.getProperty("user.home") + File.separator + ".invoicex" + File.separator + "tmp" + File.separator;

                        try {
                            File dirtmp = new File(dir);
                            if (!dirtmp.exists()) {
                                dirtmp.mkdir();
                                dirtmp.mkdirs();
                            }
                        } catch (Exception etmp) {
                            etmp.printStackTrace();
                        }
                        System.out.println("elimino vecchi temporanei xmlpan_att_");
                        File dirtmp = new File(dir);
                        for (File ftmp : dirtmp.listFiles()) {
                            if (ftmp.getName().startsWith("xmlpan_att_") && (ftmp.lastModified() < System.currentTimeMillis() - 24 * 60 * 60 * 1000l)) {
                                System.out.println("elimino ftmp = " + ftmp);
                                ftmp.delete();
                            }
                        }

                        ResultSet r = DbUtils.tryOpenResultSet(it.tnx.Db.getConn(), sql);
                        r.next();

                        String tipoSalvataggio = SmbUtil.getDefaultValue("tipo_salvataggio");
                        // The temporary name includes the file id and its stored type, so the same
                        // attachment downloaded again overwrites its earlier copy.
                        File tempallegato = new File(dir + "xmlpan_att_" + id_file + "." + cu.s(allegato.get("type")));
                        System.out.println("scarico da [" + tipoSalvataggio + "] file e lo metto in " + tempallegato);

                        System.out.println("tempallegato = " + tempallegato);
                        // Where the bytes come from depends on the configured storage mode: a
                        // database blob is streamed straight to the temporary file, while the
                        // remote-storage modes fetch by the stored remote name.
                        if (tipoSalvataggio.equals(AllegatiUtil.GEST_ALLEGATI_DATABASE)) {
                            String filename = r.getString("filename");
                            File f = new File(filename);
                            String md5TempFile = r.getString("md5");
                            String type = r.getString("type");
                            try (InputStream is = r.getBinaryStream("bytes"); FileOutputStream out = new FileOutputStream(tempallegato)) {
                                IOUtils.copyLarge(is, out);
                            }

                        } else {
                            String filename = r.getString("filename_drp_smb");
                            System.out.println("filename = " + filename);
                            if (tipoSalvataggio.equals(AllegatiUtil.GEST_ALLEGATI_DROPBOX)) {
                                if (DropboxInit.init()) {
                                    System.out.println("DropboxInit.init() ok");

                                    DropboxUtil du = new DropboxUtil();
                                    FileOutputStream out = new FileOutputStream(tempallegato);
                                    du.downloadFile("/Allegati/" + filename, out);
                                } else {
                                    System.out.println("DropboxInit.init() KO");
                                }
                            } else if (tipoSalvataggio.equals(AllegatiUtil.GEST_ALLEGATI_SMB)) {
                                SmbUtil.anteprimaFile(filename, tempallegato.getAbsolutePath());
                            }
                        }
                        String filenameAllegato = r.getString("filename");
                        r.close();
                        // When the download does not happen no file is created, and File.length()
                        // of a missing file is 0, so a failed fetch ends here too. The abort
                        // reaches the user through esito.ex.
                        if (tempallegato.length() <= 0) {
                            throw new Exception("L'allego '" + filenameAllegato + "' ha dimensione 0");
                        }
                        File tempallegatozip = null;
                        // Files that are not already zip are compressed into a .zip next to the
                        // download, with the entry named after the bare file name.
                        if (!formato.equalsIgnoreCase("zip")) {
                            tempallegatozip = new File(dir + "xmlpan_att_" + id_file + "." + cu.s(allegato.get("type")) + ".zip");
                            System.out.println("comprimo in " + tempallegatozip);

                            Zip.createZip(tempallegato.getAbsolutePath(), nomefile, tempallegatozip.getAbsolutePath());

                            System.out.println("compresso");
                        } else {
                            tempallegatozip = tempallegato;
                        }

                        // The zip bytes are embedded as Base64 text, so the whole attachment ends
                        // up inside the XML file and the stored XML copy.
                        xu.add(Allegati, "Attachment", new String(Base64.encodeBase64(org.apache.commons.io.FileUtils.readFileToByteArray(tempallegatozip))));
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            esito.ret = false;
            esito.ex = e;
            return esito;
        }

        return true;
    }

    /**
     * Applies each percentage to the amount already reduced: 100 with [10, 5] gives 90, then 85.5.
     * An empty list returns the amount unchanged.
     */
    private double getImportoNetto(Double importo, List<Double> sconti) {
        for (Double perc : sconti) {
            importo = importo - (importo / 100 * perc);
        }
        return importo;
    }

    /**
     * Moves the old fatture-pa folder under the user's documents folder to the current export
     * path, but only when the old one exists and the new one does not, so an existing export
     * folder is never replaced.
     */
    private void checkRinominaDirFatturePa() {
        File pathold = new File(SystemUtils.getUserDocumentsFolder() + File.separator + "Invoicex" + File.separator + "export" + File.separator + "fatture-pa");
        File pathnew = new File(JInternalFrameExportXmlPa3.getPathFE());
        if (pathold.exists() && !pathnew.exists()) {
            pathold.renameTo(pathnew);
        }
    }

    /**
     * Takes the first two characters as the country only when both are letters and the trimmed
     * value is longer than two: "DE123456789" gives "DE" and "12345678901" gives "IT".
     */
    private String getIdPaeseDaPIva(String piva) {
        piva = piva.trim();
        if (piva.length() > 2 && Character.isLetter(piva.charAt(0)) && Character.isLetter(piva.charAt(1))) {
            return piva.substring(0, 2);
        } else {
            return "IT";
        }
    }

    /**
     * Uses the configured article code type, falling back to "FORN" when it is blank.
     */
    private String getCodiceTipoArticolo(Map param) {
        String tipo = cu.s(param.get("fe_codice_tipo_articoli"));
        if (StringUtils.isBlank(tipo)) {
            return "FORN";
        } else {
            return tipo;
        }
    }
}
