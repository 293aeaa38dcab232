/*
 * Tests that start the 3D viewer from the ion count dialog, and tests that two waiting windows are
 * released by their close boxes. The viewer test reads the program log and this JVM's child
 * processes. In the second test, a separate thread blocks in getIsDone while the window is closed.
 */
package org.ralverio.isimsu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;

import org.junit.Test;

public class PymolViewIT {
    @Test
    public void the3dViewStartsPymolWithTheViewScriptOnTheMolecule() throws Exception {
        // Starts from a finished test run with prepared counts, so the View results button is
        // ready.
        ISIMWrapper wrapper = ViewResultsIT.simulatedWith("1 4 6\n", ViewResultsIT.LOG);
        Gui.click(Gui.button(wrapper.getContentPane(), "View results"));
        IonCountDialog counts = (IonCountDialog) Gui.dialog("Ion Counts (RalveRio ISIM)");
        Gui.click(counts.pymolButton);
        try {
            // Waits for the line the view script logs once it has loaded the molecule, which shows
            // the viewer actually started.
            Gui.waitFor(() -> Gui.log(wrapper).contains("isim_view: loaded akgd.pqr as akgd"));
            String log = Gui.log(wrapper);
            assertTrue(log.contains("Found Pymol on the PATH: "));
            // The logged command must point at isim_view.py inside the working directory, given by
            // its absolute path.
            assertTrue(log.contains(" -iFq " + wrapper.workingDirectory.getAbsolutePath() + "/isim_view.py>"));
            assertTrue(ProcessHandle.current().descendants().anyMatch(
                    p -> p.info().commandLine().orElse("").contains("isim_view.py")));
        } finally {
            // Destroys every descendant process even when an assertion fails, so no viewer
            // outlives the test.
            ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
        }
        wrapper.dispose();
    }

    @Test
    public void closingTheX11ReminderOrThePymolLocationWindowEndsTheWait() throws Exception {
        for (javax.swing.JFrame frame : new javax.swing.JFrame[] {new RemindUserToInstallX11Dialog(null, "Linux"),
                new GetPyMolLocationFromUserDialog(null, "Linux")}) {
            // getIsDone waits until the window is done, so it runs on its own thread while this
            // thread closes the window.
            Thread waiting = new Thread(() -> {
                if (frame instanceof RemindUserToInstallX11Dialog) {
                    ((RemindUserToInstallX11Dialog) frame).getIsDone();
                } else {
                    ((GetPyMolLocationFromUserDialog) frame).getIsDone();
                }
            });
            waiting.start();
            Gui.waitFor(frame::isShowing);
            Gui.onEdt(() -> { frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)); return null; });
            // Joins for up to 10 seconds, and a thread that is still alive means the close box did
            // not end the wait.
            waiting.join(10000);
            assertFalse(waiting.isAlive());
        }
    }
}
