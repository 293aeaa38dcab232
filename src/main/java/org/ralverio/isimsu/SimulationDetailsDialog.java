/*
 * Builds a dialog that shows the isim.in file from the wrapper's working directory as fixed-width,
 * read-only text. The file is read once, in the constructor, so each dialog shows the file as it
 * was when the dialog was built. Close hides the dialog and releases it.
 */
package org.ralverio.isimsu;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the input of the last simulation, isim.in in the working directory, read-only.
 */
class SimulationDetailsDialog extends JDialog implements ActionListener {
    static final long serialVersionUID = 1L;

    JTextArea detailsTextArea = new JTextArea(30, 70);
    JButton closeButton = new JButton("Close");

    SimulationDetailsDialog(ISIMWrapper isimWrapper) {
        super(isimWrapper, "Simulation Details (" + isimWrapper.programName + ")");
        File inputFile = new File(isimWrapper.workingDirectory, "isim.in");
        try {
            // Decodes the bytes with the platform's default charset.
            detailsTextArea.setText(new String(Files.readAllBytes(inputFile.toPath())));
        } catch (IOException exc) {
            // A read failure is shown as text in the dialog instead of failing construction, so
            // the dialog can still open.
            detailsTextArea.setText("The simulation input " + inputFile + " cannot be read:\n" + exc);
        }
        detailsTextArea.setEditable(false);
        detailsTextArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        // Puts the caret at the start so the scroll pane opens at the top of the file rather than
        // where setText left it.
        detailsTextArea.setCaretPosition(0);
        getContentPane().add(new JScrollPane(detailsTextArea), BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(closeButton);
        closeButton.addActionListener(this);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        // Sizes the window from the text area's 30 rows by 70 columns.
        pack();
    }

    public void actionPerformed(ActionEvent event) {
        setVisible(false);
        dispose();
    }
}
