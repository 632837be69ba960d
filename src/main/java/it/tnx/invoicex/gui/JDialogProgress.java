/*
 * A progress window, titled for the export, laid out once in componi whichever parent type is
 * given.
 */
package it.tnx.invoicex.gui;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * A progress dialog: a status line over a progress bar.
 */
public class JDialogProgress extends JDialog {

    /**
     * Public so callers set the bar and status text directly.
     */
    public JProgressBar progressbar = new JProgressBar();
    public JLabel labStatus = new JLabel("Attendere...");

    public JDialogProgress(JDialog parent, boolean modal) {
        super(parent, "Esportazione in corso", modal);
        // Both constructors share componi so the two parent types get the same layout.
        componi();
    }

    public JDialogProgress(Frame parent, boolean modal) {
        super(parent, "Esportazione in corso", modal);
        componi();
    }

    private void componi() {
        labStatus.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(labStatus, BorderLayout.NORTH);
        add(progressbar, BorderLayout.CENTER);
        // A fixed size instead of pack, so the bar keeps its width whatever the status text.
        setSize(350, 110);
    }
}
