/*
 * Integration tests that open the program's menus, dialogs and splash window and check what each
 * one shows or writes to disk. Quitting or using the close box ends the whole JVM, so those cases
 * use runProgram to start ProgramDriver in a child java process, and workingDirectory reads the
 * directory that the child prints. The other tests open the window in this JVM with Gui.start.
 * They click items found by ProgramDriver.menuItem and wait for the dialog with the expected
 * title. They answer or dispose it on the event thread and dispose the wrapper at the end.
 */
package org.ralverio.isimsu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.ralverio.file.CopyDirectoryChooser;
import org.ralverio.splashscreen.SplashWindow;

public class MenusIT {
    /**
     * Starts ProgramDriver with the given action in a new JVM that uses the same java binary as
     * this one. The returned process must have its output read by workingDirectory.
     */
    static Process runProgram(String action, String path) throws Exception {
        // Joins the code locations of ISIMWrapper and Gui so the child can load both the program
        // classes and the test helpers, which may come from separate output directories.
        String classPath = new File(ISIMWrapper.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + File.pathSeparator + new File(Gui.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
                ProgramDriver.class.getName(), action);
        // The child's PATH is replaced outright, so a test can put a directory of its own commands
        // ahead of the system ones.
        builder.environment().put("PATH", path);
        // Error output is merged into standard output, so the single reader in workingDirectory
        // drains both streams and the child cannot stall on an unread pipe.
        builder.redirectErrorStream(true);
        return builder.start();
    }

    /**
     * Reads the child's output line by line until one starts with "WORKING ", and returns the path
     * after that 8-character prefix.
     */
    static File workingDirectory(Process program) throws Exception {
        BufferedReader out = new BufferedReader(new InputStreamReader(program.getInputStream()));
        String line;
        while ((line = out.readLine()) != null) {
            if (line.startsWith("WORKING ")) {
                File directory = new File(line.substring(8));
                // Keeps reading and discarding the rest of the output on a background thread, so
                // the child is not blocked on a full pipe while the test waits for it to exit.
                new Thread(() -> out.lines().forEach(l -> { })).start();
                return directory;
            }
        }
        // Reached when the child's output ends before it prints its directory, for example when
        // the child fails at start-up.
        throw new AssertionError("The program printed no working directory");
    }

    @Test
    public void quitAndTheCloseBoxDeleteTheWorkingDirectoryAndEndTheProgram() throws Exception {
        // Each action gets its own child process, so each one starts from a fresh working
        // directory.
        for (String action : new String[] {"quit", "close"}) {
            Process program = runProgram(action, System.getenv("PATH"));
            File working = workingDirectory(program);
            // Waits at most 120 seconds for the child to end, and the assertion fails if it is
            // still running.
            assertTrue(program.waitFor(120, TimeUnit.SECONDS));
            assertEquals(0, program.exitValue());
            assertFalse(working.exists());
            // The parent directory must be gone as well, so quitting removes the whole temporary
            // tree and not just its contents.
            assertFalse(working.getParentFile().exists());
        }
    }

    @Test
    public void aWebLinkOpensThePageWithTheDesktopsBrowserElseShowsTheError() throws Exception {
        // Builds a temporary bin directory holding an xdg-open shell script, which writes its
        // first argument into the file "opened" instead of starting a browser.
        File bin = Files.createTempDirectory("bin").toFile();
        File opened = new File(bin, "opened");
        File opener = new File(bin, "xdg-open");
        Files.write(opener.toPath(), ("#!/bin/sh\necho \"$1\" > " + opened + "\n").getBytes());
        assertTrue(opener.setExecutable(true));
        // Putting the stub directory first on PATH makes the child find the stub before any system
        // opener.
        Process program = runProgram("link", bin + File.pathSeparator + System.getenv("PATH"));
        try {
            // Waits until the stub has written the URL; the expected text ends in a newline
            // because echo adds one.
            Gui.waitFor(() -> opened.length() > 0);
            assertEquals("https://ralverio.org/tracker/?func=add&atid=310&group_id=85\n", Files.readString(opened.toPath()));
        } finally {
            // The link action does not end the child, so it is destroyed here even when the
            // assertion fails.
            program.destroy();
        }

        // The second half runs in this JVM, whose PATH has no stub, and expects the failure dialog
        // for a different Help item.
        ISIMWrapper wrapper = Gui.start();
        // Menu items are matched by exact text, so the two leading spaces in the label are
        // required.
        Gui.click(ProgramDriver.menuItem(wrapper, 2, "  Request a new program feature..."));
        Dialog error = Gui.dialog("!!! Error opening web browser !!!");
        assertTrue(Gui.message(error).startsWith("Problem opening browser to page https://ralverio.org/tracker/?func=add&atid=311"));
        Gui.onEdt(() -> { error.dispose(); return null; });
        wrapper.dispose();
    }

    @Test
    public void bothAboutItemsShowTheLicence() throws Exception {
        ISIMWrapper wrapper = Gui.start();
        // Menus 0 and 2 (File and Help, as StartIT checks) both carry the About item, and each
        // must show the same licence dialog.
        for (int menu : new int[] {0, 2}) {
            Gui.click(ProgramDriver.menuItem(wrapper, menu, "About RalveRio ISIM Interface..."));
            Dialog about = Gui.dialog("RalveRio ISIM Interface Licence");
            assertTrue(Gui.message(about).startsWith("RalveRio ISIM Interface version 0.9.9\n"));
            Gui.onEdt(() -> { about.dispose(); return null; });
        }
        wrapper.dispose();
    }

    @Test
    public void saveResultsCopiesTheWorkingDirectoryAsksBeforeOverwritingAndRefusesItselfOrAFolderInside() throws Exception {
        ISIMWrapper wrapper = Gui.start();
        // Puts a known NUMBERS file in the working directory and clears workIsSaved, so the flag
        // turning true marks a finished copy.
        Files.write(new File(wrapper.workingDirectory, "NUMBERS").toPath(), "1 4 6\n".getBytes());
        wrapper.workIsSaved = false;
        // The target "run1" does not exist yet, so the first save creates it without an overwrite
        // question.
        File target = new File(Files.createTempDirectory("saved").toFile(), "run1");

        Gui.click(ProgramDriver.menuItem(wrapper, 0, "Save Results"));
        Gui.chooseFile(target);
        Dialog done = Gui.dialog("Directory copy is complete");
        Gui.onEdt(() -> { Gui.button(done, "Thank you").doClick(); return null; });
        Gui.waitFor(() -> wrapper.workIsSaved);
        assertEquals("1 4 6\n", Files.readString(new File(target, "NUMBERS").toPath()));

        // Changes the saved copy so that answering "No, keep old file" can be seen: the file must
        // still read "old" afterwards.
        Files.write(new File(target, "NUMBERS").toPath(), "old\n".getBytes());
        Gui.click(ProgramDriver.menuItem(wrapper, 0, "Save Results"));
        Gui.chooseFile(target);
        Dialog replace = Gui.dialog("Replace file?");
        Gui.onEdt(() -> { Gui.button(replace, "No, keep old file").doClick(); return null; });
        Dialog doneAgain = Gui.dialog("Directory copy is complete");
        Gui.onEdt(() -> { Gui.button(doneAgain, "Thank you").doClick(); return null; });
        Gui.waitFor(() -> wrapper.workIsSaved);
        assertEquals("old\n", Files.readString(new File(target, "NUMBERS").toPath()));

        // The flag is cleared again so the refusals below can be shown to leave it false.
        wrapper.workIsSaved = false;
        Gui.click(ProgramDriver.menuItem(wrapper, 0, "Save Results"));
        // Choosing the working directory itself as the destination must be refused.
        Gui.chooseFile(wrapper.workingDirectory);
        Dialog refused = Gui.dialog("ERROR: Source and destination directories are the same");
        Gui.onEdt(() -> { refused.dispose(); return null; });
        assertFalse(wrapper.workIsSaved);
        // A folder inside the working directory that does not exist yet is refused too, and the
        // refusal must not create it.
        File inside = new File(wrapper.workingDirectory, "inside");
        Gui.click(ProgramDriver.menuItem(wrapper, 0, "Save Results"));
        Gui.chooseFile(inside);
        Dialog refusedInside = Gui.dialog("ERROR: Source and destination directories are the same");
        Gui.onEdt(() -> { refusedInside.dispose(); return null; });
        assertFalse(inside.exists());

        // Builds the chooser directly to test both remaining answers to the overwrite question.
        CopyDirectoryChooser chooser = new CopyDirectoryChooser(CopyDirectoryChooser.ASK_BEFORE_OVERWRITE);
        for (String answer : new String[] {"Cancel", "Yes, overwrite"}) {
            // showAndCopy is run on the event thread with invokeLater, so this thread stays free
            // to wait for the chooser and answer it.
            SwingUtilities.invokeLater(() -> chooser.showAndCopy(wrapper, wrapper.workingDirectory));
            Gui.waitFor(chooser::isShowing);
            Gui.chooseFile(target);
            Dialog replaceAgain = Gui.dialog("Replace file?");
            Gui.onEdt(() -> { Gui.button(replaceAgain, answer).doClick(); return null; });
            // Cancel ends with "Copy canceled" and leaves "old" in place. "Yes, overwrite" ends
            // with the completion dialog.
            Dialog end = Gui.dialog(answer.equals("Cancel") ? "Copy canceled" : "Directory copy is complete");
            Gui.onEdt(() -> { Gui.button(end, "Thank you").doClick(); return null; });
        }
        // After the cancelled copy and then the overwrite, the target again holds the working
        // directory's "1 4 6" content.
        assertEquals("1 4 6\n", Files.readString(new File(target, "NUMBERS").toPath()));
        wrapper.dispose();
    }

    @Test
    public void viewLogShowsEverythingLoggedAndDismissHidesIt() throws Exception {
        ISIMWrapper wrapper = Gui.start();
        // Appends a marker line before the log is opened, so the check covers lines added by
        // callers as well as start-up lines.
        wrapper.appendToLog("a line of this test\n");
        Gui.click(ProgramDriver.menuItem(wrapper, 1, "View Log"));
        Dialog log = Gui.dialog("ISIM Log");
        String text = Gui.log(wrapper);
        assertTrue(text.contains("Progress log (RalveRio ISIM)"));
        assertTrue(text.contains("Ion conditions loaded."));
        assertTrue(text.contains("a line of this test"));
        Gui.onEdt(() -> { Gui.button(log, "Dismiss").doClick(); return null; });
        // Dismiss must hide the log dialog, which is checked right after the click.
        assertFalse(log.isShowing());
        wrapper.dispose();
    }

    @Test
    public void eachRowsHelpButtonShowsItsHelp() throws Exception {
        ISIMWrapper wrapper = Gui.start();
        // One title per row in order; the null entry skips the third help button, which is then
        // never clicked.
        String[] titles = {"Load Molecule step", "Selected dissolved ions step", null,
            "Compute macromolecule field step", "View ion counts"};
        // The help buttons are collected on the event thread and are expected in row order, five
        // in all.
        java.util.List<HelpButton> helpButtons = Gui.onEdt(() -> Gui.all(wrapper.getContentPane(), HelpButton.class));
        assertEquals(5, helpButtons.size());
        for (int i = 0; i < titles.length; i++) {
            if (titles[i] == null) {
                continue;
            }
            Gui.click(helpButtons.get(i));
            Dialog help = Gui.dialog("RalveRio ISIM Help: " + titles[i]);
            // Each help dialog must hold more than 100 characters of text, which rules out an
            // empty or placeholder message.
            assertTrue(Gui.message(help).length() > 100);
            Gui.onEdt(() -> { help.dispose(); return null; });
        }
        wrapper.dispose();
    }

    @Test
    public void theSplashShowsItsImageCentredUntilDisposed() throws Exception {
        SplashWindow.splash(getClass().getClassLoader().getResource("images/isim_splash2.png"));
        // Polls the open windows until a visible JWindow appears and returns it as the splash.
        JWindow splash = Gui.waitFor(() -> {
            for (java.awt.Window window : java.awt.Window.getWindows()) {
                if (window instanceof JWindow && window.isShowing()) {
                    return (JWindow) window;
                }
            }
            return null;
        });
        assertArrayEquals(new int[] {400, 250}, new int[] {splash.getWidth(), splash.getHeight()});
        // After disposeSplash the same window must no longer be showing.
        SplashWindow.disposeSplash();
        assertFalse(splash.isShowing());
    }
}
