/*
 * Tests of the results view. simulatedWith points a test run at prepared NUMBERS, isim.LOG and
 * isim.in files and runs it through the Simulate step. The tests then open View results and check
 * the count table, the CSV export with its overwrite prompt, the details window, and the error
 * given for missing or malformed counts.
 */
package org.ralverio.isimsu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.Test;

public class ViewResultsIT {
    /**
     * Bulk expected counts of 4.5 Cl and 5.0 Na, which appear as the background-ions column of the
     * table.
     */
    static final String LOG = "Bulk expectation number of Cl ions is 4.500000\n"
            + "Bulk expectation number of Na ions is 5.000000\n";

    /**
     * Runs a test-run simulation on sodium chloride with prepared results in place of APBS and
     * ISIM.
     */
    static ISIMWrapper simulatedWith(String numbers, String isimLog) throws Exception {
        // Writes the prepared result files into a new temporary directory and points the test run
        // at it in place of the external programs.
        File results = Files.createTempDirectory("results").toFile();
        // A null numbers argument leaves NUMBERS out, for the missing-file case.
        if (numbers != null) {
            Files.write(new File(results, "NUMBERS").toPath(), numbers.getBytes());
        }
        Files.write(new File(results, "isim.LOG").toPath(), isimLog.getBytes());
        Files.write(new File(results, "isim.in").toPath(), "#GENERAL\nRADIUS 11.9\n".getBytes());
        ISIMWrapper wrapper = Gui.start();
        wrapper.setIsTestRun(1, results + "/.", ExternalProcessManager.getOsType());
        ChooseIonsIT.chooseSodiumChloride(wrapper, "100");
        Gui.chooseMolecule(wrapper, Gui.userFile("akgd.pqr"));
        ChooseMoleculeIT.waitForGrid(wrapper);
        Gui.waitForRow(wrapper, "Simulate Ions Isim", "Ready");
        SimulateIT.simulate(wrapper);
        // A test run marks the Simulate row "Complete" with "Test" as its detail.
        assertArrayEquals(new String[] {"Complete", "Test"}, Gui.row(wrapper, "Simulate Ions Isim"));
        Gui.waitForRow(wrapper, "View results", "Ready");
        return wrapper;
    }

    @Test
    public void theIonCountsOfTheRunAreTabulatedSavedAsCsvAndDetailed() throws Exception {
        // The blank line is skipped, the first column is ignored, and columns two and three are
        // the Cl and Na counts. Cl {4,6,5} has mean 5 and Na {6,8,7} has mean 7, each with spread
        // sqrt(2/3), about 0.82. So the excess is 5-4.5=0.50 for Cl and 7-5=2.00 for Na.
        ISIMWrapper wrapper = simulatedWith("1 4 6\n2 6 8\n\n3 5 7\n", LOG);
        Gui.click(Gui.button(wrapper.getContentPane(), "View results"));
        IonCountDialog counts = (IonCountDialog) Gui.dialog("Ion Counts (RalveRio ISIM)");
        Gui.waitForRow(wrapper, "View results", "Complete");
        JTable table = counts.ionTable;
        String[][] expected = {
            {"Cl (-1)", "100.00 mM", "2.00 \u212b", "4.50 ions", "0.50 ions", "-0.50 e", "5.00 \u00b1 0.82 ions"},
            {"Na (+1)", "100.00 mM", "2.00 \u212b", "5.00 ions", "2.00 ions", "2.00 e", "7.00 \u00b1 0.82 ions"}};
        assertEquals(2, table.getRowCount());
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 7; col++) {
                assertEquals(expected[row][col], String.valueOf(table.getValueAt(row, col)));
            }
        }
        assertEquals("You chose molecule: akgd.pqr", counts.yourMoleculeLabel.getText());
        assertTrue(counts.moleculeChargeLabel.getText().matches("Macromolecule charge = -?0.0 e"));
        // The total charge counts all ions, 7·(+1) + 5·(-1) = 2.0, plus a macromolecule charge of
        // 0.
        assertEquals("Total charge (macromolecule + ions) = 2.0 e", counts.totalChargeLabel.getText());

        File csv = new File(Files.createTempDirectory("saved").toFile(), "counts.csv");
        Gui.click(counts.saveResultsButton);
        Gui.chooseFile(csv);
        Gui.waitFor(() -> csv.length() > 0);
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals("Ion,Conc.,Radius,Bkgd Ions,Excess Ions,Excess Charge,Total Ions", lines.get(0));
        assertEquals(String.join(",", expected[1]), lines.get(2));
        assertEquals("Total charge (macromolecule + ions) = 2.0 e", lines.get(5));

        // The file is cut to the three bytes "old", so growing past 3 bytes shows the overwrite
        // happened.
        Files.write(csv.toPath(), "old".getBytes());
        Gui.click(counts.saveResultsButton);
        Gui.chooseFile(csv);
        Dialog overwrite = Gui.dialog("Confirm Overwrite");
        Gui.onEdt(() -> { Gui.button(overwrite, "Overwrite").doClick(); return null; });
        Gui.waitFor(() -> csv.length() > 3);

        Gui.click(counts.showDetailsButton);
        Dialog details = Gui.dialog("Simulation Details (RalveRio ISIM)");
        // The details window shows the isim.in text that simulatedWith wrote.
        assertEquals("#GENERAL\nRADIUS 11.9\n", Gui.find(details, JTextArea.class, t -> true).getText());
        Gui.onEdt(() -> { Gui.button(details, "Close").doClick(); return null; });
        assertFalse(details.isShowing());
        Gui.onEdt(() -> { counts.dismissButton.doClick(); return null; });
        assertFalse(counts.isShowing());
        assertTrue(Gui.log(wrapper).contains("Skipping APBS... test run"));
        wrapper.dispose();
    }

    @Test
    public void missingOrMalformedCountsGiveAnErrorMessageInsteadOfATable() throws Exception {
        // null means no NUMBERS file at all, and the second value has a line with only two
        // columns.
        for (String numbers : new String[] {null, "1 4 6\n2 6\n"}) {
            ISIMWrapper wrapper = simulatedWith(numbers, LOG);
            Gui.click(Gui.button(wrapper.getContentPane(), "View results"));
            Dialog error = Gui.dialog("Error: Ion counts not loaded");
            assertTrue(Gui.message(error).startsWith("Unable to load the ion counts"));
            Gui.onEdt(() -> { error.dispose(); return null; });
            // A failed load leaves View results in Ready, so the user can try again.
            assertEquals("Ready", Gui.row(wrapper, "View results")[0]);
            assertTrue(Gui.log(wrapper).contains(numbers == null ? "NUMBERS (No such file" : "Unexpected number of columns"));
            wrapper.dispose();
        }
    }
}
