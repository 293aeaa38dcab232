package org.ralverio.isimsu;

import java.awt.event.WindowEvent;

import javax.swing.JMenuItem;

/**
 * Runs the program in a process of its own for the jobs that end it: prints the working directory,
 * then quits by the File menu ("quit"), by the window's close box ("close"), or opens the first
 * web link of the Help menu ("link").
 */
public class ProgramDriver {
    public static void main(String[] args) throws Exception {
        ISIMWrapper wrapper = Gui.start();
        System.out.println("WORKING " + wrapper.workingDirectory);
        // With no argument args[0] throws; any argument but "link" or "quit" takes the close-box
        // route.
        if (args[0].equals("link")) {
            // The text must match exactly, leading spaces included.
            menuItem(wrapper, 2, "  Report a program problem (bug)...").doClick();
            return;
        }
        Gui.chooseMolecule(wrapper, Gui.userFile("akgd.pqr"));
        ChooseMoleculeIT.waitForGrid(wrapper);
        Gui.onEdt(() -> {
            if (args[0].equals("quit")) {
                menuItem(wrapper, 0, "Quit").doClick();
            } else {
                // WINDOW_CLOSING is what the close box sends, so the frame's own close handling
                // runs.
                wrapper.dispatchEvent(new WindowEvent(wrapper, WindowEvent.WINDOW_CLOSING));
            }
            return null;
        });
    }

    static JMenuItem menuItem(ISIMWrapper wrapper, int menu, String text) {
        return Gui.find(wrapper.getJMenuBar().getMenu(menu).getPopupMenu(), JMenuItem.class, i -> text.equals(i.getText()));
    }
}
