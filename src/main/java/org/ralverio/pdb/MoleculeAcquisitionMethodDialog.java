package org.ralverio.pdb;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Offers the ways to get a macromolecule structure: open a structure file (PDB, ENT or PQR) from
 * disk, or cancel. The chosen file goes to moleculeFileChosen, which a subclass implements.
 */
public abstract class MoleculeAcquisitionMethodDialog extends JDialog implements ActionListener {
    static final long serialVersionUID = 1L;

    protected JButton openFileButton = new JButton("Open structure file...");
    protected JButton cancelButton = new JButton("Cancel");
    protected JFileChooser fileChooser;

    /**
     * @param owner the frame the dialog is shown over.
     * @param startDirectory the folder the file chooser opens in; null for the user's default.
     */
    public MoleculeAcquisitionMethodDialog(Frame owner, File startDirectory) {
        super(owner, "Choose Molecule");
        // A null directory makes the chooser open in the user's default folder.
        fileChooser = new JFileChooser(startDirectory);
        fileChooser.setDialogTitle("Open molecule structure file");
        // This only sets the default filter; the chooser's accept-all filter stays available, so
        // other file types can still be chosen.
        fileChooser.setFileFilter(new FileNameExtensionFilter(
                "Structure files (PDB, ENT, PQR)", "pdb", "ent", "pqr"));

        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(new JLabel("Load a macromolecule structure file in PDB or PQR format."),
                BorderLayout.NORTH);
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(openFileButton);
        buttonPanel.add(cancelButton);
        panel.add(buttonPanel, BorderLayout.SOUTH);
        getContentPane().add(panel);
        openFileButton.addActionListener(this);
        cancelButton.addActionListener(this);
        pack();
        // Placed after pack so that the final size is used when centering over the owner.
        setLocationRelativeTo(owner);
    }

    public void actionPerformed(ActionEvent event) {
        // Sources are compared by reference against this dialog's own buttons.
        if (event.getSource() == cancelButton) {
            // Cancel only hides the dialog, so it can be shown again.
            setVisible(false);
        } else if (event.getSource() == openFileButton) {
            if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                // Hidden before the callback so that any window the subclass opens is not behind
                // this one. Cancelling the chooser leaves this dialog open.
                setVisible(false);
                moleculeFileChosen(fileChooser.getSelectedFile());
            }
        }
    }

    /**
     * Receives the structure file the user chose.
     */
    protected abstract void moleculeFileChosen(File structureFile);
}
