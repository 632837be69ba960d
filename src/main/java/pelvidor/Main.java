package pelvidor;

import java.io.File;
import java.io.IOException;

public class Main {

    /** Opens the system's file manager on the file's folder, selecting the file where it can. */
    public static void myOpenFolderSelectFile(File file) throws IOException {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.startsWith("windows")) {
            Runtime.getRuntime().exec(new String[]{"explorer", "/select,", file.getAbsolutePath()});
        } else if (os.startsWith("mac")) {
            Runtime.getRuntime().exec(new String[]{"open", "-R", file.getAbsolutePath()});
        } else {
            Runtime.getRuntime().exec(new String[]{"xdg-open", file.getAbsoluteFile().getParent()});
        }
    }
}
