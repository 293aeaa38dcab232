package org.ralverio.isimsu;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JOptionPane;

import org.ralverio.pdb.MoleculeAcquisitionMethodDialog;

/**
 * Lets the user choose the molecule. The chosen file is copied into the working directory, where
 * the programs run on bare file names; a PQR file is used as it is, any other structure file is
 * converted to PQR first.
 */
class ISIMLoadMoleculeDialog extends MoleculeAcquisitionMethodDialog {
    static final long serialVersionUID = 1L;

    ISIMWrapper isimWrapper;

    ISIMLoadMoleculeDialog(ISIMWrapper isimWrapper, File startDirectory) {
        super(isimWrapper, startDirectory);
        this.isimWrapper = isimWrapper;
    }

    protected void moleculeFileChosen(File structureFile) {
        // Only the file name is kept, so the copy replaces any file of that name already in the
        // working directory.
        File copy = new File(isimWrapper.workingDirectory, structureFile.getName());
        try {
            Files.copy(structureFile.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exc) {
            isimWrapper.appendToLog("Unable to copy " + structureFile + " to " + copy + ": " + exc + "\n");
            JOptionPane.showMessageDialog(isimWrapper,
                    "Unable to read the structure file\n" + structureFile + "\n" + exc,
                    "Error: Molecule not loaded",
                    JOptionPane.ERROR_MESSAGE);
            // After a failed copy nothing is passed on, so the molecule task keeps its status.
            return;
        }
        // The extension check ignores case, so ".PQR" is used directly as well. Every other
        // extension goes to convertPDBToPQR.
        if (copy.getName().toLowerCase().endsWith(".pqr")) {
            isimWrapper.setPqrFile(copy);
        } else {
            isimWrapper.convertPDBToPQR(copy);
        }
    }
}
