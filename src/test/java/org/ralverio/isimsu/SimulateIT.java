/*
 * Tests of the simulate step and its row. readyToSimulate opens a window and chooses 100 sodium
 * chloride and the akgd.pqr molecule. It waits until the Simulate row is Ready, and simulate
 * presses the button and waits for the log of either a real run or a test run. The tests check the
 * input and output files in the working directory, the log and the row states. They also cover
 * failures set up by deleting the molecule copy or by blocking an output path with a directory.
 */
package org.ralverio.isimsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;

public class SimulateIT {
    static ISIMWrapper readyToSimulate() throws Exception {
        ISIMWrapper wrapper = Gui.start();
        ChooseIonsIT.chooseSodiumChloride(wrapper, "100");
        Gui.chooseMolecule(wrapper, Gui.userFile("akgd.pqr"));
        ChooseMoleculeIT.waitForGrid(wrapper);
        Gui.waitForRow(wrapper, "Simulate Ions Isim", "Ready");
        return wrapper;
    }

    /**
     * Reads a working-directory file whole, using the platform's default charset.
     */
    static String read(ISIMWrapper wrapper, String name) throws Exception {
        return new String(Files.readAllBytes(new File(wrapper.workingDirectory, name).toPath()));
    }

    /**
     * Presses Simulate and waits until the ISIM run has logged its files, or skipped in a test run.
     */
    static void simulate(ISIMWrapper wrapper) throws Exception {
        Gui.click(Gui.button(wrapper.getContentPane(), "Simulate Ions Isim"));
        Gui.waitFor(() -> Gui.log(wrapper).contains("Contents of ISIM.LOG file")
                || Gui.log(wrapper).contains("Short circuit ISIM executable"));
    }

    @Test
    public void parametersSetInTheDialogReachTheSimulationThatApbsAndIsimComplete() throws Exception {
        // Runs under the German locale, where default number formatting uses decimal commas. The
        // dotted values asserted below therefore show that the input files are written
        // independently of the locale.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            simulateWithParameters();
        } finally {
            // Restores the previous locale even on failure, so later tests in the JVM keep it.
            Locale.setDefault(locale);
        }
    }

    void simulateWithParameters() throws Exception {
        ISIMWrapper wrapper = readyToSimulate();
        Gui.click(Gui.button(wrapper.getContentPane(), "Set Simulation Parameters"));
        IsimParameterDialog parameters = (IsimParameterDialog) Gui.dialog("Simulation Parameters");
        // The three fields are filled and Done is clicked in one event-thread task, before the log
        // is checked for the seed.
        Gui.onEdt(() -> {
            parameters.randomSeedTextFieldI.setText("1234");
            parameters.totalMonteCarloStepsI.setText("3000");
            parameters.moleculePermittivityTextFieldD.setText("4.0");
            parameters.doneButton.doClick();
            return null;
        });
        assertTrue(Gui.log(wrapper).contains("randomSeed=1234"));

        simulate(wrapper);
        assertEquals("Complete", Gui.row(wrapper, "Simulate Ions Isim")[0]);
        // The second column holds an hh:mm:ss time, not the test-run marker.
        assertTrue(Gui.row(wrapper, "Simulate Ions Isim")[1].matches("\\d\\d:\\d\\d:\\d\\d"));
        Gui.waitForRow(wrapper, "View results", "Ready");

        // The electrostatics input must carry the molecule and the permittivity 4.0, which is
        // written as "4".
        String apbsInput = read(wrapper, "apbs_molecule.in");
        assertTrue(apbsInput.contains("mol pqr akgd.pqr"));
        assertTrue(apbsInput.contains("glen 23.905 23.905 23.905"));
        assertTrue(apbsInput.contains("pdie 4\n"));
        assertTrue(apbsInput.contains("sdie 78.54\n"));
        assertTrue(apbsInput.contains("temp 298.15\n"));
        // The simulation input must carry the seed and the step count set in the dialog, and one
        // line per ion.
        String isimInput = read(wrapper, "isim.in");
        assertTrue(isimInput.contains("RANDOM_SEED                   1234\n"));
        assertTrue(isimInput.contains("TOTAL_STEPS                   3000\n"));
        assertTrue(isimInput.contains("Cl  100.0  -1.0  2.0  0.0\nNa  100.0  1.0  2.0  0.0\n"));
        assertTrue(read(wrapper, "Cl_EXCESS").contains("  10.0        10.0        -0.0653\n"));

        assertTrue(new File(wrapper.workingDirectory, "macroionPotential.dx").length() > 1000000);
        // NUMBERS has one line per step, 3000 in all, matching the TOTAL_STEPS value set above.
        assertEquals(3000, read(wrapper, "NUMBERS").split("\n").length);
        assertTrue(read(wrapper, "isim.LOG").startsWith("Bulk expectation number of Cl ions is "));
        String log = Gui.log(wrapper);
        assertTrue(log.contains("APBS process completed successfully"));
        assertTrue(log.contains("ISIM Process succeeded."));
        assertTrue(log.contains("Bulk expectation number of Na ions is"));
        wrapper.dispose();
    }

    @Test
    public void aFailingApbsMarksTheRowFailed() throws Exception {
        ISIMWrapper wrapper = readyToSimulate();
        // Deleting the molecule copy from the working directory makes the first external step
        // fail. That failure must stop the run before the simulation starts.
        assertTrue(new File(wrapper.workingDirectory, "akgd.pqr").delete());
        Gui.click(Gui.button(wrapper.getContentPane(), "Simulate Ions Isim"));
        Gui.waitFor(() -> Gui.log(wrapper).contains("APBS process failed"));
        Gui.waitForRow(wrapper, "Simulate Ions Isim", "!!! Failed !!!");
        assertTrue(!Gui.log(wrapper).contains("Running ISIM"));
        // After a failure, View results stays Pending.
        assertEquals("Pending", Gui.row(wrapper, "View results")[0]);
        wrapper.dispose();
    }

    @Test
    public void anExcessPotentialFileThatCannotBeWrittenFailsTheRowAndIsimIsNotRun() throws Exception {
        ISIMWrapper wrapper = readyToSimulate();
        // A directory named Cl_EXCESS takes the place of the file that must be written, so
        // creating that file fails.
        assertTrue(new File(wrapper.workingDirectory, "Cl_EXCESS").mkdir());
        Gui.click(Gui.button(wrapper.getContentPane(), "Simulate Ions Isim"));
        Gui.waitFor(() -> Gui.log(wrapper).contains("ISIM process failed: error creating excess potential file Cl_EXCESS"));
        // Waits until no RunISIMThread is alive, so the row and files are checked only after the
        // run has fully ended.
        Gui.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof RunISIMThread));
        assertEquals("!!! Failed !!!", Gui.row(wrapper, "Simulate Ions Isim")[0]);
        assertFalse(Gui.log(wrapper).contains("Running ISIM...\n"));
        assertFalse(new File(wrapper.workingDirectory, "NUMBERS").exists());
        wrapper.dispose();
    }

    @Test
    public void aRowMadeForARunningOrCompleteTaskShowsItsState() throws Exception {
        ISIMTask running = new ISIMTask();
        running.setStatus(DependentTask.ACTIVELY_UPDATING, "Running");
        // A row built on the event thread from an ACTIVELY_UPDATING task shows the task's status
        // text.
        assertEquals("Running", Gui.onEdt(() -> new ISIMStepRow(running, "Run")).dataContent.getText());
        ISIMTask complete = new ISIMTask();
        complete.setStatus(DependentTask.CURRENT_AND_COMPLETE, "Done");
        // A row built from a CURRENT_AND_COMPLETE task gets a completion icon.
        assertNotNull(Gui.onEdt(() -> new ISIMStepRow(complete, "Run")).completionStatus.getIcon());
    }

    @Test
    public void theSimulateRowShowsTheStepOfTheProgressFileElseTheElapsedTime() throws Exception {
        ISIMWrapper wrapper = Gui.start();
        ISIMStepRowWithProgressFile row = wrapper.isimSimulateRow;
        File progress = new File(wrapper.workingDirectory, "ProgressFile");
        // With no progress file, the label shows the elapsed time since start.
        assertTrue(Gui.onEdt(row::getUpdateLabel).matches("00:00:\\d\\d"));
        Files.write(progress.toPath(), "-100\t12\t0.0001\n-200\t11\t0.0001\n".getBytes());
        // The last line of the progress file sets the step with its sign dropped, so "-200" reads
        // as step 200.
        assertEquals("Step 200 of 5000", Gui.onEdt(row::getUpdateLabel));
        Files.write(progress.toPath(), "-200\t11\t0.0001\n300\t9\t0.0002\n".getBytes());
        // Here the last line is "300", so the label moves to step 300.
        assertEquals("Step 300 of 5000", Gui.onEdt(row::getUpdateLabel));
        Files.write(progress.toPath(), "# header only\n".getBytes());
        // A file without a step line falls back to the elapsed time.
        assertTrue(Gui.onEdt(row::getUpdateLabel).matches("00:00:\\d\\d"));
        wrapper.dispose();
    }
}
