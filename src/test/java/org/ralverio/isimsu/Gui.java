/*
 * Test helper that drives the program's Swing windows from the test thread. onEdt runs each read
 * or action on the event dispatch thread and hands back its result or exception. waitFor polls a
 * condition through onEdt until it yields a value or the timeout passes. Most lookups, such as
 * button, dialog, chooseFile and row, search the live component trees depth-first and match by
 * type and text. click defers a click to the event thread so a modal dialog it opens does not
 * block the test, so tests follow each click with a waitFor-based check.
 */
package org.ralverio.isimsu;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.ralverio.splashscreen.ISIMSplasher;

/**
 * Drives the program's windows from a test thread.
 */
class Gui {
    /**
     * Two minutes: enough time for external programs such as PDB2PQR and APBS to finish before a
     * wait fails.
     */
    static final long TIMEOUT_MILLIS = 120000;

    /**
     * Starts the program the way a user does and returns its main window.
     */
    static ISIMWrapper start() throws Exception {
        // Frames that already exist, from earlier tests, are recorded so that only the newly
        // started main window is returned.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        ISIMSplasher.main(new String[0]);
        return waitFor(() -> {
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof ISIMWrapper && !before.contains(frame) && frame.isShowing()) {
                    return (ISIMWrapper) frame;
                }
            }
            return null;
        });
    }

    /**
     * Calling invokeAndWait from the event thread itself throws an Error, so on that thread the
     * call runs directly.
     */
    static <T> T onEdt(Callable<T> call) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            return call.call();
        }
        // One-element arrays carry the result and any checked exception out of the Runnable.
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = call.call();
            } catch (Exception exc) {
                failure[0] = exc;
            }
        });
        if (failure[0] != null) {
            // Rethrows on the calling thread the exception the call threw on the event thread, so
            // a test sees the original failure.
            throw failure[0];
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    /**
     * Clicks later on the event thread, so a click that opens a modal dialog does not block.
     */
    static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * Polls every 100 ms. Both null and Boolean.FALSE mean "not yet", so a condition can return
     * either an object to use or a Boolean. For example, waitForRow gets Boolean.TRUE once the
     * status matches. An exception thrown by the condition ends the wait at once and is not
     * retried.
     */
    static <T> T waitFor(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < end) {
            T value = onEdt(condition);
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out waiting");
    }

    /**
     * Depth-first, with each component listed before its own children, so nested panels are
     * searched too.
     */
    static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }

    /**
     * Returns the first match in that depth-first order, or null when nothing matches.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (T component : all(root, type)) {
            if (test.test(component)) {
                return component;
            }
        }
        return null;
    }

    static AbstractButton button(Container root, String text) {
        // The text must match exactly; "Choose Molecule" would not find "Choose Molecule...".
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /**
     * Waits for a showing dialog with the given title.
     */
    static Dialog dialog(String title) throws Exception {
        return waitFor(() -> {
            for (Window window : Window.getWindows()) {
                // Only a dialog that is showing counts, so a hidden dialog left with the same
                // title is ignored.
                if (window instanceof Dialog && window.isShowing() && title.equals(((Dialog) window).getTitle())) {
                    return (Dialog) window;
                }
            }
            return null;
        });
    }

    /**
     * Picks the file in the file chooser that is showing.
     */
    static void chooseFile(File file) throws Exception {
        JFileChooser chooser = waitFor(() -> {
            for (Window window : Window.getWindows()) {
                // Looks inside every showing window, since the chooser's own dialog has no title
                // that can be predicted here.
                JFileChooser found = window.isShowing() ? find(window, JFileChooser.class, c -> true) : null;
                if (found != null) {
                    return found;
                }
            }
            return null;
        });
        onEdt(() -> {
            chooser.setSelectedFile(file);
            // Approving acts like pressing the chooser's Open button, so showOpenDialog returns
            // APPROVE_OPTION to its caller.
            chooser.approveSelection();
            return null;
        });
    }

    /**
     * Copies a file of the test resources into a new folder, as a user's own file.
     */
    static File userFile(String resource) throws Exception {
        // Each call gets a new temporary folder, so the file keeps its resource name (for example
        // akgd.pdb) and tests never share a copy.
        File file = new File(Files.createTempDirectory("user").toFile(), resource);
        try (InputStream in = Gui.class.getClassLoader().getResourceAsStream(resource)) {
            Files.copy(in, file.toPath());
        }
        return file;
    }

    /**
     * Loads a molecule through the Choose Molecule row, as a user does.
     */
    static void chooseMolecule(ISIMWrapper wrapper, File file) throws Exception {
        // Both clicks are deferred because each opens a dialog that can block; dialog() and
        // chooseFile wait for what they open.
        click(button(wrapper.getContentPane(), "Choose Molecule..."));
        Dialog dialog = dialog("Choose Molecule");
        click(button(dialog, "Open structure file..."));
        chooseFile(file);
    }

    static String log(ISIMWrapper wrapper) throws Exception {
        return onEdt(() -> wrapper.getLogDialog().logTextArea.getText());
    }

    /**
     * The message of a showing option pane dialog.
     */
    static String message(Dialog dialog) {
        // Returns the first option pane inside the dialog; String.valueOf turns its message object
        // into text.
        JOptionPane pane = find(dialog, JOptionPane.class, p -> true);
        return String.valueOf(pane.getMessage());
    }

    /**
     * The status and description texts of a step row, found beside its button.
     */
    static String[] row(ISIMWrapper wrapper, String buttonText) throws Exception {
        // Reads a row from its layout. The status label sits inside the cell just before the
        // button, and the description label is two cells after it. If no button has the given
        // text, the lookup fails with an exception instead of returning null.
        return onEdt(() -> {
            AbstractButton button = button(wrapper.getContentPane(), buttonText);
            Container panel = button.getParent();
            List<Component> cells = Arrays.asList(panel.getComponents());
            int index = cells.indexOf(button);
            JLabel status = find((Container) cells.get(index - 1), JLabel.class, l -> true);
            JLabel content = (JLabel) cells.get(index + 2);
            return new String[] {status.getText(), content.getText()};
        });
    }

    static void waitForRow(ISIMWrapper wrapper, String buttonText, String status) throws Exception {
        // Compares only the status text, element 0 of row().
        waitFor(() -> status.equals(row(wrapper, buttonText)[0]));
    }
}
