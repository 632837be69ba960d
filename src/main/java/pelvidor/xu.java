package pelvidor;

import it.tnx.commons.cu;

import org.dom4j.Element;

/**
 * XML helpers of the export.
 */
public class xu {

    public static void add(Element padre, String nome, String valore) {
        padre.addElement(nome).setText(valore);
    }

    /** Adds the element only when the value is not blank. */
    public static void addssr(Element padre, String nome, Object valore) {
        if (!cu.sIsBlank(valore)) {
            add(padre, nome, cu.s(valore));
        }
    }
}
