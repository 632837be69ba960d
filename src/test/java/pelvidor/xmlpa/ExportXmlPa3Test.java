/*
 * End-to-end tests of the electronic invoice export: each test edits the example invoices or the
 * database rows, starts the program on them through the shared base, answers the dialog that
 * closes the export and then checks the files in the export folder, the saved rows and the
 * progressive counter. The base clears the home folder and rebuilds the tables before each test,
 * so tests start from the example data. Tests that export twice call chiudi between the two runs
 * so that the second start finds no windows left over from the first.
 */
package pelvidor.xmlpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.Test;

public class ExportXmlPa3Test extends Ambiente {

    /**
     * Exports both example invoices and checks every product of a successful run: files, schema,
     * database rows, counter, glass pane and list.
     */
    @Test
    public void esportaLeFattureDellEsempio() throws Exception {
        JInternalFrameExportXmlPa3 frame = esporta(esempio());
        // NO_OPTION answers the closing question, and the returned text holds both the dialog
        // title and its labels.
        String msg = rispondi(JOptionPane.NO_OPTION);

        assertTrue(msg, msg.contains("Generati 2 file"));
        assertEquals(Arrays.asList("IT01234567890_00001.xml", "IT01234567890_00002.xml"), Arrays.asList(cartellaExport().list()).stream().sorted().toList());
        SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        // The resolver returns the signature schema for every resource the invoice schema asks
        // for, whatever the arguments are.
        factory.setResourceResolver((type, ns, publicId, systemId, base) -> new Input(publicId, systemId, getClass().getResourceAsStream("/pelvidor/xmlpa/xmldsig-core-schema.xsd")));
        for (File f : cartellaExport().listFiles()) {
            factory.newSchema(getClass().getResource("/pelvidor/xmlpa/Schema_VFPR12.xsd")).newValidator().validate(new StreamSource(f));
            // Files on disk declare ISO-8859-1, while the copy saved in the table declares UTF-8
            // and is otherwise the same text, as the next assertions check.
            assertTrue(xml(f.getName()).startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"));
        }
        List<Map> righe = righe("select * from test_fatt_xmlpa order by id_fattura");
        assertEquals(2, righe.size());
        assertEquals("IT01234567890_00002.xml", righe.get(1).get("file_xml_nome"));
        assertEquals("00002", righe.get(1).get("file_xml_prog"));
        String salvato = (String) righe.get(1).get("file_xml");
        assertTrue(salvato.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
        assertEquals(xml("IT01234567890_00002.xml").replace("ISO-8859-1", "UTF-8").trim(), salvato.trim());
        // The example data starts the counter at 0 (see the failing-schema test), so two files
        // leave it at 2.
        assertEquals(2, righe("select progressivo from export_xml_pa_parametri").get(0).get("progressivo"));
        assertFalse(frame.myGlassPane.isVisible());
        JTable elenco = (JTable) componenti(frame).stream().filter(c -> c instanceof JTable).findFirst().get();
        // Column 3 of the list shows the name of the generated file; row 1 is the second invoice.
        assertEquals("IT01234567890_00002.xml", elenco.getValueAt(1, 3));
    }

    @Test
    public void esportaDaUnDialogo() throws Exception {
        // The sender value is changed in the table to prove that the export reads it on this path
        // too, even with the other header fields set by hand below.
        sql("update export_xml_pa_parametri set sogg_emit = 'TZ'");
        Map dati = soloLaPrima();
        // The program is started first, as a user starts it, before the export object is built
        // directly.
        avvia(dati);
        Map fattura = fatture(dati).get(0);
        // The recipient is taken out of the invoice and passed in a map keyed by invoice id;
        // Map.of rejects null, so the invoice must have one.
        final ExportXmlPa3 export = new ExportXmlPa3(fatture(dati), Map.of(fattura.get("id"), fattura.remove("destinatario")), false);
        export.vIdTrasmittenteIdPaese = export.vCedenteIdPaese = export.vNazione = "IT";
        export.vIdTrasmittenteIdCodice = export.vCedenteIdCodice = "01234567890";
        export.vProgressivoInvio = "00001";
        export.vDenominazione = "Rossi Forniture S.r.l.";
        export.vRegimeFiscale = "RF01";
        export.vIndirizzo = "Via Roma 1";
        export.vCAP = "20121";
        export.vComune = "Milano";
        export.vProvincia = "MI";
        // The export runs on the event thread, queued with invokeLater, so the test thread stays
        // free to answer its dialog through rispondi.
        SwingUtilities.invokeLater(() -> {
            try {
                export.export(new JDialog());
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        String msg = rispondi(JOptionPane.NO_OPTION);

        assertTrue(msg, msg.contains("Generato il file IT01234567890_00001.xml"));
        assertTrue(xml("IT01234567890_00001.xml").contains("<SoggettoEmittente>TZ</SoggettoEmittente>"));
    }

    @Test
    public void fattureDiAcquisto() throws Exception {
        Map dati = soloLaPrima();
        // With the purchase flag set, rows go to the purchase table and its _gen columns instead
        // of the sales table.
        dati.put("acquisto", true);
        fatture(dati).get(0).put("importo", 305.0);
        // The document total is taken from importo (305), not from totale (1), as the assertion on
        // ImportoTotaleDocumento shows.
        fatture(dati).get(0).put("totale", 1.0);
        esporta(dati);
        rispondi(JOptionPane.NO_OPTION);

        assertEquals(0, righe("select * from test_fatt_xmlpa").size());
        Map riga = righe("select * from test_fatt_acquisto_xmlpa").get(0);
        assertEquals(1, riga.get("id_fattura"));
        assertEquals("IT01234567890_00001.xml", riga.get("file_xml_nome_gen"));
        assertEquals("00001", riga.get("file_xml_prog_gen"));
        assertTrue(((String) riga.get("file_xml_gen")).contains("<ImportoTotaleDocumento>305.00</ImportoTotaleDocumento>"));
    }

    @Test
    public void iControlliBloccantiFermanoTuttoIlLotto() throws Exception {
        Map dati = esempio();
        Map ritenuta = fatture(dati).get(0);
        // The first invoice has a withholding and a payment reason but no withholding type, so
        // only the type is reported.
        ritenuta.put("totale_ritenuta", 40.0);
        ((Map) ritenuta.get("datipa")).put("dg_dr_causale_pagamento", "A");
        ((Map) ((List) fatture(dati).get(1).get("righe")).get(0)).remove("codice_natura_xmlpa");
        // The second invoice gets a fund amount without a fund type and a zero-rate row without
        // its Natura.
        fatture(dati).get(1).put("totaleRivalsa", 20.0);
        JInternalFrameExportXmlPa3 frame = esporta(dati);
        // All three faults come back in one message, and no file of the batch is written: the
        // export folder is never created.
        String msg = rispondi(JOptionPane.OK_OPTION);

        assertTrue(msg, msg.contains("La fattura 1 non può essere esportata perchè ha la ritenuta ma non è specificato il 'Tipo ritenuta'"));
        assertFalse(msg, msg.contains("'Causale pagamento'"));
        assertTrue(msg, msg.contains("La fattura PA1 non può essere esportata perchè ha la rivalsa ma non è specificato il 'Tipo cassa'"));
        assertTrue(msg, msg.contains("La fattura PA1 non può essere esportata perchè ha una riga con IVA 0% senza specificare la Natura"));
        assertFalse(cartellaExport().exists());
        assertFalse(frame.myGlassPane.isVisible());
    }

    @Test
    public void unFileCheNonPassaLoSchemaFermaIlLotto() throws Exception {
        // A four-digit CAP makes the first file fail the schema.
        sql("update dati_azienda set cap = '2012'");
        esporta(esempio());
        String msg = rispondi(JOptionPane.OK_OPTION);

        File file = new File(cartellaExport(), "IT01234567890_00001.xml");
        // The message starts with the file path, gives the line number and then quotes that line
        // after the number and a colon.
        assertTrue(msg, msg.startsWith("Errore di validazione - " + file.getPath()));
        Matcher riga = Pattern.compile("alla riga (\\d+)").matcher(msg);
        assertTrue(msg, riga.find());
        assertTrue(msg, msg.contains("\n" + riga.group(1) + ":         <CAP>2012</CAP>\n"));
        // The failing file stays on disk, the second is never written, no row is saved and the
        // counter stays at 0.
        assertTrue(file.exists());
        assertFalse(new File(cartellaExport(), "IT01234567890_00002.xml").exists());
        assertEquals(0, righe("select * from test_fatt_xmlpa").size());
        assertEquals(0, righe("select progressivo from export_xml_pa_parametri").get(0).get("progressivo"));
    }

    @Test
    public void gliErroriDellaFatturaArrivanoAllUtente() throws Exception {
        Map dati = soloLaPrima();
        // Each error runs its own export; the two runs share the folder and the table checked at
        // the end.
        fatture(dati).get(0).remove("codice_xmlpa");
        esporta(dati);
        String msg = rispondi(JOptionPane.OK_OPTION);
        // Without the payment code, the message names the payment type by its description.
        assertTrue(msg, msg.contains("Manca il codice per f.e. del tipo di pagamento 'Bonifico 30 giorni'"));

        dati = soloLaPrima();
        Map fattura = fatture(dati).get(0);
        // The carrier is given a name and no VAT number, and the message quotes that name.
        fattura.put("tipo_fattura", 2);
        fattura.put("mezzo_consegna", "Vettore");
        fattura.put("vettore", Map.of("nome", "Trasporti Veloci"));
        esporta(dati);
        msg = rispondi(JOptionPane.OK_OPTION);
        assertTrue(msg, msg.contains("Manca la partita iva nell'anagrafica del Vettore 'Trasporti Veloci'"));

        assertEquals(0, righe("select * from test_fatt_xmlpa").size());
        assertFalse(cartellaExport().exists());
    }

    @Test
    public void destinatariPubbliciEPrivatiConPec() throws Exception {
        Map dati = esempio();
        Map privato = (Map) fatture(dati).get(0).get("destinatario");
        // A private recipient keeps the code as given and also gets the PEC address element.
        privato.put("xmlpa_codice_dest", "0000000");
        privato.put("email_pec", "bianchi@pec.example");
        esporta(dati);
        rispondi(JOptionPane.NO_OPTION);

        String xml = xml("IT01234567890_00001.xml");
        assertTrue(xml.contains("<CodiceDestinatario>0000000</CodiceDestinatario>"));
        assertTrue(xml.contains("<PECDestinatario>bianchi@pec.example</PECDestinatario>"));
        xml = xml("IT01234567890_00002.xml");
        // The second example invoice is for a public body: format FPA12, its office code, the
        // stamp duty amount in DatiBollo and no Bollo line.
        assertTrue(xml.contains("versione=\"FPA12\""));
        assertTrue(xml.contains("<FormatoTrasmissione>FPA12</FormatoTrasmissione>"));
        assertTrue(xml.contains("<CodiceDestinatario>UFE123</CodiceDestinatario>"));
        assertTrue(xml.contains("<ImportoBollo>2.00</ImportoBollo>"));
        assertFalse(xml.contains("PECDestinatario"));
        assertFalse(xml.contains("<Descrizione>Bollo</Descrizione>"));
    }

    @Test
    public void conIlProviderArubaIlTrasmittenteEQuelloDelProvider() throws Exception {
        // A provider line in the [sdi] section replaces the company as transmitter with the
        // provider's identifiers and mail, and the file declares UTF-8.
        impostazioni("[sdi]\nprovider = Aruba\n");
        Map dati = soloLaPrima();
        esporta(dati);
        rispondi(JOptionPane.NO_OPTION);

        String xml = xml("IT01234567890_00001.xml");
        assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
        assertTrue(xml.contains("<IdTrasmittente>\n        <IdPaese>IT</IdPaese>\n        <IdCodice>01879020517</IdCodice>"));
        assertTrue(xml.contains("<Email>info@arubapec.it</Email>"));
    }

    @Test
    public void leRegoleDelCorpo() throws Exception {
        // Number format with series, number and two-digit year joined by '-', notes copied into
        // the file, fund outside VAT and a zero quantity counting as one.
        sql("update export_xml_pa_parametri set fe_formato_numerazione = 'serie/numero/anno con due cifre', fe_separatore_numero_anno = '-', fe_inserisci_note = 1");
        sql("update dati_azienda set includi_rivalsa_in_iva = 0, includi_rivalsa_in_imp_ritenuta = 0, zero_come_uno = 1");
        // Three transport documents: one with series B and two without a series.
        sql("insert into test_ddt (id, serie, numero, data) values (1, 'B', 10, '2026-11-20'), (2, '', 11, '2026-11-25'), (3, '', 12, '2026-11-28')");
        Map dati = soloLaPrima();
        List<Map> fatture = fatture(dati);
        // The two copies are taken before the first invoice is edited, so they keep its original
        // series, rows and totals.
        fatture.add(copia(fatture.get(0)));
        fatture.add(copia(fatture.get(0)));
        // DDT 1 and 2, a zero quantity that counts as one, stamp duty, notes
        Map a = fatture.get(0);
        // Invoice a: rows 200 and 50 at 22% from DDT 1 and 2 and a free row of 10 with quantity 0
        // give 260 taxable and 57.20 VAT; adding the 2.00 stamp duty at zero rate gives 319.20.
        a.put("serie", "A");
        a.remove("allegati");
        a.remove("scadenze");
        a.put("bollo_presente", true);
        a.put("marca_da_bollo", 2.0);
        a.put("totale", 319.2);
        a.put("righe", List.of(riga(200, 22, 1), riga(50, 22, 2), Map.of("descrizione", "Omaggio", "quantita", 0.0, "prezzo", 10.0,
                "totale_imponibile_netto", 10.0, "prezzo_netto_totale", 10.0, "perc_iva", 22.0)));
        a.put("totali_iva", List.of(Map.of("perc_iva", 22.0, "imponibile", 260.0, "iva", 57.2),
                Map.of("perc_iva", 0.0, "codice_natura_xmlpa", "N1", "imponibile", 2.0, "iva", 0.0, "descrizione_iva", "Escluso art. 15")));
        // A 130-character note, expected as three RiferimentoTesto parts of 60, 60 and 10.
        a.put("note", "N".repeat(60) + "O".repeat(60) + "T".repeat(10));
        // one DDT, header discount over two rates
        Map b = fatture.get(1);
        b.put("id", 2);
        b.put("numero", 2);
        // Invoice b: a header discount of 10 over 150 at 22% and 50 at 10% is split by share of
        // taxable, 7.50 and 2.50, leaving 142.50 and 47.50, with VAT 31.35 and 4.75, for 226.10 in
        // all.
        b.put("sconto", 10.0);
        b.put("totale_imponibile", 190.0);
        b.put("totale", 226.10);
        b.put("scadenze", List.of(Map.of("data_scadenza", "2026-12-31", "importo", 226.10)));
        b.put("righe", List.of(riga(150, 22, 3), riga(50, 10, 3)));
        b.put("totali_iva", List.of(Map.of("perc_iva", 22.0, "imponibile", 142.5, "iva", 31.35), Map.of("perc_iva", 10.0, "imponibile", 47.5, "iva", 4.75)));
        // a fund not subject to VAT
        Map c = fatture.get(2);
        c.put("id", 3);
        c.put("numero", 3);
        // Invoice c: a 4% fund of 10 corresponds to a base of 250; with 55 VAT at 22% the total is
        // 250 + 55 + 10 = 315.
        c.put("rivalsaInpsPerc", 4.0);
        c.put("totaleRivalsa", 10.0);
        c.put("totale", 315.0);
        c.put("scadenze", List.of(Map.of("data_scadenza", "2026-12-31", "importo", 315.0)));
        c.put("datipa", Map.of("dg_dcp_tipo_cassa", "TC22"));
        ((List) c.get("totali_iva")).add(Map.of("perc_iva", 0.0, "codice_natura_xmlpa", "N2", "imponibile", 0.0, "iva", 0.0));
        esporta(dati);
        String msg = rispondi(JOptionPane.NO_OPTION);
        assertTrue(msg, msg.contains("Generati 3 file"));

        String xml = xml("IT01234567890_00001.xml");
        // The number has a series, so it is series/number followed by the separator and the year.
        assertTrue(xml.contains("<Numero>A/1-26</Numero>"));
        // When the rows come from different transport documents, each DatiDDT names its line; a
        // series is written before the document number with a slash.
        assertTrue(xml.contains("<DatiDDT>\n        <NumeroDDT>B/10</NumeroDDT>\n        <DataDDT>2026-11-20</DataDDT>\n        <RiferimentoNumeroLinea>1</RiferimentoNumeroLinea>\n      </DatiDDT>"));
        assertTrue(xml.contains("<NumeroDDT>11</NumeroDDT>\n        <DataDDT>2026-11-25</DataDDT>\n        <RiferimentoNumeroLinea>2</RiferimentoNumeroLinea>"));
        // The zero-quantity row keeps price 10.00 as both unit and total price.
        assertTrue(xml.contains("<NumeroLinea>3</NumeroLinea>\n        <Descrizione>Omaggio</Descrizione>\n        <PrezzoUnitario>10.00</PrezzoUnitario>\n        <PrezzoTotale>10.00</PrezzoTotale>"));
        assertTrue(xml.contains("<TipoCessionePrestazione>AC</TipoCessionePrestazione>\n        <Descrizione>Bollo</Descrizione>\n        <PrezzoUnitario>2.00</PrezzoUnitario>\n        <PrezzoTotale>2.00</PrezzoTotale>\n        <AliquotaIVA>0.00</AliquotaIVA>\n        <Natura>N1</Natura>"));
        assertTrue(xml.contains("<RiferimentoTesto>" + "N".repeat(60) + "</RiferimentoTesto>"));
        assertTrue(xml.contains("<RiferimentoTesto>" + "O".repeat(60) + "</RiferimentoTesto>"));
        assertTrue(xml.contains("<RiferimentoTesto>" + "T".repeat(10) + "</RiferimentoTesto>"));

        xml = xml("IT01234567890_00002.xml");
        // Without a series the number has no slash.
        assertTrue(xml.contains("<Numero>2-26</Numero>"));
        // Both rows come from DDT 3, so its DatiDDT has no line reference.
        assertTrue(xml.contains("<DatiDDT>\n        <NumeroDDT>12</NumeroDDT>\n        <DataDDT>2026-11-28</DataDDT>\n      </DatiDDT>"));
        assertTrue(xml.contains("<Descrizione>Sconto</Descrizione>\n        <PrezzoUnitario>-7.50</PrezzoUnitario>\n        <PrezzoTotale>-7.50</PrezzoTotale>\n        <AliquotaIVA>22.00</AliquotaIVA>"));
        assertTrue(xml.contains("<Descrizione>Sconto</Descrizione>\n        <PrezzoUnitario>-2.50</PrezzoUnitario>\n        <PrezzoTotale>-2.50</PrezzoTotale>\n        <AliquotaIVA>10.00</AliquotaIVA>"));

        xml = xml("IT01234567890_00003.xml");
        // The fund is written at zero rate with natura N2 and base 250.
        assertTrue(xml.contains("<ImportoContributoCassa>10.00</ImportoContributoCassa>\n          <ImponibileCassa>250.00</ImponibileCassa>\n          <AliquotaIVA>0.00</AliquotaIVA>\n          <Natura>N2</Natura>"));
        assertTrue(xml.contains("<DatiRiepilogo>\n        <AliquotaIVA>0.00</AliquotaIVA>\n        <Natura>N2</Natura>\n        <ImponibileImporto>10.00</ImponibileImporto>\n        <Imposta>0.00</Imposta>\n        <RiferimentoNormativo>NON SOGGETTE</RiferimentoNormativo>"));
        // Splitting and subtracting one counts occurrences: the fund of 10 merges into the single
        // N2 summary rather than adding a second one.
        assertEquals(1, xml.split("<Natura>N2</Natura>\n        <ImponibileImporto>").length - 1);
    }

    @Test
    public void privatoEsteroSenzaCodici() throws Exception {
        Map dati = soloLaPrima();
        // A foreign private person with code XXXXXXX and no tax codes gets the country and, as
        // IdCodice, the surname and name in capitals after an at sign.
        fatture(dati).get(0).put("destinatario", Map.of("persona_fisica", "S", "nome", "Hans", "cognome", "Muller", "paese", "DE",
                "indirizzo", "Marienplatz 1", "cap", "80331", "localita", "Monaco", "xmlpa_codice_dest", "XXXXXXX"));
        esporta(dati);
        String msg = rispondi(JOptionPane.NO_OPTION);

        assertTrue(msg, msg.contains("Generato il file IT01234567890_00001.xml contenente 1 fattura"));
        String xml = xml("IT01234567890_00001.xml");
        assertTrue(xml.contains("<CessionarioCommittente>\n      <DatiAnagrafici>\n        <IdFiscaleIVA>\n          <IdPaese>DE</IdPaese>\n          <IdCodice>@MULLER HANS</IdCodice>\n        </IdFiscaleIVA>\n        <Anagrafica>"));
    }

    @Test
    public void ilProgressivoProsegueTraUnLottoEIlSuccessivo() throws Exception {
        // Starting at 9, three invoices take 10, 11 and 12, so the third invoice gets 00012.
        sql("update export_xml_pa_parametri set progressivo = 9");
        Map dati = esempio();
        Map terza = copia(fatture(dati).get(0));
        terza.put("id", 3);
        fatture(dati).add(terza);
        esporta(dati);
        rispondi(JOptionPane.NO_OPTION);
        assertEquals(12, righe("select progressivo from export_xml_pa_parametri").get(0).get("progressivo"));
        assertEquals("00012", righe("select file_xml_prog from test_fatt_xmlpa where id_fattura = 3").get(0).get("file_xml_prog"));
        // Closes the windows before the second start, whose file continues at 13.
        chiudi();

        dati = soloLaPrima();
        esporta(dati);
        String msg = rispondi(JOptionPane.NO_OPTION);
        assertTrue(msg, msg.contains("Generato il file IT01234567890_00013.xml"));
        assertEquals(13, righe("select progressivo from export_xml_pa_parametri").get(0).get("progressivo"));
    }

    @Test
    public void laVecchiaCartellaVieneSpostataSoloSeLaNuovaNonEsiste() throws Exception {
        // Old export folder under the home folder, with one file in it.
        File vecchia = new File(casa, "Documents/Invoicex/export/fatture-pa");
        vecchia.mkdirs();
        new File(vecchia, "vecchio.xml").createNewFile();
        Map dati = soloLaPrima();
        esporta(dati);
        rispondi(JOptionPane.NO_OPTION);
        // The first run moves the old folder into the new one: the old path is gone and its file
        // is listed next to the new invoice.
        assertFalse(vecchia.exists());
        assertEquals(Arrays.asList("IT01234567890_00001.xml", "vecchio.xml"), Arrays.asList(cartellaExport().list()).stream().sorted().toList());
        chiudi();

        vecchia.mkdirs();
        new File(vecchia, "altro.xml").createNewFile();
        // Now the new folder exists, so the old one is left as it is and its file is not moved.
        esporta(dati);
        rispondi(JOptionPane.NO_OPTION);
        assertTrue(new File(vecchia, "altro.xml").exists());
        assertFalse(new File(cartellaExport(), "altro.xml").exists());
    }

    /**
     * Deep copy through JSON, so changes to the copy leave the source untouched; whole numbers
     * come back as Long and lists as changeable ones.
     */
    static Map copia(Map fattura) {
        return GSON.fromJson(GSON.toJson(fattura), Map.class);
    }

    /**
     * One row of quantity 1 with price, net price and taxable all equal to imponibile, at the
     * given rate and linked to the transport document with id ddt.
     */
    static Map riga(double imponibile, double iva, int ddt) {
        return Map.of("descrizione", "Articolo", "quantita", 1.0, "prezzo", imponibile, "totale_imponibile_netto", imponibile,
                "prezzo_netto_totale", imponibile, "perc_iva", iva, "da_ddt", ddt);
    }
}
