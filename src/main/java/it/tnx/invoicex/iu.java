package it.tnx.invoicex;

import gestioneFatture.main;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;

import pelvidor.xmlpa.JInternalFrameExportXmlPa3;

/**
 * Short name of InvoicexUtil.
 */
public class iu extends InvoicexUtil {

    /** Reloads the invoice list of every open export window. */
    public static void aggiornaElenchiFatture() {
        for (JInternalFrame f : ((JDesktopPane) ((JFrame) main.getPadreFrame()).getContentPane()).getAllFrames()) {
            if (f instanceof JInternalFrameExportXmlPa3) {
                ((JInternalFrameExportXmlPa3) f).caricaElenco();
            }
        }
    }
}
