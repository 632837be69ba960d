/*
 * Each test places condizioni.txt where one storage mode reads attachments, exports only the first
 * invoice through inherited helpers, and checks the XML saved in test_fatt_xmlpa.
 * esportaEControlla holds the common checks: the success message, the attachment name, and the zip
 * decoded from Base64 with its one entry and text. The Dropbox test also checks that an empty
 * download stops the export with no row saved.
 */
package pelvidor.xmlpa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;

import org.junit.Test;

/**
 * The example's first invoice carries an attachment, files.id 1: from the database, from Dropbox
 * (through the stand-in in stubs/) or from a share.
 */
public class AllegatiTest extends Ambiente {

    @Test
    public void dalDatabase() throws Exception {
        // A leftover temporary attachment aged 25 hours (25*60*60*1000 = 90,000,000 ms back); the
        // final assertion expects the export to have deleted it.
        File vecchio = new File(casa, ".invoicex/tmp/xmlpan_att_99.txt");
        vecchio.getParentFile().mkdirs();
        vecchio.createNewFile();
        vecchio.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        Map dati = soloLaPrima();
        ((Map) ((List) fatture(dati).get(0).get("allegati")).get(0)).put("filename", "condizioni.txt");
        esportaEControlla(dati, "Condizioni generali di fornitura: pagamento a 30 giorni.");
        assertFalse(vecchio.exists());
    }

    @Test
    public void daUnaCartellaCondivisa() throws Exception {
        File share = new File(casa, "share");
        share.mkdirs();
        Files.write(new File(share, "condizioni.txt").toPath(), "dalla cartella condivisa".getBytes());
        // tipo_salvataggio smb makes SmbUtil.anteprimaFile copy condizioni.txt from cartella_smb.
        impostazioni("[allegati]\ntipo_salvataggio = smb\ncartella_smb = " + share.getPath() + "\n");
        esportaEControlla(soloLaPrima(), "dalla cartella condivisa");
    }

    @Test
    public void daDropbox() throws Exception {
        File cartella = new File(casa, "dropbox/Allegati");
        cartella.mkdirs();
        Files.write(new File(cartella, "condizioni.txt").toPath(), "da dropbox".getBytes());
        int porta;
        // Port 0 lets the system choose a free port; closing the socket frees it for the child to
        // bind.
        try (ServerSocket s = new ServerSocket(0)) {
            porta = s.getLocalPort();
        }
        // Run as a single-file Java program with port, served folder and expected token; stderr is
        // merged so its first output line can be read.
        Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DropboxContent.java", "" + porta, cartella.getParent(), "segreto").redirectErrorStream(true).start();
        try {
            // Waits for "pronto" so no request is sent before the child listens.
            assertEquals("pronto", new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine());
            // content_url sends DropboxUtil's download to the child, with the token it expects.
            impostazioni("[allegati]\ntipo_salvataggio = dropbox\n[dropbox]\ntoken = segreto\ncontent_url = http://127.0.0.1:" + porta + "\n");
            esportaEControlla(soloLaPrima(), "da dropbox");
            chiudi();

            // Clears earlier rows so the count below sees only this second export.
            sql("delete from test_fatt_xmlpa");
            // With the file gone the download is refused, and DropboxUtil writes nothing, leaving
            // an empty attachment.
            new File(cartella, "condizioni.txt").delete();
            esporta(soloLaPrima());
            String msg = rispondi(JOptionPane.OK_OPTION);
            // The empty attachment must be reported and must stop the export, leaving no saved
            // XML.
            assertTrue(msg, msg.contains("L'allego 'condizioni.txt' ha dimensione 0"));
            assertEquals(0, righe("select * from test_fatt_xmlpa").size());
        } finally {
            stub.destroy();
        }
    }

    /** Exports the first invoice: its attachment is condizioni.txt.zip, holding the text. */
    static void esportaEControlla(Map dati, String testo) throws Exception {
        esporta(dati);
        // Answers No to the dialog that reports the generated file, and keeps its text.
        String msg = rispondi(JOptionPane.NO_OPTION);
        // The progressive 00001 is the stored value plus one, padded to five digits.
        assertTrue(msg, msg.contains("Generato il file IT01234567890_00001.xml"));
        String xml = (String) righe("select file_xml from test_fatt_xmlpa").get(0).get("file_xml");
        assertTrue(xml.contains("<NomeAttachment>condizioni.txt.zip</NomeAttachment>"));
        // '.' does not match line breaks, so this expects the Base64 text on one line.
        Matcher m = Pattern.compile("<Attachment>(.*)</Attachment>").matcher(xml);
        assertTrue(m.find());
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(m.group(1))));
        // Only the first entry is checked: its name and its bytes as UTF-8.
        ZipEntry voce = zip.getNextEntry();
        assertEquals("condizioni.txt", voce.getName());
        assertArrayEquals(testo.getBytes(StandardCharsets.UTF_8), zip.readAllBytes());
    }
}
