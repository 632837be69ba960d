package it.tnx.invoicex;

import gestioneFatture.main;

import it.tnx.commons.cu;

import java.util.Date;

public class InvoicexUtil {

    /** The VAT code set in the company data for a kind of cost, such as codiceIvaBollo. */
    public static String getIvaSpesePerData(Date data, String tipo) {
        return cu.s(main.getGlobDatiAzienda(tipo, ""));
    }
}
