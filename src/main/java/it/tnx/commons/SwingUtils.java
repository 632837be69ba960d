/*
 * Error, exception and Yes/No dialogs routed through inEdt, which runs them directly on the event
 * thread or hands them to it from any other thread.
 */
package it.tnx.commons;

import java.awt.Component;
import java.awt.Cursor;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Dialogs that any thread may ask for: they are shown on the event thread, and with aspetta the
 * calling thread waits until the user has closed them.
 */
public class SwingUtils {

    public static void mouse_def(Component c) {
        c.setCursor(Cursor.getDefaultCursor());
    }

    public static void showErrorMessage(final Component parent, final String msg, final String titolo, boolean aspetta) {
        inEdt(new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(parent, msg, titolo, JOptionPane.ERROR_MESSAGE);
            }
        }, aspetta);
    }

    public static void showErrorMessage(Component parent, String msg, boolean aspetta) {
        showErrorMessage(parent, msg, "Errore", aspetta);
    }

    public static void showExceptionMessage(Component parent, Exception ex) {
        // A null message falls back to toString, so a bare NullPointerException still shows its
        // class name; the call always waits.
        showErrorMessage(parent, ex.getMessage() == null ? ex.toString() : ex.getMessage(), true);
    }

    /** True when the user answers Yes. */
    public static boolean showYesNoMessage(final Component parent, final String msg, final String titolo) {
        // A one-element array lets the Runnable write the answer back to the waiting caller.
        final int[] risposta = new int[1];
        inEdt(new Runnable() {
            public void run() {
                risposta[0] = JOptionPane.showConfirmDialog(parent, msg, titolo, JOptionPane.YES_NO_OPTION);
            }
        }, true);
        // Closing the dialog without choosing returns CLOSED_OPTION, which counts as No.
        return risposta[0] == JOptionPane.YES_OPTION;
    }

    private static void inEdt(Runnable r, boolean aspetta) {
        // On the event thread the code runs directly, because invokeAndWait called from that
        // thread throws an Error.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else if (aspetta) {
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (Exception e) {
                // A failure while waiting is only printed; the caller goes on.
                e.printStackTrace();
            }
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
