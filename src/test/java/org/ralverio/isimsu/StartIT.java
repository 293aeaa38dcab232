/*
 * Checks that a newly started window has the expected title, the File, View and Help menus in that
 * order, and the initial status and detail of each step row.
 */
package org.ralverio.isimsu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.swing.JMenuBar;

import org.junit.Test;

public class StartIT {
    @Test
    public void theProgramsStartOpensTheMainWindowWithItsMenusAndSteps() throws Exception {
        ISIMWrapper wrapper = Gui.start();
        assertEquals("RalveRio ISIM Interface", Gui.onEdt(wrapper::getTitle));
        JMenuBar menuBar = wrapper.getJMenuBar();
        assertEquals("File", menuBar.getMenu(0).getText());
        assertEquals("View", menuBar.getMenu(1).getText());
        assertEquals("Help", menuBar.getMenu(2).getText());

        // Gui.row returns a row's status text followed by its detail text.
        assertArrayEquals(new String[] {"Ready", "(no molecule loaded)"}, Gui.row(wrapper, "Choose Molecule..."));
        assertArrayEquals(new String[] {"Ready", "(no ions)"}, Gui.row(wrapper, "Choose ion conditions..."));
        assertArrayEquals(new String[] {"Complete", "Optional"}, Gui.row(wrapper, "Set Simulation Parameters"));
        assertEquals("Pending", Gui.row(wrapper, "Simulate Ions Isim")[0]);
        assertEquals("Pending", Gui.row(wrapper, "View results")[0]);
        wrapper.dispose();
    }
}
