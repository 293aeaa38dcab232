/*
 * Integration tests that load a molecule through the Choose Molecule row and check the files
 * written to the working directory, the APBS grid and the log. A PDB file is converted to PQR and
 * then expanded into expanded/. A PQR file skips the conversion. A file with no structure in it
 * fails the row. Sizing runs after the row completes, so the tests wait for the grid separately.
 */
package org.ralverio.isimsu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class ChooseMoleculeIT {
    static void waitForGrid(ISIMWrapper wrapper) throws Exception {
        // Waits until the first grid length is no longer 100.0, the value these tests treat as not
        // yet sized.
        Gui.waitFor(() -> wrapper.getApbsParameters().getGridLength()[0] != 100.0);
    }

    @Test
    public void aPdbFileIsConvertedExpandedAndSized() throws Exception {
        ISIMWrapper wrapper = Gui.start();
        Gui.chooseMolecule(wrapper, Gui.userFile("akgd.pdb"));
        Gui.waitForRow(wrapper, "Choose Molecule...", "Complete");
        waitForGrid(wrapper);
        assertArrayEquals(new String[] {"Complete", "akgd.pqr"}, Gui.row(wrapper, "Choose Molecule..."));

        File expanded = new File(wrapper.workingDirectory, "expanded/akgd.pqr");
        assertEquals(expanded, wrapper.getApbsParameters().getPqrInputFile());
        List<String> converted = Files.readAllLines(new File(wrapper.workingDirectory, "akgd.pqr").toPath());
        List<String> grown = Files.readAllLines(expanded.toPath());
        assertEquals(converted.size(), grown.size());
        // In the converted file the first atom line ends with the radius field 1.8500. In the
        // expanded copy the first 62 characters are the same and that field becomes 3.2500.
        assertTrue(converted.get(0).endsWith(" 1.8500"));
        assertEquals(converted.get(0).substring(0, 62) + " 3.2500", grown.get(0));
        // The two files have the same number of lines, and their last lines match.
        assertEquals(converted.get(converted.size() - 1), grown.get(grown.size() - 1));

        // The grid is cubic: every side takes the largest of the coarse dimensions logged below,
        // 23.905 out of 21.148 × 19.186 × 23.905 Å.
        assertArrayEquals(new double[] {23.905, 23.905, 23.905}, wrapper.getApbsParameters().getGridLength(), 0.0);
        String log = Gui.log(wrapper);
        assertTrue(log.contains("PDB2PQR Standard Error"));
        assertTrue(log.contains("Loading molecule: akgd.pdb"));
        assertTrue(log.contains("Coarse grid dims = 21.148 x 19.186 x 23.905 A"));
        wrapper.dispose();
    }

    @Test
    public void aPqrFileIsUsedAsItIs() throws Exception {
        ISIMWrapper wrapper = Gui.start();
        Gui.chooseMolecule(wrapper, Gui.userFile("akgd.pqr"));
        waitForGrid(wrapper);
        assertArrayEquals(new String[] {"Complete", "akgd.pqr"}, Gui.row(wrapper, "Choose Molecule..."));
        assertTrue(new File(wrapper.workingDirectory, "expanded/akgd.pqr").isFile());
        assertArrayEquals(new double[] {23.905, 23.905, 23.905}, wrapper.getApbsParameters().getGridLength(), 0.0);
        // PDB2PQR is not run for a PQR file, so its name never shows up in the log.
        assertTrue(!Gui.log(wrapper).contains("PDB2PQR"));
        wrapper.dispose();
    }

    @Test
    public void aFileThatIsNoStructureFailsTheRowAndLogsPdb2pqrsError() throws Exception {
        ISIMWrapper wrapper = Gui.start();
        // A file with a .pdb name but plain text inside. PDB2PQR finds no heavy atoms and exits
        // with status 1, and the row reports this as its failure text.
        File notes = new File(Files.createTempDirectory("user").toFile(), "notes.pdb");
        Files.write(notes.toPath(), "shopping list\n".getBytes());
        Gui.chooseMolecule(wrapper, notes);
        Gui.waitForRow(wrapper, "Choose Molecule...", "!!! Failed !!!");
        assertTrue(Gui.row(wrapper, "Choose Molecule...")[1].contains("exited with status 1"));
        assertTrue(Gui.log(wrapper).contains("No biomolecule heavy atoms found"));
        wrapper.dispose();
    }
}
