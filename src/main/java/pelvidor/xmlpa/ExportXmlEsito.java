package pelvidor.xmlpa;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of an export: the files made, and the exception that stopped it.
 */
public class ExportXmlEsito {

    public int fatture_generate;
    public List<String> filenames = new ArrayList<String>();
    public boolean ret;
    public Exception ex;
}
