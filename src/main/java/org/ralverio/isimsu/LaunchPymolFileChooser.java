/*
 * Opens a file chooser when its action fires and passes the chosen PyMOL file to the owning
 * dialog. On Mac, if the user picks a directory and that directory contains
 * Contents/MacOS/MacPyMOL, that inner file is passed instead. Cancelling or any other result marks
 * the dialog done without giving a location.
 */
package org.ralverio.isimsu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

class LaunchPymolFileChooser implements ActionListener {
    GetPyMolLocationFromUserDialog _getPyMolLocationFromUserDialog;
	String _osName;

    LaunchPymolFileChooser(GetPyMolLocationFromUserDialog getPyMolLocationFromUserDialog, String osName) {
        super();
       
        _getPyMolLocationFromUserDialog = getPyMolLocationFromUserDialog;
        _osName = osName;
        
   }
    
    public void actionPerformed(ActionEvent e){
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Select location of Pymol Executable");
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int retval = chooser.showOpenDialog(_getPyMolLocationFromUserDialog.getTopLevel());
        switch (retval){
            case JFileChooser.APPROVE_OPTION:
            	// This matches only an osName equal to "Mac", ignoring case, so "Mac OS X" takes
            	// the else branch.
            	if (_osName.compareToIgnoreCase("Mac")==0) {
            		File macFile = chooser.getSelectedFile();
            		if (macFile.isDirectory()) {
            			
            			System.out.println("Mac directory=<"+macFile.toString()+"> chosen.");
            			// For example, choosing "/Applications/MacPyMOL.app" checks
            			// "/Applications/MacPyMOL.app/Contents/MacOS/MacPyMOL".
            			File executable = new File(macFile.getPath()+"/Contents/MacOS/MacPyMOL");
            			if (executable.exists()) {
            				macFile = executable;
	            			System.out.println("Mac directory=<"+executable.toString()+"> exists.");
            			} else {
	            			System.out.println("Mac directory=<"+executable.toString()+"> does not exist.");
            			}
            		}
	                // If the inner executable does not exist, the chosen directory itself is
	                // passed.
	                _getPyMolLocationFromUserDialog.setPymolLocation(macFile);
            	} else {
	                _getPyMolLocationFromUserDialog.setPymolLocation(chooser.getSelectedFile());
            	}
                break;
            // This covers both cancel and error results.
            default:
            	_getPyMolLocationFromUserDialog.setIsDone(true);
        	    break;
        }
    }
}
