package org.ralverio.file;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Helper dialog for copying directories
 * 
 */
public class CopyDirectoryChooser extends JFileChooser {

	/**
	 * This enum defines what to do when one file overwrites another during an
	 * individual file copy operation
	 * 
	 */
	private enum OverwritePolicy {
		/**
		 * Never overwrite an existing file
		 */
		NEVER_OVERWRITE,
		/**
		 * Query the user every time there might be an overwrite
		 */
		ASK_BEFORE_OVERWRITE,
		/**
		 * Always overwrite; never ask user
		 */
		ALWAYS_OVERWRITE
	};

	/**
	 * Never overwrite an existing file
	 */
	public static final OverwritePolicy NEVER_OVERWRITE = OverwritePolicy.NEVER_OVERWRITE;
	/**
	 * Query the user every time there might be an overwrite
	 */
	public static final OverwritePolicy ASK_BEFORE_OVERWRITE = OverwritePolicy.ASK_BEFORE_OVERWRITE;
	/**
	 * Always overwrite; never ask user
	 */
	public static final OverwritePolicy ALWAYS_OVERWRITE = OverwritePolicy.ALWAYS_OVERWRITE;

	private OverwritePolicy overwritePolicy = OverwritePolicy.ASK_BEFORE_OVERWRITE;
	private boolean isCanceled = false;
	private String[] errorDialogOptions = {"Bummer!"};

	/**
	 * Create a copy directory dialog window
	 * @param overwritePolicy Determines what to do when overwriting an existing file
	 */
	public CopyDirectoryChooser(OverwritePolicy overwritePolicy) {
		this.overwritePolicy = overwritePolicy;
		setFileSelectionMode(DIRECTORIES_ONLY);
		setDialogTitle("Save directory to...");
	}

	/**
	 * Present the directory copy dialog to the user
	 * 
	 * @param parent The parent frame
	 * @param sourceDirectory The top directory for the copy
	 * @return true if the copy was successfully carried out
	 */
	public boolean showAndCopy(Frame parent, File sourceDirectory) {
		boolean hasCopied = false;
		// Make sure source directory exists
		if (! sourceDirectory.exists()) {
            JOptionPane.showOptionDialog(this,
                    "Unable to copy files because source directory,\n" + sourceDirectory + ", does not exist",
                    "ERROR: Source directory not found",
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE,
                    null, errorDialogOptions, errorDialogOptions[0]);
			return false;
		}
		// A canceled earlier copy left the flag set and the chooser hidden: start afresh.
		isCanceled = false;
		setVisible(true);
		// Present user interface before starting copy
		int returnValue = showSaveDialog(parent);
		if (returnValue == JFileChooser.APPROVE_OPTION) {
			// Copy directory and contents
			File destinationDirectory = getSelectedFile();
			// A destination equal to the source, or inside it, would copy the copy into itself.
			if (destinationDirectory.toPath().toAbsolutePath().normalize().startsWith(
					sourceDirectory.toPath().toAbsolutePath().normalize())) {
		        JOptionPane.showMessageDialog(this,
		                "Source directory \"" + sourceDirectory + "\",\n and destination directory \""
		                + destinationDirectory + "\"\n are the same, or the destination lies inside the source.",
		                "ERROR: Source and destination directories are the same",
		                JOptionPane.ERROR_MESSAGE);
	            return false;
			}
			// Perform actual copy
			try {
				copyDirectory(sourceDirectory, destinationDirectory);
			}
			catch (IOException e) {
				JOptionPane.showOptionDialog(this,
			            "Copy failed due to file error,\n" + e,
			            "ERROR: Copy failed",
			            JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE,
			            null, errorDialogOptions, errorDialogOptions[0]);
				return false;
			}
			if (isCanceled) {
				final String[] ok = {"Thank you"};
                JOptionPane.showOptionDialog(this,
                        "You canceled the directory copy",
                        "Copy canceled",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.INFORMATION_MESSAGE,
                        null, ok, ok[0]);
			}
			else {
				final String[] ok = {"Thank you"};
                JOptionPane.showOptionDialog(this,
                        "Directory copy is complete",
                        "Directory copy is complete",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.INFORMATION_MESSAGE,
                        null, ok, ok[0]);
                // Only a copy that was not canceled counts as done; a copy that skipped files
                // under NEVER_OVERWRITE still returns true.
                hasCopied = true;
			}
		}
		return hasCopied;
	}

	public static void main(String[] args) {
		File sourceDirectory = new File("C:\\Documents and Settings\\Jane Doe\\My Documents\\CopyTest1");
		CopyDirectoryChooser chooser = new CopyDirectoryChooser(ASK_BEFORE_OVERWRITE);
		chooser.showAndCopy(null, sourceDirectory);
	}


	/**
	 * Underlying directory copy method
	 * @param sourceDirectory
	 * @param destinationDirectory
	 * @throws IOException
	 */
	protected void copyDirectory(File sourceDirectory, File destinationDirectory) throws IOException {
		// Checked on entry and after each child, so one cancel unwinds the whole recursion without
		// copying further entries.
		if (isCanceled)
			return;
	    // A plain file passed as the top source is copied as a single file to the chosen path.
	    if (sourceDirectory.isDirectory()) {
			if (!destinationDirectory.exists()) {
				// The mkdir result is not checked; if it fails, the first child copy fails with an
				// IOException.
				destinationDirectory.mkdir();
			}
	        // The list is unsorted, so the order in which files are copied, and overwrite
	        // questions asked, depends on the file system.
	        String[] children = sourceDirectory.list();
	        if (children == null)
	        	throw new IOException("Unable to list directory " + sourceDirectory);
	        for (int i=0; i<children.length; i++) {
				copyDirectory(new File(sourceDirectory, children[i]),
						new File(destinationDirectory, children[i]));
				if (isCanceled)
					break;
	        }
	    }
	    else {
			copyFile(sourceDirectory, destinationDirectory);
	    }
	}

	/**
	 * Underlying regular file copy method
	 * @param sourceFile
	 * @param destinationFile
	 * @throws IOException
	 */
	protected void copyFile(File sourceFile, File destinationFile) throws IOException {
		if (isCanceled)
			return;
		boolean doCopy = true;
		if (destinationFile.exists()) {
			// Only reached when the destination exists; a missing destination always gets copied
			// regardless of policy.
			switch (overwritePolicy) {
			case NEVER_OVERWRITE:
				doCopy = false;
				break;
			case ALWAYS_OVERWRITE:
				doCopy = true;
				break;
			case ASK_BEFORE_OVERWRITE:
				final String[] options = {"Yes, overwrite",
						"No, keep old file", "Cancel"};
	            JPanel panel = new JPanel();
	            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
	            panel.add(new JLabel("<html>Output file already exists:<br>"
	                    + destinationFile + "<br><br>"
	                    + "Overwrite this file?<html>"));
	            panel.add(Box.createVerticalStrut(10));
	            JCheckBox checkBox = new JCheckBox("Don't ask me again", false);
	            panel.add(checkBox);
	            int option = JOptionPane.showOptionDialog(this, panel,
	            		"Replace file?",
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options,
						options[1]);
				// Any result other than the first two buttons, including closing the dialog,
				// counts as cancel and stops the whole copy, not just this file.
				switch (option) {
				case JOptionPane.YES_OPTION:
					doCopy = true;
					// Ticking "Don't ask me again" changes the policy for the rest of this
					// chooser's life, so later files and later copies are not asked again.
					if (checkBox.isSelected())
						overwritePolicy = ALWAYS_OVERWRITE;
					break;
				case JOptionPane.NO_OPTION:
					doCopy = false;
	                if (checkBox.isSelected())
	                    overwritePolicy = NEVER_OVERWRITE;
					break;
				default:
					doCopy = false;
					cancel();
					break;
				}
				break;
			}
		}
		if (!doCopy)
			return;
		// FileOutputStream creates or truncates the file anyway, so this step only makes a new
		// empty file before the copy starts.
		if (! destinationFile.exists())
			destinationFile.createNewFile();

	    // Both streams start null so the finally block closes only what was opened; if the input
	    // opened but the output did not, only the input is closed.
	    InputStream in = null;
	    OutputStream out = null;

	    try {
	        in = new FileInputStream(sourceFile);
	        out = new FileOutputStream(destinationFile);

	        byte[] buf = new byte[1024];
	        int len;
	        // read returns -1 at end of file; it returns 0 only for an empty buffer, which cannot
	        // happen with this 1024-byte one.
	        while ((len = in.read(buf)) > 0){
	            out.write(buf, 0, len);
	        }
	    }
	    finally {
	        if (in != null)
	            in.close();
	        if (out != null)
	            out.close();
	    }
	}

	/**
	 * Call this to cancel the copy operation
	 */
	protected void cancel() {
		isCanceled = true;
		// Hides the chooser as well as flagging the copy as canceled.
		setVisible(false);
	}
}
